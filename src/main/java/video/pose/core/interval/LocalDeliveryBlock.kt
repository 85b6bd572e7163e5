package video.pose.core.interval

/** One local delivery, run inside [guarded]. */
class LocalDeliveryBlock(
  private val dispatcher: RiderIntervalDispatcher,
  private val intent: RiderDeliveryIntent,
) {
  suspend fun run() {
    // The dispatcher decides which routes receive this intent.
    dispatcher.deliverLocally(intent)
  }
}
