package video.pose.app.album.library

/** 图片库虚拟目录。 */
data class LibraryFolder(
    val id: String,
    val parentId: String?,
    val name: String,
    val system: Boolean = false,
)
