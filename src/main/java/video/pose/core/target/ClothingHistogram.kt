package video.pose.core.target

import kotlin.math.abs
import kotlinx.serialization.Serializable

/**
 * A clothing colour histogram of exactly [BIN_COUNT] finite, nonnegative bins that sum to one
 * within [SUM_TOLERANCE].
 */
@Serializable
data class ClothingHistogram(val bins: List<Float>) {
    /**
     * These checks also run when kotlinx.serialization decodes a histogram, so malformed input
     * throws rather than building an instance.
     */
    init {
        require(bins.size == BIN_COUNT) { "a clothing histogram has exactly $BIN_COUNT bins" }
        // NaN fails isFinite, so it is rejected here before reaching the sum.
        require(bins.all { it.isFinite() && it >= 0f }) {
            "clothing histogram bins are finite and nonnegative"
        }
        // A normalized distribution. Tolerance absorbs Float rounding.
        require(abs(bins.sum() - 1f) <= SUM_TOLERANCE) {
            "clothing histogram bins are a normalized distribution"
        }
    }

    companion object {
        const val BIN_COUNT = 32

        /** Normalization error budget. Exceeding it is a defect, not rounding. */
        const val SUM_TOLERANCE = 1e-3f
    }
}
