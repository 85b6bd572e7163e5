package video.pose.app.album.threads

/** The pointer for a Mark's in-item audio. */
data class MarkAudioWire(
    val bytes: Long,
    val sha256: String,
    val parts: Int,
    val durationMs: Long,
    val preSkipSamples: Int,
)
