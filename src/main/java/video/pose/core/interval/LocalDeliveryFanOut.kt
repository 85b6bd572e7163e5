package video.pose.core.interval

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fans the intent out to the local control routes for its target camera, one
 * launched task per route.
 */
class LocalDeliveryFanOut(
  private val routes: List<LocalControlRoute>,
  private val intent: RiderDeliveryIntent,
  private val dispatcher: RiderIntervalDispatcher,
) {
  suspend fun deliver(scope: CoroutineScope) {
    // Routes for other peers are skipped; with no match nothing is launched.
    routes.forEach { route ->
      if (route.peerDeviceId == intent.targetCameraId) {
        // Launched, not awaited: deliver returns before any route finishes.
        scope.launch { LocalRouteDelivery(route, intent, dispatcher).run() }
      }
    }
  }
}
