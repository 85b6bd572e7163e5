package video.pose.app.ui.archive

import video.pose.app.backup.ReviewMarkAnnotation

/**
 * Each mark carries exactly one cameraId. Its creation time may be absent.
 */
data class ArchiveMarkRow(
    val text: String,
    val cameraId: String,
    val createdAtMs: Long?,
    /** The mark's voice note, when the backup holds its audio. */
    val note: ReviewMarkAnnotation? = null,
)
