package video.pose.core.target

import kotlinx.serialization.Serializable

/** A box in picture fractions, 0..1 from the top-left corner. */
@Serializable
data class NormalizedBox(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val height: Float get() = bottom - top
}
