package video.pose.app.media

/**
 * Index entry for one stored media asset. Durations are in source ticks.
 */
data class MediaAssetRow(val captureOrdinal: Long = 0L,
    val assetId: String,
    val streamId: String,
    val trackId: Int,
    val kind: String,
    val segmentSequence: Long?, val partSequence: Long?,
    val independent: Boolean, val dependencyStartPart: Long?,
    val decodeStartTicks: Long?,
    val durationTicks: Long?,
    val firstSampleElapsedUs: Long?, val lastSampleElapsedUs: Long?,
    val relativePath: String,
    val sizeBytes: Long, val sha256Hex: String,
    val state: String, val sealedElapsedMs: Long)
