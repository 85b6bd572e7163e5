package video.pose.core.media

/**
 * A sealed media asset with its size, SHA-256 digest, capture ordinal and timing.
 */
public data class SealedAsset(
    val assetId: String,
    val streamId: String,
    val trackId: Int,
    val kind: AssetKind,
    val segmentSequence: Long?,
    val partSequence: Long?,
    val independent: Boolean,
    val dependencyStartPart: Long?,
    val decodeStartTicks: Long?,
    val durationTicks: Long?,
    val firstSampleElapsedUs: Long?,
    val lastSampleElapsedUs: Long?,
    val relativePath: String,
    val sizeBytes: Long,
    val sha256Hex: String,
    val state: AssetState,
    val sealedElapsedMs: Long,
    val captureOrdinal: Long = 0L,
    val timing: PartTiming? = null,
)
