package video.pose.app.ui.album.player

import video.pose.app.album.ClipFrame
import video.pose.app.album.TrimKey

/** One committed frame edit on the timeline. */
data class FrameEdit(
    val key: TrimKey,
    val before: ClipFrame?,
    val after: ClipFrame?,
    val token: String,
    val prevToken: String?,
    val at: Long,
    val fill: Boolean = false,
)
