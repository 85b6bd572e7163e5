package video.pose.core.interval

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.supervisorScope
import video.pose.core.replication.MergeResult
import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateRoute

class RiderIntervalDispatcher(
    private val riderDeviceId: String,
    private val local: LocalPeerSessions,
    private val inProcess: IntervalCommandIngress?,
    private val merge: suspend (StateObject, StateDelivery) -> MergeResult,
) {
    /**
     * Deliver one intent: to the in-process ingress when it targets this rider's own camera, then
     * over the local routes to the target camera. A failed route lookup delivers over no routes.
     */
    internal suspend fun deliverLocally(intent: RiderDeliveryIntent) {
        val dispatcher = inProcess
        // The in-process ingress is only an extra delivery; route delivery still follows even for
        // this rider's own camera.
        if (intent.targetCameraId == riderDeviceId && dispatcher != null) {
            replyAttempt(dispatcher.deliver(intent.proof, DeliveryRoute.IN_PROCESS, riderDeviceId), intent, null)
        }
        val routes =
            try {
                local.routesTo(intent.targetCameraId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
        // supervisorScope keeps one failing route from cancelling the others, and returns only
        // after every child started in it completes.
        supervisorScope { deliverToRoutes(routes, intent, this@RiderIntervalDispatcher) }
    }

    /**
     * Apply one issued reply. A reply that carries a record counts as recorded; the record is
     * merged only when it came over a [route], a null [route] meaning the in-process delivery.
     */
    internal suspend fun replyAttempt(
        reply: IntervalCommandReply,
        intent: RiderDeliveryIntent,
        route: LocalControlRoute?,
    ): Answer {
        val command = IntervalCommandWire.decode(intent.proof.canonicalCommand)
        // A reply that does not answer this intent's command counts as refused, whatever it
        // carries.
        if (runCatching { reply.requireAnswers(command) }.isFailure) return Answer.REFUSED
        reply.record?.let { record ->
            if (route != null) {
                guarded { merge(record, StateDelivery(route.peerDeviceId, stateRoute(route.route))) }
            }
            return Answer.RECORDED
        }
        return if (reply.retryable) Answer.LATER else Answer.REFUSED
    }

    private class Waiting(
        val row: RiderDeliveryRow,
        val command: IntervalCommand,
        var turn: Long = 0,
    )

    sealed interface BeginResult {
        data class Planned(
            val result: CreatePlanResult,
            val delivery: Job?,
        ) : BeginResult

        data class Refused(
            val reason: String,
        ) : BeginResult
    }

    data class LocalQuantum(
        val answered: Int,
        val unanswered: Int,
        val wrapped: Boolean,
    )

    companion object {
        fun beginIntents(record: RiderPlanRecord): List<RiderDeliveryIntent> =
            record.beginCommands.map { (device, command) ->
                RiderDeliveryIntent(command.getKey(), device, record.beginProofs.getValue(device))
            }

        fun endIntents(record: RiderPlanRecord): List<RiderDeliveryIntent> =
            record.endCommands.map { (device, command) ->
                RiderDeliveryIntent(command.getKey(), device, record.endProofs.getValue(device))
            }

        /**
         * Exhaustive when: a new DeliveryRoute fails to compile until it is mapped here.
         */
        fun stateRoute(route: DeliveryRoute): StateRoute =
            when (route) {
                DeliveryRoute.WIFI_AWARE -> StateRoute.WIFI_AWARE
                DeliveryRoute.BLE -> StateRoute.BLE
                DeliveryRoute.INTERNET -> StateRoute.RTM
                DeliveryRoute.IN_PROCESS -> StateRoute.IN_PROCESS
            }
    }
}
