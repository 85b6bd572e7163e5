package video.pose.app.album.library

/** Wire form of one demo library item. */
data class DemoItemWire(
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
    val gone: Boolean = false,
    val audio: Boolean = false,
)
