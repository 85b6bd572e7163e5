package video.pose.app.ui.archive

/**
 * Each mark carries exactly one cameraId. Its creation time may be absent.
 */
data class ArchiveMarkRow(
    val text: String,
    val cameraId: String,
    val createdAtMs: Long?,
)
