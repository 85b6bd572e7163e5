package video.pose.app.ui.album

/** The clip the viewer opens on, and where inside it. */
internal data class ClipSeek(val mediaItemIndex: Int, val offsetMs: Long)
