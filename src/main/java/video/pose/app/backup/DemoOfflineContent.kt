package video.pose.app.backup

import kotlinx.serialization.Serializable

/**
 * A demo entry kept for offline use, together with a snapshot of its metadata and media files.
 */
@Serializable
data class DemoOfflineContent(
    val namespace: String,
    val entryId: String,
    val logicalId: String,
    val demoId: String,
    val title: String,
    val categoryId: String,
    val categoryPath: List<CategoryNodeContent> = emptyList(),
    val uploaderId: String? = null,
    val uploaderName: String? = null,
    val sourceUrl: String? = null,
    val version: Long? = null,
    val createdAtMs: Long? = null,
    val durationUs: Long? = null,
    val cameraId: String? = null,
    val streamId: String? = null,
    val files: List<MediaFileContent> = emptyList(),
)
