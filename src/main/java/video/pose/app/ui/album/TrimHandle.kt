package video.pose.app.ui.album

/** Which edge of a trim is being moved: the start or the end boundary. */
internal enum class TrimHandle { START, END }
