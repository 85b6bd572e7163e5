package video.pose.app.chat

import kotlin.math.roundToInt

/**
 * The picture policy, pure: byte cap, encoder qualities, scaling, sampling,
 * cropping and orientation for a chat picture.
 */
object ChatPicturePolicy {
    /** The inclusive byte cap for a picture. */
    const val MAX_BYTES = 1_048_576L

    /** The encoder qualities tried in order: the first is preferred, the second
     * is the fallback. */
    const val PRIMARY_QUALITY = 80
    const val FALLBACK_QUALITY = 60

    /** The longest edge kept. */
    const val MAX_LONG_EDGE = 1600

    /** The size ceiling for a source file, in bytes. */
    const val MAX_SOURCE_BYTES = 64 * 1024 * 1024

    /** The decode ceiling in pixels; the default for [sampleSize]. */
    const val MAX_SOURCE_PIXELS = 16_000_000L

    /** The one acceptance rule for a picture: at least one byte and at most
     * [MAX_BYTES]. */
    fun fits(bytes: Long): Boolean = bytes in 1..MAX_BYTES

    /**
     * The qualities to try in order, preferring the reference one.
     */
    fun qualityPlan(): List<Int> = listOf(PRIMARY_QUALITY, FALLBACK_QUALITY)

    /** The first quality whose encoded result honours the cap, or null when
     * neither does. */
    fun chooseQuality(
        sizeAtPrimary: Int,
        sizeAtFallback: Int,
    ): Int? =
        when {
            // Checked in order, so the primary quality wins whenever it fits; a size of 0 counts
            // as a failed encode and falls through.
            fits(sizeAtPrimary.toLong()) -> PRIMARY_QUALITY
            fits(sizeAtFallback.toLong()) -> FALLBACK_QUALITY
            else -> null
        }

    /**
     * The [width] × [height] a picture keeps after its longest edge is capped at
     * [maxLongEdge] — unchanged when it already fits. Only ever scales down; a small
     * picture is never enlarged.
     */
    fun scaledSize(
        width: Int,
        height: Int,
        maxLongEdge: Int = MAX_LONG_EDGE,
    ): IntArray {
        // Throws IllegalArgumentException on a non-positive size, unlike sampleSize, which
        // tolerates one.
        require(width > 0 && height > 0) { "a picture has a positive size" }
        val longEdge = maxOf(width, height)
        if (longEdge <= maxLongEdge) return intArrayOf(width, height)
        // Example: 4000 × 3000 capped at 1600 gives scale 0.4 and 1600 × 1200; the coercion keeps
        // a very thin side from rounding to 0.
        val scale = maxLongEdge.toDouble() / longEdge
        return intArrayOf(
            (width * scale).roundToInt().coerceIn(1, maxLongEdge),
            (height * scale).roundToInt().coerceIn(1, maxLongEdge),
        )
    }

    /**
     * The power-of-two sample size a decode should use so the sampled picture
     * holds no more than [maxPixels] — always at least 1.
     */
    fun sampleSize(
        width: Int,
        height: Int,
        maxPixels: Long = MAX_SOURCE_PIXELS,
    ): Int {
        // An unknown or invalid size decodes at full resolution instead of throwing.
        if (width <= 0 || height <= 0) return 1
        var sample = 1
        // Long products avoid Int overflow. Example: 8000 × 6000 is 48,000,000 pixels, over the
        // default cap; sample 2 gives 4000 × 3000, 12,000,000 pixels, so 2 is returned.
        while ((width / sample).toLong() * (height / sample).toLong() > maxPixels) sample *= 2
        return sample
    }

    /**
     * The centred crop of aspect [aw]:[ah] taken from a [width] × [height] picture,
     * as `{left, top, cropWidth, cropHeight}`.
     */
    fun centreCrop(
        width: Int,
        height: Int,
        aw: Int,
        ah: Int,
    ): IntArray {
        require(width > 0 && height > 0 && aw > 0 && ah > 0) { "a crop has positive sizes" }
        val cropWidth: Int
        val cropHeight: Int
        // Ratios are compared by cross-multiplying in Long, so neither division rounding nor
        // overflow decides the branch. Example: 4000 × 3000 at 1:1 is too wide, giving a 3000 ×
        // 3000 crop at left 500.
        if (width.toLong() * ah > height.toLong() * aw) {
            // Too wide: keep the height, trim the sides.
            cropHeight = height
            cropWidth = (height.toLong() * aw / ah).toInt().coerceIn(1, width)
        } else {
            // Too tall (or already exactly the ratio, where this is identity).
            cropWidth = width
            cropHeight = (width.toLong() * ah / aw).toInt().coerceIn(1, height)
        }
        // Integer halving puts an odd leftover pixel on the right or bottom.
        return intArrayOf((width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight)
    }

    /**
     * The pixel transforms that undo one EXIF orientation, as ordered operations.
     * Returns the operations for [orientation], empty when the pixels are already
     * upright.
     */
    fun exifOps(orientation: Int): List<ExifOp> =
        when (orientation) {
            androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> listOf(ExifOp.FLIP_H)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 -> listOf(ExifOp.ROTATE_180)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL -> listOf(ExifOp.FLIP_V)
            // Operations apply in list order; rotating then flipping differs from flipping then
            // rotating.
            androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE -> listOf(ExifOp.ROTATE_90, ExifOp.FLIP_H)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 -> listOf(ExifOp.ROTATE_90)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE -> listOf(ExifOp.ROTATE_270, ExifOp.FLIP_H)
            androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 -> listOf(ExifOp.ROTATE_270)
            // NORMAL and every unknown value: leave it.
            else -> emptyList()
        }

    enum class ExifOp { FLIP_H, FLIP_V, ROTATE_90, ROTATE_180, ROTATE_270 }

    /**
     * The extension for a media part's [mime]; anything unknown falls to `.bin`.
     */
    fun extensionFor(mime: String): String =
        when (mime.lowercase()) {
            "image/jpeg", "image/jpg" -> ".jpg"
            "audio/mpeg" -> ".mp3"
            else -> ".bin"
        }
}
