package video.pose.app.ui.album.player

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Lays out the lock chip's glyph and, when it fits beside it, its caption, both centred vertically.
 * Children measure unconstrained; a caption that doesn't fit is dropped rather than widening the chip.
 */
internal object LockChipFaceMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // The glyph must be the first child. Empty Constraints let both children take their
        // natural size.
        val glyph = measurables[0].measure(Constraints())
        val caption = measurables.getOrNull(1)?.measure(Constraints())
        val gap = 8.dp.roundToPx()
        // The fit test counts the gap. A caption that fails it is neither sized in nor placed.
        val shown = caption?.takeIf { glyph.width + gap + it.width <= constraints.maxWidth }
        // If the glyph alone is wider than maxWidth, the chip is clamped to maxWidth.
        val width = (glyph.width + (shown?.width?.plus(gap) ?: 0)).coerceIn(constraints.minWidth, constraints.maxWidth)
        val height = maxOf(glyph.height, shown?.height ?: 0).coerceIn(constraints.minHeight, constraints.maxHeight)
        return layout(width, height) {
            // Integer division puts any odd leftover pixel below the child.
            glyph.placeRelative(0, (height - glyph.height) / 2)
            shown?.let { it.placeRelative(glyph.width + gap, (height - it.height) / 2) }
        }
    }
}
