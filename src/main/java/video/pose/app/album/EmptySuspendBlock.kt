package video.pose.app.album

// Suspend block that does nothing.
private val EmptySuspendBlock: suspend () -> Unit = {}
