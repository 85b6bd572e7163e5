/*
 * Report that a frame for one owner and trim key was not saved, optionally tagged.
 */
package video.pose.app.album

data class FrameNotSaved(
    val owner: String,
    val key: TrimKey,
    val token: String? = null,
)
