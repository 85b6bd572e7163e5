package video.pose.app.media

/** Capture ordinal, state and last error of an original asset. */
data class AttentionOriginalRow(
    val assetId: String,
    val captureOrdinal: Long,
    val state: String,
    val lastError: String?,
)
