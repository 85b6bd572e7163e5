/*
 * Draws two small call-performance charts on a Compose Canvas. CadenceSparkline plots each
 * sample's timing and stability values as two lines across its width. PerformanceTrendRail paints
 * the score bands on a thin rounded track, marks the current score with a rotated bar, and labels
 * the trend's band beneath it. Both treat values as fractions from 0 to 1 of the canvas size.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

@Composable
fun CadenceSparkline(samples: List<PerformanceSample>, modifier: Modifier = Modifier) {
    val line = Pose.colors.primary
    Canvas(modifier.background(Pose.sunken, RoundedCornerShape(6.dp)).padding(3.dp)) {
        // With fewer than two samples no line can be drawn, so a single dot near the left edge at
        // mid-height stands in.
        if (samples.size < 2) {
            drawCircle(line.copy(alpha = 0.7f), radius = 1.8.dp.toPx(), center = Offset(2.dp.toPx(), size.height / 2f))
            return@Canvas
        }
        // Inverts the clamped value so 1 sits at the top: y(0.25) on a 40px canvas gives 30px.
        fun y(value: Float) = (1f - value.coerceIn(0f, 1f)) * size.height
        fun strokePath(transform: (PerformanceSample) -> Float, color: Color, width: Float) {
            val path = Path()
            // Spreads samples evenly: with three samples x is 0, half the width and the full
            // width. lastIndex is at least 1 here.
            samples.forEachIndexed { index, sample ->
                val x = index.toFloat() / (samples.lastIndex.coerceAtLeast(1)) * size.width
                val py = y(transform(sample).toFloat())
                if (index == 0) path.moveTo(x, py) else path.lineTo(x, py)
            }
            drawPath(path, color, style = Stroke(width, pathEffect = PathEffect.cornerPathEffect(2.dp.toPx())))
        }
        // Timing is drawn first, thinner and fainter, so the stability line lies on top where they
        // cross.
        strokePath({ it.cadence.timing01 }, line.copy(alpha = 0.48f), 1.2.dp.toPx())
        strokePath({ it.cadence.stability01 }, line, 1.8.dp.toPx())
    }
}

@Composable
fun PerformanceTrendRail(trend: PerformanceTrend, modifier: Modifier = Modifier) {
    val line = Pose.colors.primary
    val track = Pose.colors.outline.copy(alpha = 0.22f)
    Column(modifier) {
        Canvas(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(99.dp))) {
            drawRoundRect(track)
            listOf(
                PerformanceScoreBand.REST to Color(0xFF1F8A59),
                PerformanceScoreBand.ACTIVE to line,
                PerformanceScoreBand.HOT to Pose.colors.warning,
            ).forEach { (band, color) ->
                val range = performanceBandRange(band)
                // Each band covers its range as a fraction of the width, with ACTIVE more opaque
                // than the others. A range of 0.3 to 0.7 on 200px starts at x=60 and is 80px wide.
                drawRect(color.copy(alpha = if (band == PerformanceScoreBand.ACTIVE) 0.42f else 0.22f), topLeft = Offset(range.start * size.width, 0f), size = Size((range.endInclusive - range.start) * size.width, size.height))
            }
            // No marker is drawn without a current sample. A wider surface-colored bar under a
            // narrower line-colored one, both turned 45 degrees about the score point, reads as an
            // outlined tick. The canvas clip trims the overhang.
            trend.currentSample?.let { sample ->
                rotate(45f, pivot = Offset(sample.score01 * size.width, size.height / 2f)) {
                    drawRect(Pose.surface, topLeft = Offset(sample.score01 * size.width - 2.2.dp.toPx(), -0.8.dp.toPx()), size = Size(4.4.dp.toPx(), size.height + 1.6.dp.toPx()))
                    drawRect(line, topLeft = Offset(sample.score01 * size.width - 1.3.dp.toPx(), 0.7.dp.toPx()), size = Size(2.6.dp.toPx(), size.height - 1.4.dp.toPx()))
                }
            }
        }
        // The label turns to the warning color only in the HOT band.
        Text(
            t(trend.band.labelEn, trend.band.labelZh),
            Modifier.padding(top = 3.dp).fillMaxWidth(),
            style = MaterialTheme.typography.labelSmall,
            color = if (trend.band == PerformanceScoreBand.HOT) Pose.colors.warning else Pose.textSecondary,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
