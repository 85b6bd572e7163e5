package video.pose.app.ui.album.player.comments

/** Which frame size a surface asks for: small [CHIP] thumbnails or a larger [PREVIEW]. */
enum class FrameSize { CHIP, PREVIEW }
