package video.pose.app.ui.album.compare

/**
 * 单画缩放状态及其操作。
 *  - [open]：缩放是否开启。
 *  - [toggle]：切换缩放。
 *  - [scale] / [change]：按画索引读取 / 设置缩放倍数。
 *  - [doubleTap]：双击标志。
 */
internal class PaneZoom(
    val open: Boolean,
    val toggle: () -> Unit,
    val scale: (Int) -> Float,
    val change: (Int, Float?) -> Unit,
    val doubleTap: Boolean,
)
