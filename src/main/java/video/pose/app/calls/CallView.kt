package video.pose.app.calls

/** Which call view is shown. */
enum class CallView { HIDDEN, PIP, GRID, EXPANDED }
