package video.pose.app.interval

// No-op suspend callback.
internal val noOpJournalCallback: suspend () -> Unit = {}
