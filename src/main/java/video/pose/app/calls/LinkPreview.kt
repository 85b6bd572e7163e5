/*
 * Serializable link preview; absent channelName and member decode as null, memberCount as zero,
 * live as false.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class LinkPreview(
    val channelName: String? = null,
    val memberCount: Int = 0,
    val live: Boolean = false,
    val member: Boolean? = null,
)
