package video.pose.app.calls

/** Which call view is shown. */
internal enum class CallView { HIDDEN, PIP, GRID, EXPANDED }
