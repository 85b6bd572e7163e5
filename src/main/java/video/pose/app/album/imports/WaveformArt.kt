/*
 * Turns per-bar loudness values into one fixed 640×360 I420 frame of grey vertical bars on a dark
 * background, centred on the middle row. heights scales the values against their peak into even
 * pixel heights. pixel decides for any coordinate whether it falls on a bar. i420 samples pixel
 * once per luma sample and four times per chroma sample, converting with the BT.601 studio-range
 * integer formulas.
 */
package video.pose.app.album.imports

import kotlin.math.max
import kotlin.math.roundToInt

/** 声道波形的位图画法。 */
object WaveformArt {
    /** 位图像素尺寸。 */
    const val WIDTH = 640
    const val HEIGHT = 360

    /**
     * There are 120 bars at a 5 px pitch, so the field spans x 20..619. barLeft(120) is 620, which
     * leaves a 20 px right margin to match LEFT.
     */
    const val BARS = 120                    // 竖条数。
    const val BAR_WIDTH = 3
    const val BAR_GAP = 2
    const val MIN_BAR = 4                   // 最小条高。
    /**
     * The tallest bar is 240 px. Centred on row 180, it spans rows 60..299 of the 360.
     */
    const val MAX_BAR = 240

    const val SPAN_START = 0.03125f
    const val SPAN_END = 0.96875f

    const val LEFT = 20
    const val CENTRE_Y = HEIGHT / 2
    /**
     * Colours are 0xRRGGBB. Background luma is 40 and bar luma is 139.
     */
    const val BACKGROUND = 0x1C1C1E
    const val BAR = 0x8E8E93

    /** RMS（峰值归一）→ 每条的像素高（偶数）；[BARS] 条中缺位留地板，超出截去。 */
    fun heights(rms: DoubleArray): IntArray {
        val peak = rms.maxOrNull() ?: 0.0
        return IntArray(BARS) { index ->
            val value = rms.getOrElse(index) { 0.0 }
            // An empty or all-zero input has no usable peak, so every bar gets the 4 px floor.
            if (peak <= 0.0) MIN_BAR
            else max(MIN_BAR, (MAX_BAR / 2 * value / peak).roundToInt() * 2)
        }
    }

    fun barLeft(index: Int): Int = LEFT + index * (BAR_WIDTH + BAR_GAP)

    fun pixel(heights: IntArray, x: Int, y: Int): Int {
        // For example, x=22 gives offset 2 < 3, so it lands on bar 0. x=23 gives offset 3, which
        // falls in the 2 px gap and returns background.
        val inField = x in LEFT until barLeft(BARS)
        val bar = (x - LEFT) / (BAR_WIDTH + BAR_GAP)
        if (!inField || (x - LEFT) % (BAR_WIDTH + BAR_GAP) >= BAR_WIDTH) return BACKGROUND
        // The range is half-open, so a bar of height h covers exactly h rows starting at top.
        val top = CENTRE_Y - heights[bar] / 2
        return if (y in top until (top + heights[bar])) BAR else BACKGROUND
    }

    /** 画一帧 I420 位图；色度按 2×2 块平均。 */
    fun i420(heights: IntArray): Frame {
        val y = ByteArray(WIDTH * HEIGHT)
        val u = ByteArray(WIDTH * HEIGHT / 4)
        val v = ByteArray(WIDTH * HEIGHT / 4)
        for (j in 0 until HEIGHT) for (i in 0 until WIDTH) y[j * WIDTH + i] = luma(pixel(heights, i, j)).toByte()
        // Each chroma sample covers the 2×2 pixel block at (2i, 2j). Blocks at bar edges therefore
        // get averaged colours.
        for (j in 0 until HEIGHT / 2) for (i in 0 until WIDTH / 2) {
            var su = 0
            var sv = 0
            for (dj in 0..1) for (di in 0..1) {
                val px = pixel(heights, 2 * i + di, 2 * j + dj)
                su += chromaU(px)
                sv += chromaV(px)
            }
            // Adding 2 before dividing by 4 rounds the average to nearest instead of truncating.
            u[j * (WIDTH / 2) + i] = ((su + 2) / 4).toByte()
            v[j * (WIDTH / 2) + i] = ((sv + 2) / 4).toByte()
        }
        return Frame(y, u, v)
    }

    /**
     * Planes are laid out row-major: Y at width×height, and U and V each at quarter size with a
     * row stride of width/2.
     */
    class Frame(val y: ByteArray, val u: ByteArray, val v: ByteArray) {
        val width = WIDTH
        val height = HEIGHT
    }

    private fun r(rgb: Int) = (rgb shr 16) and 0xFF
    private fun g(rgb: Int) = (rgb shr 8) and 0xFF
    private fun b(rgb: Int) = rgb and 0xFF
    /**
     * For example, 0x8E8E93 gives r=g=142 and b=147. Then (9372+18318+3675+128) shr 8 = 123, and
     * adding 16 gives 139.
     */
    internal fun luma(rgb: Int): Int = ((66 * r(rgb) + 129 * g(rgb) + 25 * b(rgb) + 128) shr 8) + 16
    internal fun chromaU(rgb: Int): Int = ((-38 * r(rgb) - 74 * g(rgb) + 112 * b(rgb) + 128) shr 8) + 128
    internal fun chromaV(rgb: Int): Int = ((112 * r(rgb) - 94 * g(rgb) - 18 * b(rgb) + 128) shr 8) + 128
}
