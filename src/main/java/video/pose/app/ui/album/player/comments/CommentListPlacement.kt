package video.pose.app.ui.album.player.comments

/**
 * 面板承载布局。
 */
enum class CommentListPlacement { SHEET, SIDE }
