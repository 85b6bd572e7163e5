package video.pose.app.ui.library

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Lays out the chip's before / name / after texts in one row. The surrounding texts are
 * measured first, each leaving at least 48dp, and the presenter name gets what remains.
 */
internal object WatchNavChipMeasurePolicy : MeasurePolicy {
    /**
     * Children arrive in content order: 0 is before, 1 is the name, 2 is after. The floor is held
     * back while sizing both surrounding texts, so the total width never exceeds w.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val w = constraints.maxWidth
        // Room kept free for the name while measuring the surrounding texts.
        val floor = 48.dp.roundToPx().coerceAtMost(w)
        val before = measurables[0].measure(Constraints(maxWidth = (w - floor).coerceAtLeast(0)))
        val after = measurables[2].measure(
            Constraints(maxWidth = (w - before.width - floor).coerceAtLeast(0)),
        )
        // With w=300px and floor=96px, before may take up to 204px, say 120. After may then take
        // up to 84px, say 40. The name gets up to 140px.
        val name = measurables[1].measure(
            Constraints(maxWidth = (w - before.width - after.width).coerceAtLeast(0)),
        )
        val h = maxOf(before.height, name.height, after.height)
        return layout(before.width + name.width + after.width, h) {
            before.placeRelative(0, (h - before.height) / 2)
            name.placeRelative(before.width, (h - name.height) / 2)
            after.placeRelative(before.width + name.width, (h - after.height) / 2)
        }
    }
}
