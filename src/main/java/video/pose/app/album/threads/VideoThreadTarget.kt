/*
 * Names a video to open, with an optional scope, reference and section.
 */
package video.pose.app.album.threads

data class VideoThreadTarget(
    val key: VideoKey,
    val scope: ThreadScope?,
    val ref: ThreadRef?,
    val play: Boolean,
    val section: Section? = null,
    val id: Long = 0,
)
