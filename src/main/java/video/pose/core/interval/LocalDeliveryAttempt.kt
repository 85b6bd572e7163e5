package video.pose.core.interval

import java.util.concurrent.CancellationException

/** One local edge attempt: requests the delivery and hands the reply on. */
class LocalDeliveryAttempt(
  private val route: LocalControlRoute,
  private val intent: RiderDeliveryIntent,
  private val dispatcher: RiderIntervalDispatcher,
) {
  suspend fun run() {
    // Cancellation is rethrown before the generic catch, so cancelling still stops this attempt.
    val reply = try { route.request(IntervalCommandDelivery(intent.proof)) }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { return /* a failed request is dropped */ }
    // Reached only after the request returned a reply.
    dispatcher.replyAttempt(reply, intent, route)
  }
}
