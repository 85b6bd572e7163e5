package video.pose.app.ui.calls

/** The uids visible in fullscreen and the uid shown big, if any. */
data class FullVisible(val uids: List<Int>, val big: Int?)
