/*
 * Serializable reply to a start-run request, reporting acceptance, capture state and optional
 * start timing.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * When a field with a default is absent on decode, it takes that default: null, or false for
 * alreadyRunning and late.
 */
@Serializable
data class StartRunAckPayload(
    val runId: String,
    val captureId: String? = null,
    val captureState: String,
    val accepted: Boolean,
    val alreadyRunning: Boolean = false,
    val late: Boolean = false,
    val actualStartLocalTime: Long? = null,
    val estimatedStartRiderTime: Long? = null,
    val reason: String? = null,
)
