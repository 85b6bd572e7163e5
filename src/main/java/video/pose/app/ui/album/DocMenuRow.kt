package video.pose.app.ui.album

/** Rows of the doc menu. */
enum class DocMenuRow { OPEN, NO_SPEECH }
