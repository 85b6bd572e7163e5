package video.pose.app.album.library

/** 图片库目录的数据行，按 scope 区分。 */
data class LibraryFolderRow(
    val scope: String,
    val id: String,
    val parentId: String?,
    val name: String,
    val updatedAt: Long,
)
