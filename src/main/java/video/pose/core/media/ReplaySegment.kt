package video.pose.core.media

/**
 * One readable span of a stream. [toUs] is null when the span has no known end.
 */
data class ReplaySegment(
    val ordinal: Int,
    /** The stream this segment belongs to. */
    val streamId: String,
    val fromUs: Long,
    /** End of the span, or null when it is still open. */
    val toUs: Long?,
    val tracks: List<ReplayTrack>,
    val parts: List<ReplayPart>,
    /** True when the segment's audio was withheld, leaving it video-only. */
    val audioWithheld: Boolean = false,
)
