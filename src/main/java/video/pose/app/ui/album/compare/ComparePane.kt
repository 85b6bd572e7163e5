package video.pose.app.ui.album.compare

import video.pose.app.album.MediaRef
import video.pose.app.album.Playable

/**
 * 一个对比面板：标识、可空的媒体引用、标签与可播对象。
 */
data class ComparePane(val id: String, val ref: MediaRef?, val label: String, val playable: Playable)
