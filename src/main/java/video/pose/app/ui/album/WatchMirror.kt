package video.pose.app.ui.album

import video.pose.app.album.WatchPicture

/**
 * 观看端的镜像：信息板 [WatchPicture] 及其所属相机 [cameraId] 与流 [streamId]；[rev] 为其版本号。
 */
data class WatchMirror(val cameraId: String, val streamId: String, val rev: Long, val picture: WatchPicture)
