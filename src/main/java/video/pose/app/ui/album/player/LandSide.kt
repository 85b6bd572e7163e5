package video.pose.app.ui.album.player

/** 横屏侧栏内容:
 *  * [TOOLS] — 工具
 *  * [PANEL] — 面板 */
enum class LandSide { TOOLS, PANEL }
