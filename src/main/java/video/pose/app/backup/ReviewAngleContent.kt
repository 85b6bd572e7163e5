/*
 * Serializable record linking a camera to an entry, with optional name, duration, frame and media
 * files.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, so missing files become an empty list and
 * partial becomes false.
 */
@Serializable
data class ReviewAngleContent(
    val entryId: String,
    val cameraId: String,
    val cameraName: String? = null,
    val durationMs: Long? = null,
    val partial: Boolean = false,
    val frame: FrameContent? = null,
    val files: List<MediaFileContent> = emptyList(),
)
