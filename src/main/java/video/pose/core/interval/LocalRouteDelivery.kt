package video.pose.core.interval

/**
 * Delivers the intent to one local control route, run inside [guarded].
 */
class LocalRouteDelivery(
  private val route: LocalControlRoute,
  private val intent: RiderDeliveryIntent,
  private val dispatcher: RiderIntervalDispatcher,
) {
  suspend fun run() {
    // Each run builds a fresh attempt for this route and intent.
    guarded { LocalDeliveryAttempt(route, intent, dispatcher).run() }
  }
}
