package video.pose.app.album.library

import video.pose.app.album.demos.DemoEntry
import video.pose.app.album.demos.DemoUploader

/**
 * 演示列表一项。
 */
data class DemoItem(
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
) {
    /** 此演示的引用文本（[LibraryRef.Demo]）。 */
    val ref: String get() = LibraryRef.Demo(id).text

    /** 转为 [DemoEntry.Published] 条目。 */
    fun published(): DemoEntry.Published = DemoEntry.Published(
        id,
        title,
        DemoUploader(uploaderId, uploaderName),
        sourceUrl,
        durationUs,
        bytes,
        cameraId,
        streamId,
        version,
        createdAtMs,
        audio,
    )
}
