package video.pose.core.protocol

import kotlinx.serialization.Serializable

/**
 * Forget request. If `reason` is absent, it defaults to "user".
 */
@Serializable
data class ForgetPayload(val reason: String = "user")
