package video.pose.core.interval

/** The outbox-submission block, run inside [guarded]. */
class OutboxSubmission(
  private val dispatcher: RiderIntervalDispatcher,
  private val intent: RiderDeliveryIntent,
) {
  suspend fun run() {
    // No catch here, so a failed submit reaches the caller.
    dispatcher.outbox.submit(intent)
  }
}
