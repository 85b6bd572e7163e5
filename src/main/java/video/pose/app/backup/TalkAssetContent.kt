package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * `availability` defaults to `included`.
 */
@Serializable
data class TalkAssetContent(
    val kind: String,
    val mime: String? = null,
    val mediaRef: String?,
    val availability: String = "included",
)
