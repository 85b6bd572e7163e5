package video.pose.app.ui.album.player

/** Which frame tool owns the player surface. */
internal enum class FrameToolScreen {
    ROTATE,
    FLIP,
}
