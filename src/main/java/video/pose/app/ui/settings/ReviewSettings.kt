package video.pose.app.ui.settings

/** Review controls. */
class ReviewSettings(val grid: Boolean, val onGrid: (Boolean) -> Unit)
