package video.pose.app.ui.album.player

/**
 * A viewport's width and height.
 */
data class Viewport(val w: Double, val h: Double)
