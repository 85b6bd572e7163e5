package video.pose.app.ui.album.player.comments

/**
 * Everything the filmstrip paints about the comments system in one immutable bundle: the
 * per-comment [dots] and the per-thread [ranges].
 */
data class FilmstripComments(
    val dots: List<CommentDot>,
    val ranges: List<CommentRangeBar>,
)
