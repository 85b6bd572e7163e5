package video.pose.core.media

/**
 * What a segment is in the replay: presented, empty, or unknown.
 */
public enum class ReplayDisposition {
    /**
     * Only PLAY bounds carry a range; EMPTY and UNKNOWN never do.
     */
    PLAY,
    EMPTY,
    UNKNOWN,
}
