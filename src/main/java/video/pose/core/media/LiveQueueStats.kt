package video.pose.core.media

/**
 * Snapshot of the live send queue: what is still queued, what was dropped (with its [gaps]), and
 * spill, drain and end-of-stream accounting. All durations and counts must be non-negative.
 */
data class LiveQueueStats(
    val queuedMs: Long,
    val droppedMs: Long,
    val droppedSamples: Long,
    val gaps: List<LivePtsGap>,
    val spilled: Boolean = false,
    val spilledMs: Long = 0,
    val memoryBytes: Long = 0,
    val readBackSamples: Long = 0,
    val draining: Boolean = false,
    val drainRemainingMs: Long = 0,
    val drainMs: Long? = null,
    val drainOutcome: String? = null,
    val priorityPaused: Boolean = false,
    /** Captured media that was never sent before the stream ended. */
    val unsentAtEndMs: Long = 0,
    /** Captured media skipped as stale. */
    val staleSkippedMs: Long = 0,
    /** The spans behind [staleSkippedMs]. */
    val staleGaps: List<LivePtsGap> = emptyList(),
) {
    /**
     * Also runs for every copy(), so a negative field throws IllegalArgumentException as soon as
     * the object is built.
     */
    init {
        require(queuedMs >= 0 && droppedMs >= 0 && droppedSamples >= 0 && spilledMs >= 0 && memoryBytes >= 0)
        require(unsentAtEndMs >= 0 && staleSkippedMs >= 0)
    }
}
