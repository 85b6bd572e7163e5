package video.pose.core.protocol

import kotlinx.serialization.Serializable

/** Error code with an optional message. */
@Serializable
data class ErrorPayload(val code: String, val message: String = "")
