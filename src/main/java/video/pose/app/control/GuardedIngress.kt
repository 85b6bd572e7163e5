/*
 * Gates interval commands before the domain ingress. A sender whose origin does not match is
 * refused, and a command held by the barrier is never delivered. A fence-pending start with no
 * record becomes the same generic refusal.
 */
package video.pose.app.control

import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.IntervalCommandIngress
import video.pose.core.interval.IntervalCommandReply
import video.pose.core.interval.IntervalIssuerProof

internal class GuardedIngress(
    private val graph: CameraControlGraph,
    private val backendOrigin: Boolean,
) : IntervalCommandIngress {
    override suspend fun deliver(
        command: IntervalIssuerProof,
        route: DeliveryRoute,
        vehicleId: String,
    ): IntervalCommandReply {
        if (!graph.originMatches(command, route, vehicleId, backendOrigin)) {
            return IntervalCommandReply.refused("sender_mismatch")
        }
        // A null reply stands for a barrier hold, so held and fence-pending commands share the
        // refusal path below.
        val reply = if (graph.heldByBarrier(command)) null else graph.domainIngress.deliver(command, route, vehicleId)
        if (reply == null || (reply.record == null && reply.reason == "start_fence_pending")) {
            // Held or fence-pending commands are refused; only non-backend origins schedule a kick.
            if (!backendOrigin) graph.kick(KickCause.Inbound(InboundKind.COMMAND_DEFERRED, command.signatureBase64))
            return IntervalCommandReply.refused("ingress_unavailable")
        }
        return reply
    }
}
