package video.pose.app.ui.album

/**
 * A span of unavailable footage on the timeline, from [fromMs] to [toMs] in milliseconds.
 */
data class UnavailableSpan(val fromMs: Long, val toMs: Long)
