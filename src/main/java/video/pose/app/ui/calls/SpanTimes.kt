package video.pose.app.ui.calls

/** a span's start time and its length, in milliseconds; either may be unknown */
internal data class SpanTimes(val startMs: Long?, val lengthMs: Long?)
