package video.pose.app.album.library

/**
 * 演示条目的行数据，字段与 [DemoItem] 相同。
 */
data class DemoItemRow(
    val id: String,
    val title: String,
    val uploaderId: String,
    val uploaderName: String,
    val sourceUrl: String?,
    val durationUs: Long,
    val bytes: Long,
    val cameraId: String,
    val streamId: String,
    val version: Long,
    val createdAtMs: Long,
    val trashedAt: Long?,
    val audio: Boolean = false,
)
