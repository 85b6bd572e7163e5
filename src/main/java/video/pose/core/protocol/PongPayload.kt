package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * PONG reply: carries t1 echoed back plus the responder's receive (t2) and
 * send (t3) clocks.
 */
@Serializable
data class PongPayload(
    val t1: Long,
    val t2: Long,
    val t3: Long,
)
