package video.pose.app.ui.calls

import androidx.compose.ui.geometry.Rect
import kotlin.ranges.coerceAtLeast

/**
 * Fit a source region into a preview viewport, centered, keeping its aspect ratio.
 * Source sides shorter than 1 count as 1 so degenerate sources do not divide by zero.
 */
internal data class PresentPreview(val x: Float, val y: Float, val scale: Float) {
    companion object {
        fun fit(
            source: Rect,
            x: Int,
            y: Int,
            width: Int,
            height: Int,
        ): PresentPreview {
            // The smaller ratio makes both sides fit. A 200x100 source in a 100x100 viewport gives
            // min(0.5, 1) = 0.5.
            val scale = minOf(
                width / (source.right - source.left).coerceAtLeast(1f),
                height / (source.bottom - source.top).coerceAtLeast(1f),
            )
            // Centers the scaled source and shifts it back by its scaled origin. In the example
            // above, y gains (100 - 50) / 2 = 25.
            return PresentPreview(
                x + (width - scale * (source.right - source.left)) / 2f - scale * source.left,
                y + (height - scale * (source.bottom - source.top)) / 2f - scale * source.top,
                scale,
            )
        }
    }
}
