package video.pose.core.interval

import kotlinx.serialization.Serializable

/**
 * Inbound realtime delivery of an issuer proof. Construction fails unless the
 * proof's canonical command decodes.
 */
@Serializable
data class IntervalCommandDelivery(val proof: IntervalIssuerProof) : RtmV2Message {
    /**
     * Decoding here makes an undecodable proof fail construction, including during
     * deserialization.
     */
    init {
        IntervalCommandWire.decode(proof.canonicalCommand)
    }
    /**
     * Each call decodes again.
     */
    fun command(): IntervalCommand = IntervalCommandWire.decode(proof.canonicalCommand)
}
