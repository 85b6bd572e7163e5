package video.pose.app.interval

// No-op suspend callback.
internal val roomCameraJournal1: suspend () -> Unit = {}
