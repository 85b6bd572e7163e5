package video.pose.app.ui.album.player.comments

/**
 * Where a comment is anchored: a single moment, a range, or the whole
 * video.
 */
sealed interface CommentAnchor {
    data class Moment(val ms: Long?) : CommentAnchor
    data class Range(val startMs: Long?, val endMs: Long?) : CommentAnchor
    data object Whole : CommentAnchor

    /**
     * A range reports its start; Whole and a null Moment both give null.
     */
    val atMs: Long?
        get() = when (this) {
            is Moment -> ms
            is Range -> startMs
            Whole -> null
        }
}
