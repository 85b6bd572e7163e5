/*
 * Receives an issuer proof with its delivery route and transport peer, answering with a reply.
 */
package video.pose.core.interval

/** Inbound camera delivery. */
interface IntervalCommandIngress {
    suspend fun deliver(
        proof: IntervalIssuerProof,
        route: DeliveryRoute,
        transportPeer: String,
    ): IntervalCommandReply
}
