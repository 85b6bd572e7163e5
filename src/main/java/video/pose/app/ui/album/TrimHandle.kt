package video.pose.app.ui.album

/** Which edge of a trim is being moved: the start or the end boundary. */
enum class TrimHandle { START, END }
