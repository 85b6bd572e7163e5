package video.pose.app.nearby.aware

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import video.pose.core.transfer.ByteStream

class WifiAwareLink(
  private val context: Context,
  private val scope: CoroutineScope,
  /** Whether the link is wanted; while false and no session is up, the tick polls slower. */
  private val wanted: () -> Boolean,
) {

  /** What the camera does while we're linked. */
  interface CameraSide {
    /** The advert the camera hands out. */
    suspend fun advert(): ByteArray

    /** Runs before [riderId]'s session is accepted; does nothing by default. */
    suspend fun beforeAccept(riderId: String) {}

    /** Whether we serve this peer; an NDP of a served peer is not dropped on release. */
    fun serving(riderId: String): Boolean = false

    /** The attempt for [riderId] has ended with [reason]. */
    fun attemptEnded(riderId: String, reason: String) {}

    /** Answer the rider's connect [message]. */
    suspend fun answerConnect(message: ByteArray, port: Int): ConnectAnswer

    /** An accepted session's stream. */
    fun onStream(stream: ByteStream)
  }

  @Volatile
  private var session: WifiAwareSession? = null

  private var tickJob: Job? = null
  private val discovered = ConcurrentHashMap<String, Discovered>()
  private val ndps = ConcurrentHashMap<String, PeerNdp>()

  /** The camera side, when this link accepts connections; null otherwise. */
  @Volatile
  private var camera: CameraSide? = null

  private val manager: WifiAwareManager? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.getSystemService(WifiAwareManager::class.java)
    else null

  private val connectivity: ConnectivityManager =
    context.getSystemService(ConnectivityManager::class.java)

  private val thread = HandlerThread("pose-aware").apply { start() }

  /**
   * Must come after manager, which unavailableReason reads during construction; it holds only the
   * availability at creation.
   */
  private val _status =
    kotlinx.coroutines.flow.MutableStateFlow(Status(manager != null && unavailableReason() == null))

  fun start() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      manager?.let {
        val filter = IntentFilter(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED)
        // Not exported, so other apps can't send this receiver the action; the system broadcast
        // still arrives.
        ContextCompat.registerReceiver(context, stateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
      }
    }
    tickJob = scope.launch {
      while (isActive) {
        refresh("tick")
        // Poll slower while nothing wants the link and no session is up.
        delay(if (wanted() || session != null) 15_000L else 60_000L)
      }
    }
  }

  fun stop() {
    tickJob?.cancel()
    // unregisterReceiver throws if the receiver is not registered, as when there is no manager or
    // on a second stop.
    runCatching { context.unregisterReceiver(stateReceiver) }
    // Unlike close, this does not wait for teardown and leaves the handler thread running.
    scope.launch { tearDown("stopped") }
  }

  /** Ask for a refresh now instead of waiting for the next tick. */
  fun poke(why: String) {
    scope.launch { refresh(why) }
  }

  /** Cancel the tick, tear down and wait for it, then quit the handler thread. */
  suspend fun close() {
    tickJob?.cancel()
    runCatching { context.unregisterReceiver(stateReceiver) }
    // Teardown runs to its end even when the caller of close is cancelled.
    withContext(NonCancellable) { tearDown("stopped") }
    // quitSafely lets messages already queued run before the looper stops.
    thread.quitSafely()
  }

  @SuppressLint("MissingPermission")
  private val stateReceiver = object : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        i.action == WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED
      ) {
        scope.launch {
          refresh("aware state changed")
        }
      }
    }
  }

  fun discoveredPeers(): Set<String> {
    // A copy, so later discoveries don't change the returned set.
    return discovered.keys.toSet()
  }

  /** Release the NDP with [peerId], if there is one. */
  fun release(peerId: String) {
    val ndp = ndps[peerId] ?: return
    release(ndp, "released")
  }

  /** Let the release of every NDP finish; the ones that get dropped are noted as released_deferred. */
  fun releaseDeferred() {
    // Iterating the concurrent map stays valid while dropReleased removes entries from it.
    ndps.values.forEach { ndp ->
      ndp.release.finish(camera?.serving(ndp.peerId) ?: false) { dropReleased(ndp, "released_deferred") }
    }
  }

  /** Release [ndp] through its release tracker, which drops it once nothing rides it. */
  private fun release(ndp: PeerNdp, reason: String) {
    ndp.release.release(camera?.serving(ndp.peerId) ?: false) { dropReleased(ndp, reason) }
  }

  /** Remove [ndp] under the [ndps] lock unless it is held or served; a no-op if it is already gone. */
  private fun dropReleased(ndp: PeerNdp, reason: String) {
    // The held, serving and removal checks share one lock so no other drop can slip in between
    // them.
    synchronized(ndps) {
      if (ndp.held) return
      if (camera?.serving(ndp.peerId) == true) return
      // Removes only if this exact instance is still mapped, so a newer NDP registered for the
      // same peer is left alone and nothing is torn down twice.
      if (!ndps.remove(ndp.peerId, ndp)) return
      ndp.invalidate()
      runCatching { connectivity.unregisterNetworkCallback(ndp.callback) }
    }
    // Logging, status and the peer notice run after the lock is released.
    note("released NDP with ${ndp.peerId.take(8)}: $reason")
    publishStatus(_status.value.available, _status.value.reason)
    ndp.tell("down reason=$reason")
  }

  private fun unavailableReason(): String? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "Wi-Fi Aware needs Android 10"
    val m = manager ?: return "This phone has no Wi-Fi Aware"
    if (ContextCompat.checkSelfPermission(context, permission()) !=
      PackageManager.PERMISSION_GRANTED
    ) return "Nearby Wi-Fi devices permission is off"
    if (!m.isAvailable) {
      val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
      return when {
        // A missing WifiManager falls through to the generic reason.
        wifi != null && !wifi.isWifiEnabled -> "Wi-Fi is off"
        else -> "Wi-Fi Aware is unavailable right now"
      }
    }
    return null
  }
  companion object {
    fun permission(): String {
      return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES
      else Manifest.permission.ACCESS_FINE_LOCATION
    }

  }
}
