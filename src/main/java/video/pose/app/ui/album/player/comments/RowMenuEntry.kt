package video.pose.app.ui.album.player.comments

/** The entries of a comment row's overflow menu, in display order. */
enum class RowMenuEntry {
    /**
     * Declaration order is the display order, and entries follow it.
     */
    REPLY, COPY, EDIT, MOVE, RETRANSCRIBE, DELETE
}
