package video.pose.app.ui.album.player.comments

internal enum class PillFit { NORMAL, TIGHT }
