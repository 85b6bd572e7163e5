/*
 * Computes the presenting layout from a screen size in pixels and a density: it picks a thumbnail
 * size in dp from the width class and participant count, converts it to pixels and clamps it to
 * the screen, then scales it up so one tile meets a minimum size. Finally it places the thumbnail
 * margin-inset in the requested corner.
 */
package video.pose.app.ui.calls

import kotlin.math.roundToInt

/**
 * Layout while presenting: the main stage spans the full height and a scaled thumbnail is placed,
 * margin-inset, in the chosen [corner].
 */
data class PresentGeometry(
    val width: Int, val height: Int,
    val mainY: Int, val mainH: Int,
    val x: Int, val y: Int, val thumbW: Int, val thumbH: Int,
    val corner: Corner = Corner.BOTTOM_END, val fits: Boolean = true,
) {
    companion object {
        fun of(
            w: Int,
            h: Int,
            density: Float,
            corner: Corner,
            count: Int,
            cameras: Boolean,
            controlWidth: Int = 0,
        ): PresentGeometry {
            // Width class in dp: 600dp or wider is a tablet, under 390dp is a compact phone, and
            // anything else is a standard phone.
            val tablet = w / density >= 600
            val compactPhone = w / density < 390
            val margin = ((if (tablet) 12 else 8) * density).roundToInt()
            val quad = count >= 3
            val thumbW0dp = if (quad) (if (tablet) 158 else if (compactPhone) 104 else 116)
                else (if (tablet) 96 else if (compactPhone) 64 else 72)
            val thumbW =
                (thumbW0dp * density).roundToInt().coerceIn(1, (w - margin * 2).coerceAtLeast(1))
            // Below three participants, the height stacks one or two tiles plus a gap for exactly
            // two, so a standard phone with count 2 gets 96*2+4=196dp.
            val thumbH0dp = if (quad) {
                if (tablet) 208 else if (compactPhone) 138 else 154
            } else {
                (if (tablet) 128 else if (compactPhone) 85 else 96) * count.coerceIn(1, 2) +
                    (if (count == 2) (if (tablet) 6 else 4) else 0)
            }
            val thumbH =
                (thumbH0dp * density).roundToInt().coerceIn(1, (h - margin * 2).coerceAtLeast(1))
            // Grow the thumbnail so a single tile is at least 120dp or 30% of the shorter side.
            val tile = thumbH / (if (quad) 1 else count.coerceIn(1, 2))
            val minSide = minOf(w, h)
            // At density 2, w=800 and h=1600, count 1 gives tile=192 and target max(240, 240)=240,
            // so scale=1.25 and the size becomes 180x240.
            val scale = maxOf(1f, maxOf(120f * density, minSide * 0.3f) / tile)
            val scaledW = (thumbW * scale).roundToInt().coerceIn(1, (w - margin * 2).coerceAtLeast(1))
            // The scaled height is capped at 60% of the screen height instead of the margin-inset
            // height.
            val scaledH = (thumbH * scale).roundToInt().coerceIn(1, (h * 0.6f).roundToInt().coerceAtLeast(1))
            val top = corner == Corner.TOP_START || corner == Corner.TOP_END
            val left = corner == Corner.TOP_START || corner == Corner.BOTTOM_START
            // Start or top corners sit at the margin; other corners are placed at the far edge
            // minus the size and margin, floored at 0.
            return PresentGeometry(
                w, h, 0, h,
                if (left) margin else (w - scaledW - margin).coerceAtLeast(0),
                if (top) margin else (h - scaledH - margin).coerceAtLeast(0),
                scaledW, scaledH, corner,
            )
        }
    }
}
