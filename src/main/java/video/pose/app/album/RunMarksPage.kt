package video.pose.app.album

/**
 * 一页拉回的标记：[upTo] 是这页覆盖到的 seq 上限，[more] 表示是否还有后续页
 */
data class RunMarksPage(
    val items: List<RunMarkItem>,
    val upTo: Long,
    val more: Boolean,
)
