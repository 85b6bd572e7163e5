package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * `availability` defaults to `included`.
 */
@Serializable
data class TalkChunkContent(
    val idx: Int,
    val auCount: Int,
    val sig: String,
    val mediaRef: String?,
    val availability: String = "included",
)
