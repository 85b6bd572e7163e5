package video.pose.core.interval

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

// The local delivery pass offers a delivery to the in-process ingress or to each local route in
// turn and reports whether an answer settled it. It uses these members declared elsewhere in the class:
//   private suspend fun localPassRoutesTo(routes: HashMap<String, List<LocalControlRoute>>, camera: String): List<LocalControlRoute>
//   private fun localPassSettle(answered: Ref.IntRef, ending: HashSet<Pair<String, RunKey>>, answer: Answer, intent: RiderDeliveryIntent): Boolean
//   suspend fun replyAttempt(reply: IntervalCommandReply, intent: RiderDeliveryIntent, route: LocalControlRoute?): Answer
class RiderIntervalDispatcher(
    private val inProcess: IntervalCommandIngress?,
    private val riderDeviceId: String,
) {
    private suspend fun localPassOffer(
        sent: Ref.IntRef,
        answered: Ref.IntRef,
        ending: HashSet<Pair<String, RunKey>>,
        routes: HashMap<String, List<LocalControlRoute>>,
        intent: RiderDeliveryIntent,
        skip: MutableSet<LocalControlRoute>,
    ): Boolean {
        if (intent.targetCameraId == riderDeviceId) {
            // Without an in-process ingress, nothing is sent or counted.
            val self = inProcess ?: return false
            sent.element++
            val reply = try {
                self.deliver(intent.proof, DeliveryRoute.IN_PROCESS, riderDeviceId)
            } catch (cancelled: CancellationException) {
                // CancellationException is itself an Exception, so it must be rethrown here or
                // coroutine cancellation would be swallowed as a failed delivery.
                throw cancelled
            } catch (exception: Exception) {
                return false
            }
            return localPassSettle(answered, ending, replyAttempt(reply, intent, null), intent)
        }
        val candidates = localPassRoutesTo(routes, intent.targetCameraId)
        for (route in candidates) {
            if (route in skip) continue
            // Counted before the request, so sent includes attempts that threw.
            sent.element++
            val reply = try {
                route.request(IntervalCommandDelivery(intent.proof))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // A route that threw is remembered in skip, so later passes sharing this set do
                // not retry it.
                skip += route
                continue
            }
            // Stops at the first route whose answer settles the delivery; otherwise the next route
            // is tried.
            if (localPassSettle(answered, ending, replyAttempt(reply, intent, route), intent)) return true
        }
        return false
    }
}
