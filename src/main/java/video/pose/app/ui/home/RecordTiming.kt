package video.pose.app.ui.home

/**
 * The elapsed count and the countdown to the stop. Either is `null` while it is not known.
 */
data class RecordTiming(val elapsedMs: Long?, val remainingMs: Long?)
