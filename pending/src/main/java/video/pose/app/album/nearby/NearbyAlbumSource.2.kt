package video.pose.app.album.nearby

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import video.pose.app.album.AlbumNearby
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayRun
import video.pose.core.transfer.SecureChannel

class NearbyAlbumSource(
  internal val nowMs: () -> Long,
  private val demandChanged: () -> Unit,
  private val report: (String) -> Unit,
) : AlbumNearby {

  enum class Mode { AUTO, PREFER, FORBID }

  @Volatile
  private var mode: Mode = Mode.AUTO

  // When we last asked the camera for the live view.
  @Volatile
  private var askedAt = 0L

  // How many live holders are open right now. A count, not a flag, so overlapping holders each
  // release their own share; the demand deadline is recorded when the first one begins.
  private val liveHolders = AtomicInteger(0)

  // The demand deadline at the moment the first live holder began.
  @Volatile
  private var demandBeforeLive = 0L

  private fun beginHold(identity: String): AutoCloseable {
    // Read before the count and ask time change, so demandChanged fires only when demand turns on.
    val was = wanting
    // Only the first of overlapping holders records the deadline, so later holders don't overwrite
    // it with their own ask time.
    if (liveHolders.incrementAndGet() == 1) {
      demandBeforeLive = askedAt
    }
    askedAt = nowMs()
    if (!was) demandChanged()
    report("event=live begin $identity")
    return object : AutoCloseable {
      private val closed = AtomicBoolean()

      override fun close() {
        // A second close returns here, so a holder closed twice never releases another holder's
        // share.
        if (!closed.compareAndSet(false, true)) return
        val last = liveHolders.decrementAndGet() == 0
        report("event=live end $identity last=$last")
        if (last) releaseLive()
      }
    }
  }

  // Fetch the bytes behind [asset] from the recording camera into RAM, or null.
  override suspend fun bytes(
    run: ReplayRun,
    asset: ReplayAsset,
    wait: Boolean,
  ): ByteArray? {
    // Nothing is fetched while a live view is held, nor for an empty or oversized asset.
    if (liveHolders.get() > 0) return null
    // Accepts 1 byte up to 67,108,864 bytes (64 × 1024 × 1024).
    if (asset.sizeBytes !in 1L..67_108_864L) return null
    val held = connected(run.owner, wait || mode == Mode.PREFER, wait) ?: return null
    return exchange(held, true) { channel -> transfer(channel, held.cameraId, run, asset) }
  }

  private suspend fun transfer(
    channel: SecureChannel,
    cameraId: String,
    run: ReplayRun,
    asset: ReplayAsset,
  ): ByteArray? {
    val res = AlbumWire.getAsset(run.key.sessionId, run.key.runId, asset.assetId)
    channel.sendRaw(res)
    val first = channel.receiveRaw()
    // Any reply other than the two refusals is passed to collect as the first piece of data, so it
    // is not dropped.
    return when (AlbumWire.type(first)) {
      46 -> {
        busy(cameraId, "request")
        null
      }
      47 -> {
        report("event=refused asset=${asset.assetId} code=${AlbumWire.refusal(first)}")
        null
      }
      else -> collect(channel, cameraId, first, asset, false)
    }
  }

}
