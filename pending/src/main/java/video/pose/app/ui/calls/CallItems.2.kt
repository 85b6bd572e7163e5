package video.pose.app.ui.calls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallTimelineEntry
import video.pose.app.calls.RecordingResult
import video.pose.app.ui.t

private val LocalCallEntryActions = compositionLocalOf<CallEntryActions?> { null }

// Only calls that have ended and are no longer live can be deleted.
fun CallTimelineEntry.deletableCallIds(): List<String> = when (this) {
    is CallTimelineEntry.Card -> {
        if (live == null && ended != null) listOf(callId) else emptyList()
    }
    is CallTimelineEntry.Fold -> {
        // Keeps only the calls in the fold that are ended and not live, so the result may be
        // empty.
        calls.filter { call -> call.live == null && call.ended != null }.map(CallTimelineEntry.Card::callId)
    }
}

@Composable
fun CallDeleteMenu(callId: String, content: @Composable (() -> Unit) -> Unit) {
    CallDeleteMenu(listOf(callId), content)
}

@Composable
fun CallDeleteMenu(callIds: List<String>, content: @Composable (() -> Unit) -> Unit) {
    val actions = LocalCallEntryActions.current
    // Keyed on the id list, so a new list starts with the menu closed instead of carrying the old
    // open state over.
    var expanded by remember(callIds) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        fun openMenu() {
            // Opens only when actions are provided and there is at least one id. A fold with no
            // ended calls gives an empty list, so its menu never opens.
            if (actions != null && callIds.isNotEmpty()) expanded = true
        }
        content({ openMenu() })
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Quoting is offered only for a single call, which is why the first id is the one
            // quoted.
            actions?.quote?.takeIf { callIds.size == 1 }?.let { quote ->
                DropdownMenuItem(text = { Text(t("Quote into prompt", "引用入 Prompt")) }, onClick = {
                    expanded = false
                    quote(callIds.first())
                })
            }
            actions?.select?.let { select ->
                DropdownMenuItem(text = { Text(t("Select calls", "选择通话")) }, onClick = {
                    expanded = false
                    select(callIds)
                })
            }
            // Delete is always listed. With null actions it would do nothing, but openMenu never
            // opens the menu without actions.
            DropdownMenuItem(text = { Text(t("Delete", "删除")) }, onClick = {
                expanded = false
                actions?.delete?.invoke(callIds)
            })
        }
    }
}

/**
 * DONE gives null, meaning no notice is shown.
 */
fun callRecordingNotice(result: RecordingResult): String? = when (result) {
    RecordingResult.DONE -> null
    RecordingResult.LIVE -> t("Call is still live", "通话还在进行")
    RecordingResult.OFFLINE -> t("Can't reach the server. Check your connection and try again.", "无法连接服务器，请检查网络后重试。")
    RecordingResult.FAILED -> t("Couldn't finish. Try again.", "未能完成，请重试。")
}

@Composable
fun CadenceSparkline(samples: List<PerformanceSample>, modifier: Modifier = Modifier) {
    val line = PoseTheme.colors.primary
    Canvas(modifier.background(PoseTheme.colors.surfaceContainerHighest, RoundedCornerShape(6.dp)).padding(3.dp)) {
        // With fewer than two samples there is no line to draw, so a dot sits at the left edge,
        // halfway down.
        if (samples.size < 2) {
            drawCircle(line.copy(alpha = 0.7f), radius = 1.8.dp.toPx(), center = Offset(2.dp.toPx(), size.height / 2f))
            return@Canvas
        }
        // Inverted and clamped so 1 sits at the top and 0 at the bottom. On a height of 40, a
        // value of 0.25 gives y = 30.
        fun y(value: Float) = (1f - value.coerceIn(0f, 1f)) * size.height
        fun strokePath(transform: (PerformanceSample) -> Float, color: Color, width: Float) {
            val path = Path()
            // Samples are spread evenly across the width. With 5 samples on a width of 100, x is
            // 0, 25, 50, 75 and 100.
            samples.forEachIndexed { index, sample ->
                val x = index.toFloat() / (samples.lastIndex.coerceAtLeast(1)) * size.width
                val py = y(transform(sample).toFloat())
                if (index == 0) path.moveTo(x, py) else path.lineTo(x, py)
            }
            drawPath(path, color, style = Stroke(width, pathEffect = PathEffect.cornerPathEffect(2.dp.toPx())))
        }
        // Timing is drawn first, fainter and thinner, so the stability line stays on top.
        strokePath({ it.cadence.timing01 }, line.copy(alpha = 0.48f), 1.2.dp.toPx())
        strokePath({ it.cadence.stability01 }, line, 1.8.dp.toPx())
    }
}

@Composable
fun PerformanceTrendRail(trend: PerformanceTrend, modifier: Modifier = Modifier) {
    val line = PoseTheme.colors.primary
    val track = PoseTheme.colors.outline.copy(alpha = 0.22f)
    Column(modifier) {
        Canvas(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(99.dp))) {
            drawRoundRect(track)
            listOf(
                PerformanceScoreBand.REST to Color(0xFF1F8A59),
                PerformanceScoreBand.ACTIVE to line,
                PerformanceScoreBand.HOT to PoseTheme.colors.warning,
            ).forEach { (band, color) ->
                val range = performanceBandRange(band)
                // Band ranges are fractions of 0..1 scaled to the width. ACTIVE is drawn more
                // opaque than the other bands.
                drawRect(color.copy(alpha = if (band == PerformanceScoreBand.ACTIVE) 0.42f else 0.22f), topLeft = Offset(range.start * size.width, 0f), size = Size((range.endInclusive - range.start) * size.width, size.height))
            }
            // The marker is two rectangles rotated 45° about the score point. The larger one, in
            // the top-bar colour, overhangs the height by 0.8dp on each side to outline the inner
            // line.
            trend.currentSample?.let { sample ->
                rotate(45f, pivot = Offset(sample.score01 * size.width, size.height / 2f)) {
                    drawRect(PoseTheme.colors.topBar, topLeft = Offset(sample.score01 * size.width - 2.2.dp.toPx(), -0.8.dp.toPx()), size = Size(4.4.dp.toPx(), size.height + 1.6.dp.toPx()))
                    drawRect(line, topLeft = Offset(sample.score01 * size.width - 1.3.dp.toPx(), 0.7.dp.toPx()), size = Size(2.6.dp.toPx(), size.height - 1.4.dp.toPx()))
                }
            }
        }
        Text(
            t(trend.band.labelEn, trend.band.labelZh),
            Modifier.padding(top = 3.dp).fillMaxWidth(),
            style = com.emoji.pose.ui.theme.PoseTypography.texts.caption,
            color = if (trend.band == PerformanceScoreBand.HOT) PoseTheme.colors.warning else PoseTheme.colors.onSurfaceVariant,
            fontFamily = PoseFontFamily.MonoData,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
