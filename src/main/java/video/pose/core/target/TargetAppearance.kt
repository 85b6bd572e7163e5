package video.pose.core.target

import kotlin.math.abs
import kotlin.math.exp

/**
 * The subject's color signature in YCbCr, kept separately for its upper and lower parts,
 * together with the frame's snow level.
 */
data class TargetAppearance(
    val upper: Part,
    val lower: Part,
    val refHeight: Float,
    /** The luma the frame reads as snow. */
    val snowY: Int,
) {
    /**
     * True when the luma of both parts lies within [within] of the snow level.
     */
    fun brightAsSnow(within: Int = 20): Boolean {
        // Compares each part's mean luma with the integer snow level. Both parts must pass, so one
        // part that merely looks like snow is not enough.
        return abs(upper.y - snowY) <= within && abs(lower.y - snowY) <= within
    }

    data class Part(
        val y: Float,
        val cb: Float,
        val cr: Float,
        /** Pixels read as snow and left out of the average, from 0 to 1. */
        val excluded: Float = 0f,
        /**
         * Too few pixels were left once snow was removed, so the average was taken
         * over every pixel of the part.
         */
        val allPixels: Boolean = false,
    ) {
        /**
         * Gaussian similarity of a color to this part's signature, in (0, 1].
         */
        fun similarity(y: Float, cb: Float, cr: Float, sigmaY: Float = 30f, sigmaChroma: Float = 12f): Float {
            val dy = (y - this.y) / sigmaY
            val dcb = (cb - this.cb) / sigmaChroma
            val dcr = (cr - this.cr) / sigmaChroma
            // Identical colors give 1. A luma 30 off with matching chroma gives exp(-0.5), about
            // 0.61. Per unit, chroma weighs 2.5 times as much as luma.
            return exp(-0.5f * (dy * dy + dcb * dcb + dcr * dcr))
        }
    }

    companion object {
        /**
         * A pixel is snow when its luma is at most this far below the snow level.
         */
        const val SNOW_BELOW_Y = 24

        /**
         * A pixel is snow when both chroma values are within this distance of neutral.
         */
        const val SNOW_CHROMA = 10

        /**
         * The fraction of rows, counted from the bottom of the frame, searched for the
         * snow's luma.
         */
        const val SNOW_LOWER_ROWS = 0.6f

        /**
         * The percentile of luma taken inside that band as the snow level.
         */
        const val SNOW_PERCENTILE = 0.7f

        /**
         * When fewer than this fraction of a part's pixels remain after snow is left
         * out, every pixel is averaged instead.
         */
        const val MIN_KEPT = 0.10f

        /**
         * The frame's estimate of the snow luma, taken over its lower rows.
         */
        fun snowLevel(frame: SampleFrame, percentile: Float = SNOW_PERCENTILE, lowerRows: Float = SNOW_LOWER_ROWS): Int {
            val counts = IntArray(256)
            // With height 480 and lowerRows 0.6, rows 192 to 479 are counted. The clamp keeps at
            // least the last row.
            val top = ((1f - lowerRows) * frame.height).toInt().coerceIn(0, frame.height - 1)
            // The mask keeps each index within 0..255.
            for (i in top * frame.width until frame.width * frame.height) counts[frame.y[i].toInt() and 0xFF]++
            return percentile(counts, percentile)
        }

        /**
         * The luma level at which [fraction] of the counted pixels is reached.
         */
        internal fun percentile(counts: IntArray, fraction: Float): Int {
            val total = counts.sum()
            if (total == 0) return 0
            // Zero-based rank. With 11 pixels and fraction 0.7 it is 7, so the level of the
            // eighth-darkest pixel is returned.
            val rank = ((total - 1) * fraction).toInt()
            var along = 0
            for (level in counts.indices) {
                along += counts[level]
                if (along > rank) return level
            }
            // Reached only when fraction is above 1.
            return counts.lastIndex
        }

        fun of(frame: SampleFrame, personBox: NormalizedBox, upperBox: NormalizedBox, lowerBox: NormalizedBox): TargetAppearance {
            // Measured once, so both parts are judged against the same snow level.
            val snowY = snowLevel(frame)
            return TargetAppearance(
                upper = part(frame, upperBox, snowY),
                lower = part(frame, lowerBox, snowY),
                refHeight = personBox.height,
                snowY = snowY,
            )
        }

        private fun part(frame: SampleFrame, box: NormalizedBox, snowY: Int): Part {
            val left = (box.left * frame.width).toInt().coerceIn(0, frame.width - 1)
            val top = (box.top * frame.height).toInt().coerceIn(0, frame.height - 1)
            // The clamps keep each box at least one pixel wide and tall, so total below is never
            // zero.
            val right = (box.right * frame.width).toInt().coerceIn(left + 1, frame.width)
            val bottom = (box.bottom * frame.height).toInt().coerceIn(top + 1, frame.height)
            var yAll = 0L
            var cbAll = 0L
            var crAll = 0L
            var ySnow = 0L
            var cbSnow = 0L
            var crSnow = 0L
            var pixels = 0L
            var snow = 0L
            for (py in top until bottom) {
                for (px in left until right) {
                    val y = frame.luma(px, py)
                    val cb = frame.blue(px, py)
                    val cr = frame.red(px, py)
                    // A bright, near-neutral pixel is snow: luma at most SNOW_BELOW_Y under the
                    // snow level, or above it, and both chroma values within SNOW_CHROMA of 128.
                    if (y >= snowY - SNOW_BELOW_Y && abs(cb - 128) <= SNOW_CHROMA && abs(cr - 128) <= SNOW_CHROMA) {
                        ySnow += y
                        cbSnow += cb
                        crSnow += cr
                        snow++
                    } else {
                        yAll += y
                        cbAll += cb
                        crAll += cr
                        pixels++
                    }
                }
            }
            // With 100 pixels, 95 of them snow, the 5 kept are below 10, so all 100 are averaged.
            // This branch also takes zero kept pixels, so the final division never divides by
            // zero.
            val total = pixels + snow
            val excluded = snow.toFloat() / total
            // Too little is left without snow, so every pixel is averaged.
            if (pixels < total * MIN_KEPT) return Part(
                (yAll + ySnow).toFloat() / total,
                (cbAll + cbSnow).toFloat() / total,
                (crAll + crSnow).toFloat() / total,
                excluded = excluded,
                allPixels = true,
            )
            return Part(yAll.toFloat() / pixels, cbAll.toFloat() / pixels, crAll.toFloat() / pixels, excluded = excluded)
        }
    }
}
