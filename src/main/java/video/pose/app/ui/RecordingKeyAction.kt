package video.pose.app.ui

/** Action a recording key press maps to. */
enum class RecordingKeyAction { BEGIN, END }
