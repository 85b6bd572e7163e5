package video.pose.app.ui.album

/**
 * What the frame sheet offers on a route: the tool screens, the mirror,
 * and whether undo is shared.
 */
data class FrameSheetRoute(val toolScreens: Boolean, val canFlip: Boolean, val sharedUndo: Boolean)
