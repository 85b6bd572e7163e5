package video.pose.app.media

/** Per-track part totals of a stream, as MediaIndexDao.streamTrackParts reads them. */
data class StreamTrackParts(val trackId: Int, val lastPart: Long, val partCount: Long, val stagedCount: Long)

/** One part (or init, at partSequence 0) of a stream track with its file and state. */
data class StreamPartState(
    val trackId: Int,
    val partSequence: Long,
    val state: String,
    val relativePath: String,
    val sizeBytes: Long,
    val sha256Hex: String,
)

/** Timing of one published part. */
data class StreamPartTime(val firstSampleElapsedUs: Long, val durationTicks: Long, val sealedElapsedMs: Long)
