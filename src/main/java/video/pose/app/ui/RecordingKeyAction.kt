package video.pose.app.ui

/** Action a recording key press maps to. */
internal enum class RecordingKeyAction { BEGIN, END }
