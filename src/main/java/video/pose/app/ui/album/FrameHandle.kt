package video.pose.app.ui.album

/**
 * A grabbable part of the frame box: the four corners, the four edges
 * and the body (MOVE).
 */
enum class FrameHandle { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, LEFT, TOP, RIGHT, BOTTOM, MOVE }
