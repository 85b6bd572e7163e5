package video.pose.app.nearby.aware

import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.os.Build
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.core.nearby.AwareDiscovery

class WifiAwareLink(
    private val selfId: () -> String,
) {
  /** A camera we have learned about over discovery. */
  private class Discovered(val peer: PeerHandle, val cameraNonce: ByteArray)

  private val msgIds = AtomicInteger()

  /** The port each camera named in its verified ACCEPT, by camera id. */
  private val cameraPorts = ConcurrentHashMap<String, Int>()

  /** Data paths by camera id. An entry may be dead, so check [PeerNdp.alive] before using it. */
  private val ndps = ConcurrentHashMap<String, PeerNdp>()

  /** The in-flight establish waiting on an ACCEPT, by the camera peer's hashCode. */
  private val pendingAccepts = ConcurrentHashMap<Int, CompletableDeferred<ByteArray>>()

  @Volatile private var publish: PublishDiscoverySession? = null

  @Volatile private var subscribe: SubscribeDiscoverySession? = null

  /** The rider's side of the exchange; null while the rider is not running. */
  @Volatile private var rider: RiderSide? = null

  @Volatile private var riderServer: ServerSocket? = null

  interface RiderSide {
    /** A camera's ACCEPT verified. */
    fun onAccepted(cameraId: String) {}

    fun onOpportunity() {}

    /** Verify an ACCEPT and return the port the camera names, or null when it does not verify. */
    suspend fun acceptedPort(
        cameraId: String,
        message: ByteArray,
        cameraNonce: ByteArray,
        riderNonce: ByteArray,
    ): Int?

    /** Build the CONNECT message for [cameraId], or null when that camera is not paired. */
    suspend fun connectMessage(
        cameraId: String,
        cameraNonce: ByteArray,
        riderNonce: ByteArray,
        riderPort: Int?,
    ): ByteArray?

    /** The id of the camera an advertisement belongs to, or null when it matches none. */
    suspend fun matchAdvert(ssi: ByteArray): String?

    fun onAvailability(unavailableReason: String?)

    fun onSighted(cameraId: String)
  }

  private val discovered = ConcurrentHashMap<String, Discovered>()

  /**
   * Open a link to paired camera [cameraId]: send CONNECT, wait for a verified ACCEPT, then reuse a
   * live data path or request one. Returns the path and the port the camera named.
   */
  private suspend fun establish(
      cameraId: String,
      invite: Boolean,
      claim: (PeerNdp) -> Unit,
  ): Pair<PeerNdp, Int> {
    val rider = rider ?: throw IOException("rider not running")
    val subscribe = subscribe ?: throw IOException("Wi-Fi Aware not subscribed yet")

    // CONNECT carries the camera's discovery nonce, so we need to have heard it.
    val camera = discovered[cameraId]
    if (camera == null) {
      rediscover("camera ${cameraId.take(8)} not discovered")
      throw IOException("camera not discovered on Wi-Fi Aware")
    }

    // Both ends compare the same two ids lexicographically, so the smaller id requests the data
    // path and the larger one responds.
    val weInitiate = selfId() < cameraId
    if (!weInitiate) {
      // Responder side: the camera requests the data path, so offer one on our publish session.
      if (ndps[cameraId]?.alive != true) {
        // The responder offers its data path before sending CONNECT, so it is in place when the
        // camera requests one.
        val p = publish ?: throw IOException("Wi-Fi Aware not publishing yet")
        // A publish-session specifier with no peer handle needs API 31 or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) throw IOException("Wi-Fi Aware responder needs Android 12")
        requestNdp(cameraId, false, WifiAwareNetworkSpecifier.Builder(p).build(), false, claim)
      }
    }

    val riderNonce = AwareDiscovery.newNonce()
    val cnonce = camera.cameraNonce
    // Our listener port is only offered on an invite.
    val port = riderServer?.localPort?.takeIf { invite && it > 0 }
    val msg =
        rider.connectMessage(cameraId, cnonce, riderNonce, port)
            ?: throw IOException("camera not paired")

    val accept = CompletableDeferred<ByteArray>()
    // Keyed by the peer's hashCode, so a second establish to the same peer replaces this deferred,
    // and this one then runs out its timeout.
    pendingAccepts[camera.peer.hashCode()] = accept
    subscribe.sendMessage(camera.peer, msgIds.incrementAndGet(), msg)

    // Waits at most 9 seconds for the ACCEPT bytes; null means the timeout expired.
    val ssi = withTimeoutOrNull(9_000L) { accept.await() }
        ?: run {
          pendingAccepts.remove(camera.peer.hashCode())
          // The discovery may be stale; drop it so the next attempt waits for a fresh one.
          discovered.remove(cameraId, camera)
          rediscover("no ACCEPT from ${cameraId.take(8)}")
          throw IOException("camera did not answer on Wi-Fi Aware")
        }
    val cameraPort = rider.acceptedPort(cameraId, ssi, camera.cameraNonce, riderNonce)
        ?: throw IOException("Wi-Fi Aware ACCEPT did not verify")
    // The port is recorded before any data path is chosen, so it is kept even if the path then
    // fails.
    cameraPorts[cameraId] = cameraPort
    rider.onAccepted(cameraId)

    // Fast path: reuse a data path that is already alive.
    ndps[cameraId]?.takeIf { it.alive }?.let {
      claim(it)
      return awaitReady(it) to cameraPort
    }

    // Only the initiator requests a data path.
    if (!weInitiate) {
      // A responder never requests a path, so without a live one here there is nothing left to
      // try.
      throw IOException("Wi-Fi Aware data path did not come up")
    }

    val req = WifiAwareNetworkSpecifier.Builder(subscribe, camera.peer).build()
    return awaitReady(requestNdp(cameraId, true, req, false, claim)) to cameraPort
  }
}
