package video.pose.app.ui.album.player

/** A placed rectangle of [listLayout], in pixels. */
data class Box(val x: Int, val y: Int, val w: Int, val h: Int)
