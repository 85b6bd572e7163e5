package video.pose.app.ui.album.player

/** 画面操作模式的一步: 是否最大化, 是否复位. */
data class LandEditorStep(val maximized: Boolean, val restore: Boolean)
