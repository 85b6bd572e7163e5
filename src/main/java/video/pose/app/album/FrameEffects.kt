/*
 * Converts a clip's canonical frame settings into rendering parameters. These are a crop rectangle
 * in normalized device coordinates, a counter-clockwise rotation in degrees, a free angle and a
 * horizontal flip. A separate helper builds a 3x3 matrix for the free angle.
 */
package video.pose.app.album

import kotlin.math.abs
import kotlin.math.max
import kotlin.ranges.coerceAtLeast

data class FrameEffects(
    val crop: Ndc?,
    val counterClockwiseDegrees: Int,
    val angle: Int = 0,
    val flipH: Boolean = false,
) {
    data class Ndc(
        val left: Float,
        val right: Float,
        val bottom: Float,
        val top: Float,
    )

    companion object {
        /**
         * Returns null for a null frame. Crop values are thousandths of the frame, so `leftK` 250
         * and `widthK` 500 give left -0.5 and right 0.5. The y axis is inverted, so `topK` 0 gives
         * top 1. A `rotation` of 1 quarter turn gives (360 - 90) % 360 = 270 degrees.
         */
        fun of(frame: ClipFrame?): FrameEffects? =
            frame?.canonical()?.let { shown ->
                FrameEffects(
                    crop = shown.crop?.let { crop ->
                        Ndc(
                            left = -1f + 2f * crop.leftK / 1000f,
                            right = -1f + 2f * (crop.leftK + crop.widthK) / 1000f,
                            bottom = 1f - 2f * (crop.topK + crop.heightK) / 1000f,
                            top = 1f - 2f * crop.topK / 1000f,
                        )
                    },
                    counterClockwiseDegrees = (360 - shown.rotation * 90) % 360,
                    angle = shown.angle,
                    flipH = shown.flipH,
                )
            }

        /**
         * Returns the identity for angle 0. Otherwise it rotates and scales up by `fit`, the
         * larger ratio of the rotated frame's bounding box to the frame size. For example, a
         * square at 45 degrees gets `fit` ≈ 0.707 + 0.707 ≈ 1.414. Width and height are clamped to
         * at least 1 to avoid dividing by zero. The `h / w` and `w / h` terms correct the rotation
         * for non-square frames.
         */
        fun angleMatrix(width: Int, height: Int, angle: Int): FloatArray {
            if (angle == 0) {
                return floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
            }
            val w = width.coerceAtLeast(1).toFloat()
            val h = height.coerceAtLeast(1).toFloat()
            val radians = Math.toRadians(angle.toDouble())
            val c = kotlin.math.cos(radians).toFloat()
            val s = kotlin.math.sin(radians).toFloat()
            val fit = max(
                (abs(c) * w + abs(s) * h) / w,
                (abs(s) * w + abs(c) * h) / h,
            )
            return floatArrayOf(
                c * fit, s * fit * h / w, 0f,
                -s * fit * w / h, c * fit, 0f,
                0f, 0f, 1f,
            )
        }
    }
}
