/*
 * Holds a call error's code, retry flag and optional retry delay in milliseconds.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input missing any key.
 */
@Serializable
data class CallError(
    val code: String = "",
    val retryable: Boolean = false,
    val retryAfterMs: Long? = null,
)
