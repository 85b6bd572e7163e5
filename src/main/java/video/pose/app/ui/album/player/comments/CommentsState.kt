/*
 * Holds an immutable snapshot of comment rows, split into whole and timed lists, with counts,
 * unread and thread references, and loading flags.
 */
package video.pose.app.ui.album.player.comments

/** Immutable snapshot of the comments state. */
data class CommentsState(
    val whole: List<CommentRow>,
    val timed: List<CommentRow>,
    val count: Int,
    val unread: Int?,
    val firstUnreadRef: ThreadRef?,
    val openRef: ThreadRef?,
    val recordingCount: Int,
    val newestRecordingRef: ThreadRef?,
    val loading: Boolean = false,
    val error: String? = null,
    val olderWhole: Boolean = false,
    val olderTimed: Boolean = false,
) {
    /**
     * Rebuilt on every read with whole rows before timed ones, so 2 whole and 3 timed rows give 5.
     */
    val rows: List<CommentRow> get() = whole + timed
    /** Plain comment items of [rows]. */
    val items: List<CommentItem> get() = rows.map { it.item }

    companion object {
        val EMPTY = CommentsState(
            emptyList(), emptyList(), 0, null, null, null, 0, null,
        )
    }
}
