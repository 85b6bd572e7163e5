package video.pose.app.ui.album

/** A sized region in pixels, by left/top and width/height. */
data class PxRect(val left: Float, val top: Float, val width: Float, val height: Float)
