package video.pose.app.ui.album.player

/**
 * 布局结果: 组件按 ListMode + Box 摆放; list 与 railSlot 视模式可为空.
 */
data class ListLayout(
    val mode: ListMode,
    val picture: Box,
    val list: Box?,
    val railSlot: Box?,
)
