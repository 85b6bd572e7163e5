/*
 * Turns the pixels inside a normalized box of a bitmap into a 32-bin colour histogram, sampling on
 * a grid and dividing each bin by the sample count so the bins sum to one.
 */
package video.pose.app.target

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.max
import video.pose.core.target.ClothingHistogram
import video.pose.core.target.NormalizedBox

object ClothingFeatures {
    private const val MIN_REGION_PIXELS = 64

    fun histogram(image: Bitmap, box: NormalizedBox): ClothingHistogram {
        val bins = FloatArray(32)
        val left = (box.left * image.width).toInt().coerceIn(0, image.width - 1)
        val top = (box.top * image.height).toInt().coerceIn(0, image.height - 1)
        // Coercing to at least left + 1 (and top + 1 below) keeps the region at least one pixel
        // wide and tall, even for an empty or inverted box.
        val right = (box.right * image.width).toInt().coerceIn(left + 1, image.width)
        val bottom = (box.bottom * image.height).toInt().coerceIn(top + 1, image.height)
        val pixelCount = (right - left) * (bottom - top)
        // A 7 by 9 region (63 pixels) fails here with IllegalArgumentException.
        require(pixelCount >= MIN_REGION_PIXELS) { "target_region_too_small" }
        val hsv = FloatArray(3)
        var samples = 0
        // The stride grows so the shorter side gives about 64 samples: a 300 by 500 region gives
        // step 4 and 75 by 125 samples.
        val step = max(1, minOf(right - left, bottom - top) / 64)
        for (y in top until bottom step step) {
            for (x in left until right step step) {
                Color.colorToHSV(image.getPixel(x, y), hsv)
                // Greyish or dark pixels fall into 8 brightness bins (24..31); the rest into
                // 12 hue sectors, each split into a low and a high saturation bin (0..23).
                val bin = when {
                    hsv[1] < 0.20f || hsv[2] < 0.15f -> 24 + (hsv[2] * 8).toInt().coerceIn(0, 7)
                    else -> (hsv[0] / 30).toInt().coerceIn(0, 11) * 2 + if (hsv[1] >= 0.55f) 1 else 0
                }
                bins[bin] += 1f
                samples++
            }
        }
        // samples is at least one here because the region always holds a pixel.
        return ClothingHistogram(bins.map { it / samples }.toFloatArray().toList())
    }
}
