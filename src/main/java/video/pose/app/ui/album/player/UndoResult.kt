package video.pose.app.ui.album.player

/** The outcome of an undo. */
internal enum class UndoResult { UNDONE, UNDONE_UNOWNED, CONFLICT, EMPTY, FAILED }
