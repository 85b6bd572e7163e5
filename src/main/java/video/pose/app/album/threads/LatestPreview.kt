package video.pose.app.album.threads

/** The latest item's display head. */
data class LatestPreview(
    val ref: ThreadRef,
    val author: ThreadAuthor,
    val createdAtMs: Long?,
    val anchor: ThreadAnchor?,
    val type: RefKind,
    val recordingType: RecordingType?,
    val durationMs: Long?,
    val snippet: String,
    val hasDrawing: Boolean,
    val hasAudio: Boolean,
)
