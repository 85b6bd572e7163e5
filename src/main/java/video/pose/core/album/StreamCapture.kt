package video.pose.core.album

/**
 * A stream's capture lifecycle on its camera.
 *
 * - [WRITING] — the producer is writing.
 * - [ENDED] — clean end.
 * - [FAILED] — the capture failed.
 * - [ABANDONED] — the capture was abandoned.
 */
enum class StreamCapture {
    /**
     * Declaration order fixes ordinals; reordering changes ordinal-based comparisons.
     */
    WRITING,
    ENDED,
    FAILED,
    ABANDONED,
}
