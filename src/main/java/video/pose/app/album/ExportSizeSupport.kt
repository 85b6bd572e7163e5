package video.pose.app.album

import androidx.media3.common.util.Size
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Picks the encode size for the clip painter; the encoder's capabilities are injected so the policy stays pure.
 */
class ExportSizeSupport(
    val widthAlignment: Int,
    val heightAlignment: Int,
    val maxWidth: Int,
    val maxHeight: Int,
    val supports: (width: Int, height: Int) -> Boolean,
) {
    /** Candidate encode sizes, best first, each preserving the source aspect as closely as possible:
     * the best fit, then fits bounded by shrinking fractions of it. */
    fun candidates(width: Int, height: Int): List<Size> {
        // Null when no aligned size fits the source, bounds and encoder, so there are then no
        // candidates.
        val fit = fit(width, height) ?: return emptyList()
        // Each scale bounds a new fit of the full source; scales that land on the same size
        // collapse through distinct.
        return listOf(1.0, 0.97, 0.9, 0.75, 0.5).mapNotNull { scale ->
            fit(width, height, (fit.width * scale).toInt(), (fit.height * scale).toInt())
        }.distinct()
    }

    /** The best aligned size that is no larger than the source or the bounds, keeps the source's shape, and is supported by the encoder.
     * Both axes are walked one alignment step at a time, rounding the other axis to the source aspect. */
    fun fit(width: Int, height: Int, boundWidth: Int = width, boundHeight: Int = height): Size? {
        // Alignments below 2 are raised to 2, so every size stays even.
        val step = widthAlignment.coerceAtLeast(2)
        val heightStep = heightAlignment.coerceAtLeast(2)
        // Rounded down to a multiple of the step, e.g. 1925 with step 16 gives 1920.
        val widthBound = (minOf(maxWidth, width, boundWidth) / step) * step
        val heightBound = (minOf(maxHeight, height, boundHeight) / heightStep) * heightStep
        val aspect = width.toDouble() / height

        var best: Size? = null
        var score = Double.NEGATIVE_INFINITY
        fun consider(w: Int, h: Int) {
            // The range check also rejects the zero or negative neighbours tried below.
            if (w !in step..widthBound || h !in heightStep..heightBound || !supports(w, h)) return
            // Prefer the largest size, with aspect weighted heavily enough that no resolution buys back a squashed video.
            val candidate = ln((w.toDouble() * h) / (width.toDouble() * height)) -
                16.0 * abs(ln((w.toDouble() / h) / aspect))
            // A 1% aspect error costs 0.16, about what losing 15% of the pixels costs (ln 0.85 ≈
            // -0.16). Strict > keeps the first of equal scores.
            if (candidate > score) {
                score = candidate
                best = Size(w, h)
            }
        }
        // Walk the width one widthAlignment step at a time and round the matching height to the height alignment,
        // trying its neighbours too.
        for (w in step..widthBound step step) {
            // E.g. w 1280, aspect 16/9, heightStep 16: 720/16 = 45, so h is 720.
            val h = (w / aspect / heightStep).roundToInt() * heightStep
            consider(w, h)
            consider(w, h - heightStep)
            consider(w, h + heightStep)
        }
        // And the other axis, so sizes limited by the height bound are considered as well.
        for (h in heightStep..heightBound step heightStep) {
            val w = (h * aspect / step).roundToInt() * step
            consider(w, h)
            consider(w - step, h)
            consider(w + step, h)
        }
        return best
    }
}
