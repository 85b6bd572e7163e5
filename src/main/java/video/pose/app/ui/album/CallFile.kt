package video.pose.app.ui.album

/** A call file with its MIME type, size and SHA-256 digest. */
data class CallFile(
    val url: String,
    val mime: String,
    val bytes: Long,
    val sha256: String,
)
