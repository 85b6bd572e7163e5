package video.pose.app.backup

/** One reusable demo with its catalog context. */
class BackupDemoCopyRow(
    val demoId: String,
    val title: String,
    val categoryId: String,
    val categoryPath: List<Pair<String, String>> = emptyList(),
    val uploaderId: String? = null,
    val uploaderName: String? = null,
    val sourceUrl: String? = null,
    val version: Long? = null,
    val createdAtMs: Long? = null,
    val durationUs: Long? = null,
    val cameraId: String? = null,
    val streamId: String? = null,
    val files: List<BackupDemoCopyFile> = emptyList()
)
