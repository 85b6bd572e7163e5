package video.pose.core.interval

/**
 * Runs the local delivery inside [guarded].
 */
class GuardedLocalDelivery(
  private val dispatcher: RiderIntervalDispatcher,
  private val intent: RiderDeliveryIntent,
) {
  suspend fun run() {
    // Each run wraps a new block for the same intent.
    guarded { LocalDeliveryBlock(dispatcher, intent).run() }
  }
}
