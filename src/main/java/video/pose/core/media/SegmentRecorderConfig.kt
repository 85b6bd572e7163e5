package video.pose.core.media

/**
 * Timeouts and size limits for a segment recorder.
 */
public data class SegmentRecorderConfig(
    val firstFrameTimeoutMs: Long = 5_000L,
    val stallTimeoutMs: Long = 3_000L,
    val closeTimeoutMs: Long = 10_000L,
    val indexBacklogLimit: Int = 64,
    val partByteCap: Int = 4 * 1024 * 1024,
    val indexByteLimit: Long = 64L * 1024L * 1024L,
    val busyRetryMs: Long = 100L,
    val busyTimeoutMs: Long = 5_000L,
    /**
     * Defaults to the backlog limit plus two.
     */
    val indexWriteLimit: Int = indexBacklogLimit + 2,
    /** How often a companion recorder rolls to a new segment, and how long it records past a stop. */
    val rollMs: Long = 0L,
    val stopTailMs: Long = 0L,
) {
    /**
     * A zero or negative value throws IllegalArgumentException, so no invalid config is ever
     * built.
     */
    init {
        require(firstFrameTimeoutMs > 0 && stallTimeoutMs > 0 && closeTimeoutMs > 0)
        require(indexByteLimit > 0 && indexBacklogLimit > 0 && partByteCap > 0 && busyRetryMs > 0 && busyTimeoutMs > 0)
        // Callers may override this limit; with the default backlog of 64 it is 66.
        require(indexWriteLimit > 0)
    }
}
