package video.pose.app.nearby.rangetest

/**
 * Injected clock. [nowMs] is wall time; [elapsedMs] is elapsed time; [sleep] suspends for the
 * given milliseconds.
 */
interface RangeClock {
    /**
     * Wall time can jump, so measure intervals with elapsedMs instead.
     */
    fun nowMs(): Long
    fun elapsedMs(): Long
    suspend fun sleep(ms: Long)
}
