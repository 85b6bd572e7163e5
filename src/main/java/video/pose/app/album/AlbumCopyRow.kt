package video.pose.app.album

/** One persisted copy. */
data class AlbumCopyRow(
    val owner: String,
    val sessionId: String,
    val runId: String,
    val cameraId: String,
    val state: String,
    val reason: String?,
    val wanted: Boolean,
    val exchangeId: String?,
    val queuedAt: Long,
    val usedAt: Long,
    val doneParts: Int,
    val totalParts: Int?,
    val bytes: Long,
    val durationMs: Long?,
    val partial: Boolean,
    val thumbnail: Boolean,
    val filesJson: String?,
    val grantJson: String?,
    val progressJson: String?,
    /** Earliest elapsed-realtime instant at which a failed attempt may run again; zero by default. */
    val retryAtElapsedMs: Long = 0,
    /** Failure count; zero by default. */
    val failures: Int = 0,
)
