package video.pose.app.control

import video.pose.core.interval.DeliveryRoute
import video.pose.core.interval.IntervalCommandIngress
import video.pose.core.interval.IntervalCommandReply
import video.pose.core.interval.IntervalIssuerProof

// Delivery wrapper: every delivered command reaches `inner` only through ControlStateGraph.owned on
// the graph's scope. Once the graph is closed, or when no reply comes back, it answers
// refused(ingress_unavailable) instead.
internal class OwnedIngress(
    private val graph: CameraControlGraph,
    private val inner: IntervalCommandIngress,
) : IntervalCommandIngress {
    /**
     * Either closure signal is enough to refuse. Both are read before delivery, so a close that
     * lands during inner.deliver still lets that reply through.
     */
    override suspend fun deliver(
        proof: IntervalIssuerProof,
        route: DeliveryRoute,
        transportPeer: String,
    ): IntervalCommandReply {
        var retired = graph.closed.get() || graph.state.isClosed
        if (!retired) {
            val reply =
                ControlStateGraph.owned(graph.scope) { inner.deliver(proof, route, transportPeer) }
            // A null from owned is not passed back to the caller; it falls through to the same
            // refusal as a retired graph.
            if (reply != null) return reply
        }
        return IntervalCommandReply.refused("ingress_unavailable")
    }
}
