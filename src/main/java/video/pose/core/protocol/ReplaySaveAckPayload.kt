/*
 * Holds a serializable acknowledgement of a replay save, tied to a mark and run, with optional
 * capture details.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; markId, runId, accepted and captureState
 * are required.
 */
@Serializable
data class ReplaySaveAckPayload(
    val markId: String,
    val runId: String,
    val captureId: String? = null,
    val accepted: Boolean,
    val alreadySaved: Boolean = false,
    val savedSeconds: Int? = null,
    val bufferStartLocalTime: Long? = null,
    val captureState: String,
    val reason: String? = null,
)
