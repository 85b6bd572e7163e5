package video.pose.app.album

/** Poll throttle with an injectable clock. */
class SafetyPoll(
    private val intervalMs: Long,
    private val now: () -> Long,
) {
    private var last: Long? = null

    /** True when a poll is due; the first call is always due. */
    fun due(): Boolean {
        val t = now()
        val prior = last
        // A negative gap, as when the clock moves back, counts as due, and an interval of zero or
        // less is always due.
        if (prior != null && t - prior in 0 until intervalMs) return false
        last = t
        return true
    }
}
