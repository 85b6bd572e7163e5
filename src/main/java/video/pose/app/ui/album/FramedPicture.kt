package video.pose.app.ui.album

import video.pose.app.album.CropRect

/**
 * How one framed picture sits on the wall: its rotation, level angle, mirroring, optional
 * crop, fill flag and extra scale.
 */
internal data class FramedPicture(
    val rotationZ: Float,
    val angle: Float,
    val flipH: Boolean,
    val crop: CropRect?,
    val fills: Boolean,
    /** Extra scale applied to the picture. */
    val scale: Float = 1f,
)
