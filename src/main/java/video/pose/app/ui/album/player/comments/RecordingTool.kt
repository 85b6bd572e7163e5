package video.pose.app.ui.album.player.comments

/** The drawing tools. */
enum class RecordingTool { PEN, ARROW, LINE, ANGLE, CIRCLE }
