package video.pose.app.ui.album.player

import androidx.compose.ui.geometry.Rect

/**
 * 画面在舞台内的成像几何.
 */
data class PictureBox(
    val picture: Rect,
    val frame: Rect,
    val clip: Rect,
    val visible: Rect,
    val fillScale: Float,
    val zoomCrop: Boolean = false,
) {
    /** 可见区域是否与非空的 [clip] 完全一致. */
    val fills: Boolean get() = visible == clip && !clip.isEmpty
}
