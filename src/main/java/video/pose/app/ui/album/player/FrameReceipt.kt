package video.pose.app.ui.album.player

import video.pose.app.album.ClipFrame

/**
 * The outcome of one frame mutation. [replaced] is the token the store held before the write.
 */
data class FrameReceipt(
    val token: String?,
    val before: ClipFrame?,
    val after: ClipFrame?,
    val replaced: String?,
    /**
     * True when this caller wrote the accepted value or observed it as already current.
     */
    val owned: Boolean,
)
