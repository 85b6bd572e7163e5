package video.pose.app.ui.album.player

/** 机位选项: id、显示名与是否可播放. */
class MobileAngle(val id: String, val name: String, val playable: Boolean)
