/*
 * Serializable stop-run acknowledgement; kotlinx decoding fills defaulted fields when input omits
 * them.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class StopRunAckPayload(
    val runId: String,
    val captureId: String? = null,
    val captureState: String,
    val alreadyStopped: Boolean = false,
    val stopReason: String? = null,
)
