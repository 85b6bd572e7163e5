package video.pose.app.album

/** A manifest check for one camera of a run, at a given [generation]. */
data class AlbumManifestCheckRow(
    val owner: String,
    val sessionId: String, val runId: String, val cameraId: String,
    val generation: Long, val exchangeId: String?,
    val leavesOpen: Boolean,
    val payloadJson: String,
)
