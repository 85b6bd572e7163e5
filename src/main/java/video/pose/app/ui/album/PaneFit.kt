package video.pose.app.ui.album

/**
 * Where the picture sits inside the pane: the fitted picture size and the size of the box around it.
 */
private data class PaneFit(
    val fitWidth: Float,
    val fitHeight: Float,
    val boxWidth: Float,
    val boxHeight: Float,
)
