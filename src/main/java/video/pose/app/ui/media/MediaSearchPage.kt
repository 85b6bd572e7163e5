package video.pose.app.ui.media

/**
 * 一页搜索结果。
 *
 * [semantic]：本页是否语义命中。
 */
data class MediaSearchPage(
    val semantic: Boolean,
    val items: List<MediaSearchItem>,
    val nextCursor: String?,
)
