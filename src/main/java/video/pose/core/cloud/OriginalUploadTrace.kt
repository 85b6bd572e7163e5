package video.pose.core.cloud

import video.pose.core.media.TrackKind

/**
 * Per-original-attempt phase timing. All durations in milliseconds.
 */
data class OriginalUploadTrace(
    val trackKind: TrackKind?,
    val partSequence: Long?,
    val bytes: Long,
    val outcome: String,
    val lookupMs: Long,
    val registerMs: Long,
    val verifyBeforeMs: Long,
    val readMs: Long,
    val scopeMs: Long,
    val putMs: Long,
    val verifyAfterMs: Long,
    val totalMs: Long,
    val inFlight: Int,
    // Defaults of -1 mark a duration that was not measured.
    val sha256Ms: Long = -1L,
    val crc64Ms: Long = -1L,
    val bodyWaitMs: Long = -1L,
    val putCallMs: Long = -1L,
    val peakResidentBytes: Long = 0L,
)
