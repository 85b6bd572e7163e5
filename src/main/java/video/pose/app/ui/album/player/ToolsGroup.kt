package video.pose.app.ui.album.player

/**
 * Groups of the "Tools" sheet, in the order the sheet stacks them.
 */
enum class ToolsGroup { DRAW, VIEW, VIDEO_FRAME }
