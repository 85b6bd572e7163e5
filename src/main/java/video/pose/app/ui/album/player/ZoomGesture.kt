package video.pose.app.ui.album.player

/**
 * One zoom-pinch step: [k] is the scale, [cx]/[cy] the pinch centre, [dx]/[dy] the offset.
 */
data class ZoomGesture(val k: Double, val cx: Double, val cy: Double, val dx: Double = 0.0, val dy: Double = 0.0)
