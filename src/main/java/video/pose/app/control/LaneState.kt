package video.pose.app.control

/** A lane's record. Immutable and replaced, never mutated in place. */
data class LaneState(val lastOkAtElapsedMs: Long? = null, val failing: String? = null, val unanswered: String? = null)
