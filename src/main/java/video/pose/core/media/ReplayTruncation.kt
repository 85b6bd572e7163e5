package video.pose.core.media

/** Truncation of a track's samples within a segment. */
data class ReplayTruncation(
    val segment: Int,
    val trackId: Int,
    /** Sequence number of the first dropped sample. */
    val fromSeq: Long,
    val reason: String,
)
