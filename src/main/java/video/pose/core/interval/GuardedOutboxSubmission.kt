package video.pose.core.interval

/**
 * Runs the outbox submission inside [guarded].
 */
class GuardedOutboxSubmission(
  private val dispatcher: RiderIntervalDispatcher,
  private val intent: RiderDeliveryIntent,
) {
  suspend fun run() {
    // Each run wraps a new submission for the same intent.
    guarded { OutboxSubmission(dispatcher, intent).run() }
  }
}
