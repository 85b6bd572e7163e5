package video.pose.app.ui.media

/** 搜索筛选的下拉选项：[people] 成员候选、[folders] 目录候选。 */
data class MediaSearchOptions(
    val people: List<MediaOption> = emptyList(),
    val folders: List<MediaFolderOption> = emptyList(),
)
