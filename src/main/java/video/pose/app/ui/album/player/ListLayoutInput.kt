package video.pose.app.ui.album.player

/** 布局输入. keyboardInset = 键盘遮挡高度. */
data class ListLayoutInput(
    val viewport: Viewport,
    val orientation: ListOrientation,
    val listOpen: Boolean,
    val keyboardInset: Double = 0.0,
    val compare: Boolean = false,
    val recording: Boolean = false,
    val topBar: Double = 0.0,
    val bottomControls: Double = 0.0,
)
