package video.pose.core.util

/** Abstract clock. */
interface Clock {
    /** Current time in milliseconds. */
    fun nowMillis(): Long
}
