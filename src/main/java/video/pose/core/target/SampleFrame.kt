/*
 * Holds one video frame as a full-resolution luma plane and two chroma planes at half resolution
 * rounded up, stamped with a time span. Frames are built from ARGB pixels, which are converted per
 * pixel and then area-averaged, or from strided planes, which are averaged down and optionally
 * expanded from limited range. The cells function picks the target grid size before either path
 * runs. An existing frame can be retimed, rotated in quarter turns or have its planes remixed by
 * fromBt709, and each of these returns a new frame.
 */
package video.pose.core.target

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A decoded frame reduced to a color grid.
 */
class SampleFrame(
    val width: Int,
    val height: Int,
    /** Full-resolution luma. */
    val y: ByteArray,
    /** Chroma at half resolution, rounded up. */
    val cb: ByteArray,
    val cr: ByteArray,
    /** The time span this frame stands for. */
    val timeUs: Long = 0L,
    val endUs: Long = timeUs + 1L,
) {
    /**
     * Chroma sizes come from the getters below, so a 5x3 frame needs 15 luma bytes and 3x2 = 6
     * bytes in each chroma plane.
     */
    init {
        require(width > 0 && height > 0) { "a sample frame is nonempty" }
        require(y.size == width * height) { "the luma plane is width x height" }
        require(
            cb.size == chromaWidth * chromaHeight
                && cr.size == cb.size
        ) { "the chroma planes are half resolution, rounded up" }
        require(timeUs >= 0 && endUs > timeUs) {
            "a sample ends strictly after it starts"
        }
    }

    val chromaWidth: Int get() = (width + 1) / 2
    val chromaHeight: Int get() = (height + 1) / 2

    /**
     * Bytes are read unsigned through and 0xFF, and each chroma sample serves the 2x2 luma block
     * at (x/2, y/2).
     */
    fun luma(x: Int, y: Int): Int = this.y[y * width + x].toInt() and 0xFF
    fun blue(x: Int, y: Int): Int =
        cb[(y / 2) * chromaWidth + (x / 2)].toInt() and 0xFF
    fun red(x: Int, y: Int): Int =
        cr[(y / 2) * chromaWidth + (x / 2)].toInt() and 0xFF

    /**
     * The new frame shares the same plane arrays as this one, so writing into one frame's planes
     * changes the other's; init still checks the new span.
     */
    fun at(timeUs: Long, endUs: Long): SampleFrame =
        SampleFrame(width, height, y, cb, cr, timeUs, endUs)

    /** The frame's YCbCr recomputed from the stored BT.709 planes. */
    fun fromBt709(): SampleFrame {
        val y2 = ByteArray(y.size)
        val cb2 = ByteArray(cb.size)
        val cr2 = ByteArray(cr.size)
        // Each luma sample is shifted by the centered chroma of its 2x2 block, while the chroma
        // planes are remixed below once per chroma sample; every result is rounded and clamped to
        // 0..255.
        for (yy in 0 until height) for (xx in 0 until width) {
            val cbCenter = blue(xx, yy) - 128
            val crCenter = red(xx, yy) - 128
            y2[yy * width + xx] =
                (luma(xx, yy)
                    + cbCenter * 0.1016f
                    + crCenter * 0.1961f)
                    .roundToInt().coerceIn(0, 255).toByte()
        }
        for (i in cb.indices) {
            val cbCenter = (cb[i].toInt() and 0xFF) - 128
            val crCenter = (cr[i].toInt() and 0xFF) - 128
            cb2[i] = (cbCenter * 0.9898f + 128f
                - crCenter * 0.1107f)
                .roundToInt().coerceIn(0, 255).toByte()
            cr2[i] = (128f - cbCenter * 0.0725f
                + crCenter * 0.9834f)
                .roundToInt().coerceIn(0, 255).toByte()
        }
        return SampleFrame(width, height, y2, cb2, cr2, timeUs, endUs)
    }

    /**
     * The frame turned clockwise.
     */
    fun rotated(degrees: Int): SampleFrame {
        // floorMod folds negative angles, so -90 becomes 270, which is three turns, while 45 fails
        // the check.
        val normalized = Math.floorMod(degrees, 360)
        require(normalized % 90 == 0) { "a rotation is a multiple of 90 degrees" }
        val turns = normalized / 90
        if (turns == 0) return this
        // Odd turns swap the sides, and each chroma plane turns at its own size; ceil(w/2) x
        // ceil(h/2) swaps to the same grid, so a 5x4 frame's 3x2 chroma becomes the 2x3 chroma
        // that a 4x5 frame needs.
        val swap = turns % 2 == 1
        val rotatedWidth = if (swap) height else width
        val rotatedHeight = if (swap) width else height
        return SampleFrame(
            rotatedWidth, rotatedHeight,
            turn(y, width, height, turns),
            turn(cb, chromaWidth, chromaHeight, turns),
            turn(cr, chromaWidth, chromaHeight, turns),
            timeUs, endUs,
        )
    }

    /**
     * For odd turns, the output rows are as wide as the old height. One clockwise turn sends (x,
     * y) to row x, column height-1-y, two turns mirror both axes, and three turns send it to row
     * width-1-x, column y.
     */
    private fun turn(
        plane: ByteArray, width: Int, height: Int, turns: Int,
    ): ByteArray {
        val out = ByteArray(plane.size)
        for (yy in 0 until height) for (xx in 0 until width) {
            val value = plane[yy * width + xx]
            when (turns) {
                1 -> out[xx * height + (height - 1 - yy)] = value
                2 -> out[(height - 1 - yy) * width + (width - 1 - xx)] = value
                else -> out[(width - 1 - xx) * height + yy] = value
            }
        }
        return out
    }

    companion object {
        /** The grid's long side. */
        const val LONG_SIDE = 192

        /** The grid a source reduces to: its own size, or capped so the long
            side is [longSide] and nothing upscales. */
        fun cells(
            sourceWidth: Int, sourceHeight: Int, longSide: Int = LONG_SIDE,
        ): Pair<Int, Int> {
            require(sourceWidth > 0 && sourceHeight > 0 && longSide > 0)
            val long = max(sourceWidth, sourceHeight)
            // Small sources pass through unchanged; otherwise both sides scale by longSide/long,
            // so 1920x1080 becomes 192x108, and a 10000x1 strip keeps height 1 through
            // coerceAtLeast.
            if (long <= longSide) return sourceWidth to sourceHeight
            fun side(source: Int): Int =
                (source.toDouble() * longSide / long).roundToInt().coerceAtLeast(1)
            return side(sourceWidth) to side(sourceHeight)
        }

        /** Full-range YCbCr, packed Y<<16 | Cb<<8 | Cr. */
        fun ycbcr(argb: Int): Int {
            // Alpha in the top byte is dropped; white 0xFFFFFFFF gives luma 255 and 128 for both
            // chroma values.
            val r = (argb shr 16) and 0xFF
            val g = (argb shr 8) and 0xFF
            val b = argb and 0xFF
            val luma = (0.299f * r + 0.587f * g + 0.114f * b)
                .roundToInt().coerceIn(0, 255)
            val blue = (128f - 0.1687f * r - 0.3313f * g + 0.5f * b)
                .roundToInt().coerceIn(0, 255)
            val red = (128f + 0.5f * r - 0.4187f * g - 0.0813f * b)
                .roundToInt().coerceIn(0, 255)
            return (luma shl 16) or (blue shl 8) or red
        }

        /**
         * A frame from ARGB pixels, one per pixel, averaged down to
         * width x height.
         */
        fun fromArgb(
            pixels: IntArray,
            sourceWidth: Int,
            sourceHeight: Int,
            width: Int = sourceWidth,
            height: Int = sourceHeight,
            timeUs: Long = 0L,
            endUs: Long = timeUs + 1L,
        ): SampleFrame {
            // Pixels are read row by row with stride sourceWidth, and the target may not exceed
            // the source on either side.
            require(pixels.size >= sourceWidth * sourceHeight
                && width in 1..sourceWidth && height in 1..sourceHeight)
            // Convert at source resolution, then average down.
            val y = ByteArray(sourceWidth * sourceHeight)
            val cb = ByteArray(y.size)
            val cr = ByteArray(y.size)
            for (i in y.indices) {
                val packed = ycbcr(pixels[i])
                y[i] = (packed shr 16).toByte()
                cb[i] = (packed shr 8).toByte()
                cr[i] = packed.toByte()
            }
            val chromaWidth = (width + 1) / 2
            val chromaHeight = (height + 1) / 2
            // Chroma is converted at full source resolution and averaged straight down to
            // ceil(width/2) x ceil(height/2), so each chroma cell covers roughly twice as many
            // source pixels per side as a luma cell.
            fun shrink(
                plane: ByteArray, w: Int, h: Int,
            ): ByteArray = average(
                PixelPlane(plane, sourceWidth, 1),
                sourceWidth, sourceHeight, w, h,
            )
            return SampleFrame(
                width, height,
                shrink(y, width, height),
                shrink(cb, chromaWidth, chromaHeight),
                shrink(cr, chromaWidth, chromaHeight),
                timeUs, endUs,
            )
        }

        /**
         * A frame from separate luma and chroma planes, averaged down to
         * width x height. The range is an argument rather than something
         * read off the format.
         */
        fun fromPlanes(
            luma: PixelPlane,
            blue: PixelPlane,
            red: PixelPlane,
            sourceWidth: Int,
            sourceHeight: Int,
            width: Int,
            height: Int,
            limitedRange: Boolean = false,
            timeUs: Long = 0L,
            endUs: Long = timeUs + 1L,
        ): SampleFrame {
            require(width in 1..sourceWidth && height in 1..sourceHeight)
            // Source chroma is read as half resolution rounded up, so a 1921-wide source has 961
            // chroma columns.
            val chromaSourceWidth = (sourceWidth + 1) / 2
            val chromaSourceHeight = (sourceHeight + 1) / 2
            val chromaWidth = min((width + 1) / 2, chromaSourceWidth)
            val chromaHeight = min((height + 1) / 2, chromaSourceHeight)
            val y = average(luma, sourceWidth, sourceHeight, width, height)
            val cb = average(
                blue, chromaSourceWidth, chromaSourceHeight, chromaWidth, chromaHeight,
            )
            val cr = average(
                red, chromaSourceWidth, chromaSourceHeight, chromaWidth, chromaHeight,
            )
            if (limitedRange) {
                // 16..235 to 0..255, with the chroma range 16..240 to 0..255,
                // rounded to nearest.
                for (i in y.indices) y[i] = ((y[i].toInt() and 0xFF).let {
                    // Adding 109, about half of 219, makes floorDiv round to nearest: 16 maps to
                    // 0, 235 to 255 and 126 to 128, while values below 16 clamp to 0.
                    Math.floorDiv((it - 16) * 255 + 109, 219).coerceIn(0, 255)
                }).toByte()
                for (plane in arrayOf(cb, cr)) for (i in plane.indices)
                    // Chroma scales around 128 with 112 as the half divisor: 16 maps to 1, 128
                    // stays 128, and 240 reaches 256 before it is clamped to 255.
                    plane[i] = ((Math.floorDiv(((plane[i].toInt() and 0xFF) - 128) * 255 + 112, 224) + 128)
                        .coerceIn(0, 255)).toByte()
            }
            return SampleFrame(width, height, y, cb, cr, timeUs, endUs)
        }

        /**
         * Area average: each output cell is the rounded mean of the source
         * cells it covers.
         */
        private fun average(
            source: PixelPlane,
            sourceWidth: Int,
            sourceHeight: Int,
            width: Int,
            height: Int,
        ): ByteArray {
            val out = ByteArray(width * height)
            // Precomputed source columns per destination column.
            val columns = IntArray(width + 1) { (it.toLong() * sourceWidth / width).toInt() }
            val sums = IntArray(width)
            for (yy in 0 until height) {
                val startY = (yy.toLong() * sourceHeight / height).toInt()
                // max keeps at least one source row for each output row, which also keeps the
                // count below from being zero.
                val endY = max(startY + 1, ((yy + 1).toLong() * sourceHeight / height).toInt())
                // sums holds one row of output cells and is accumulated over every source row in
                // the band before the division.
                sums.fill(0)
                for (sourceY in startY until endY) {
                    for (xx in 0 until width) {
                        var sum = 0
                        for (sourceX in columns[xx] until max(columns[xx] + 1, columns[xx + 1])) {
                            sum += source.at(sourceX, sourceY)
                        }
                        sums[xx] += sum
                    }
                }
                for (xx in 0 until width) {
                    val startX = columns[xx]
                    val endX = max(columns[xx] + 1, columns[xx + 1])
                    val count = (endY - startY) * (endX - startX)
                    // Adding half the count rounds the mean to nearest, so a sum of 7 over 2 cells
                    // gives (7+1)/2 = 4.
                    out[yy * width + xx] = ((sums[xx] + count / 2) / count).toByte()
                }
            }
            return out
        }
    }
}

/** One plane of 8-bit samples: sample (x, y) sits at [offset] + y·[rowStride] + x·[pixelStride]. */
class PixelPlane(val bytes: ByteArray, val rowStride: Int, val pixelStride: Int, val offset: Int = 0) {
    /**
     * A pixelStride above 1 steps over interleaved bytes, and offset moves the origin; for
     * example, offset 1 with pixelStride 2 reads the odd bytes.
     */
    fun at(x: Int, y: Int): Int = bytes[offset + y * rowStride + x * pixelStride].toInt() and 0xFF
}
