@file:JvmName("VideoDocShotsKt")

package video.pose.app.ui.album

import video.pose.app.album.ClipFrame
import video.pose.app.album.CropRect

/**
 * Width÷height of the crop rectangle on screen, swapped for odd rotations.
 * An absent frame is the whole capture.
 */
internal fun framedAspect(width: Int, height: Int, frame: ClipFrame?): Float {
    val canonical = frame?.canonical()?.crop ?: CropRect.WHOLE
    // Only the denominator is clamped to at least 1, which prevents division by zero.
    val raw = canonical.widthK.toFloat() * width / (canonical.heightK.toFloat() * height)
        .coerceAtLeast(1f)
    // An odd rotation turns the crop sideways, so the ratio is inverted.
    return if ((frame?.rotation ?: 0) % 2 == 1) 1f / raw else raw
}
