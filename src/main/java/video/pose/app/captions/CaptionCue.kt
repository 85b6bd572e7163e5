package video.pose.app.captions

/** One timed caption cue. Timestamps are in milliseconds. */
data class CaptionCue(val startMs: Long, val endMs: Long, val text: String) {

    /** True when [ms] falls within this cue (start inclusive, end exclusive). */
    fun covers(ms: Long): Boolean = ms in startMs until endMs
}
