package video.pose.app.ui.album.player.comments

/**
 * A span of a take from [start] to [end]. [end] may be null.
 */
data class TakeExtent(
    val start: ThreadMoment,
    val end: ThreadMoment?,
)
