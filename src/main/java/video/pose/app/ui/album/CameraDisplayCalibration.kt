/*
 * Maps points between a picture's unturned box coordinates and the screen, where the picture is
 * turned about the box centre and then scaled up so the turned picture still covers its box. The
 * factory `of` builds the transform. It falls back to identity for non-finite or non-positive
 * sizes, or when the normalized angle is 0. `toScreen` turns and then scales, while `toBase`
 * unscales and then applies the reverse turn. Each is therefore the inverse of the other.
 */
package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import video.pose.app.album.normalizePictureAngle

/** A paint transform for one displayed picture, turned about the box centre. */
class CameraDisplayCalibration private constructor(
    val boxWidth: Float,
    val boxHeight: Float,
    private val centreX: Float,
    private val centreY: Float,
    val degrees: Float,
    private val cos: Float,
    private val sin: Float,
    val scale: Float,
    val fittedWidth: Float,
    val fittedHeight: Float,
    val isIdentity: Boolean,
) {
    fun toScreen(offset: Offset): Offset {
        if (isIdentity) return offset
        val x = offset.x - centreX
        val y = offset.y - centreY
        return Offset(
            centreX + (cos * x - sin * y) * scale,
            centreY + (sin * x + cos * y) * scale,
        )
    }

    fun toBase(offset: Offset): Offset {
        if (isIdentity) return offset
        // Scale is undone first, mirroring the multiply applied last in toScreen; scale is at
        // least 1 here, so the division is defined.
        val x = (offset.x - centreX) / scale
        val y = (offset.y - centreY) / scale
        return Offset(
            centreX + cos * x + sin * y,
            centreY - sin * x + cos * y,
        )
    }

    companion object {
        fun of(
            boxWidth: Float,
            boxHeight: Float,
            pictureWidth: Float,
            pictureHeight: Float,
            degrees: Float,
        ): CameraDisplayCalibration {
            val floats = boxWidth.isFinite() && boxHeight.isFinite() &&
                pictureWidth.isFinite() && pictureHeight.isFinite()
            val turn = normalizePictureAngle(degrees)
            if (!floats || turn == 0f || boxWidth <= 0f || boxHeight <= 0f ||
                pictureWidth <= 0f || pictureHeight <= 0f
            ) {
                // The identity transform has cosine 1, sine 0, scale 1 and no angle, and its sizes
                // are clamped at zero.
                return CameraDisplayCalibration(
                    boxWidth.coerceAtLeast(0f), boxHeight.coerceAtLeast(0f),
                    boxWidth / 2f, boxHeight / 2f,
                    0f, 1f, 0f, 1f,
                    pictureWidth.coerceAtLeast(0f), pictureHeight.coerceAtLeast(0f),
                    true,
                )
            }
            val radians = Math.toRadians(turn.toDouble())
            val cos = cos(radians).toFloat()
            val sin = sin(radians).toFloat()
            // These are the width and height of the turned picture's bounding box. For a 100 by 50
            // picture at 90 degrees, they come to 50 and 100. The larger ratio to the picture
            // size, 2, becomes the scale. Because abs(cos) plus abs(sin) is at least 1, the scale
            // is never below 1.
            val bounds = abs(cos) * pictureWidth + abs(sin) * pictureHeight
            val height = abs(sin) * pictureWidth + abs(cos) * pictureHeight
            return CameraDisplayCalibration(
                boxWidth, boxHeight,
                boxWidth / 2f, boxHeight / 2f,
                turn, cos, sin,
                maxOf(bounds / pictureWidth, height / pictureHeight),
                pictureWidth, pictureHeight,
                false,
            )
        }
    }
}
