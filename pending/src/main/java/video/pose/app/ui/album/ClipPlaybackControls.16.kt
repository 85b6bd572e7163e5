package video.pose.app.ui.album

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.LongRange

/** Draws the viewing progress bar: the full track, the part filled up to the head, the mark
 *  ticks, and the head with its shadow. Track and head grow while [dragged] is set. */
private fun DrawScope.drawViewingProgressBar(
    span: LongRange,
    shown: Long,
    trackColor: Color,
    headFill: Color,
    ticks: List<TimelineTick>,
    tickOwn: Color,
    tickOther: Color,
    headShadow: Color,
    headColor: Color,
    dragged: Long?,
) {
    val midY = size.height / 2f
    // While dragging, the track gets thicker, from 4 dp to 6 dp, and the head grows from 6 dp to 9
    // dp.
    val h = if (dragged != null) 6.dp.toPx() else 4.dp.toPx()
    // The head uses windowFraction of shown within span, the same mapping as the ticks.
    val headX = size.width * windowFraction(span, shown)
    drawLine(
        color = trackColor,
        start = Offset(0f, midY),
        end = Offset(size.width, midY),
        strokeWidth = h,
        cap = StrokeCap.Round,
    )
    // Drawn after the full track, so the filled part lies on top of it up to the head.
    drawLine(
        color = headFill,
        start = Offset(0f, midY),
        end = Offset(headX, midY),
        strokeWidth = h,
        cap = StrokeCap.Round,
    )
    // Mark ticks use the same window mapping as the playhead.
    ticks.forEach { tick ->
        val color = if (tick.own) tickOwn else tickOther
        // Moving back by 1 dp centres the 2 dp wide tick on its time position.
        val x = size.width * windowFraction(span, tick.ms) - 1.dp.toPx()
        drawRoundRect(
            color = color,
            topLeft = Offset(x, midY - 5.dp.toPx()),
            size = Size(2.dp.toPx(), 10.dp.toPx()),
            cornerRadius = CornerRadius(1.dp.toPx()),
        )
    }
    val thumbSize = if (dragged != null) 9.dp.toPx() else 6.dp.toPx()
    // The shadow is 1 dp larger and drawn first, so only a 1 dp ring of it shows around the head.
    drawCircle(color = headShadow, radius = thumbSize + 1.dp.toPx(), center = Offset(headX, midY))
    drawCircle(color = headColor, radius = thumbSize, center = Offset(headX, midY))
}

// Smallest width the progress track may shrink to.
val ProgressTrackMin = 56.dp

// Width reserved at each end of the progress row when mark navigation is shown.
private val MarkNavWidth = 28.dp

/** Picks the roomiest progress row layout that still leaves [ProgressTrackMin] for the track:
 *  full padding with both full labels, then compact padding with both compact labels, then
 *  with one compact label, and finally none. */
fun progressFit(
    available: Dp,
    nav: Boolean,
    label: Dp,
    secondLabel: Dp,
    compactLabel: Dp,
    compactSecondLabel: Dp,
): ProgressFit {
    // With nav, both ends reserve MarkNavWidth, 56 dp in total.
    val ends = if (nav) MarkNavWidth.value * 2f else 0f
    // The two nav slots are row children too, so each also costs one gap.
    val endChildren = if (nav) 2 else 0

    // Space needed for a layout: both paddings, the nav ends, one gap per end child and label, the
    // label widths, and the minimum track. With nav, full labels: 0 + 56 + 4*8 + labels + 56 = 144
    // + labels dp; without nav: 32 + 0 + 2*12 + labels + 56 = 112 + labels dp.
    fun need(times: Int, pad: Float, gap: Float, labels: Float) =
        2 * pad + ends + (endChildren + times) * gap + labels + ProgressTrackMin.value

    // With nav, the full layout drops its outer padding and uses a gap of 8 instead of 12.
    if (available.value >= need(2, if (nav) 0f else 16f, if (nav) 8f else 12f, label.value + secondLabel.value))
        return ProgressFit(2, false, if (nav) 0.dp else 16.dp, if (nav) 8.dp else 12.dp)
    if (available.value >= need(2, 8f, 6f, compactLabel.value + compactSecondLabel.value))
        return ProgressFit(2, true, 8.dp, 6.dp)
    if (available.value >= need(1, 8f, 6f, compactLabel.value)) return ProgressFit(1, true, 8.dp, 6.dp)
    // Returned whatever the width, so here the track can end up narrower than ProgressTrackMin.
    return ProgressFit(0, true, 8.dp, 6.dp)
}

/** Viewing controls laid out over the whole available area, inset by 8.dp. */
@Composable
fun MaximizedViewingControls(
    visible: Boolean,
    playing: Boolean,
    enabled: Boolean,
    camera: String,
    speed: Float,
    looping: Boolean,
    scale: Float,
    onBack: () -> Unit,
    onExit: () -> Unit,
    onPlay: () -> Unit,
    onZoomOut: () -> Unit,
    onReset: () -> Unit,
    onZoomIn: () -> Unit,
    canMark: Boolean = false,
    onMark: (() -> Unit)? = null,
    speaker: (@Composable () -> Unit)? = null,
    onStepBack: (() -> Unit)? = null,
    onStepForward: (() -> Unit)? = null,
    onScan: ((Long) -> Unit)? = null,
    bar: ViewingBar? = null,
    canZoom: Boolean = true,
    extra: (@Composable () -> Unit)? = null,
    compact: Boolean = false,
    voiceover: Any? = null,
) {
    BoxWithConstraints(Modifier.fillMaxSize().padding(8.dp)) {
        // Every control fades in and out together. Nothing stays on screen while visible is false.
        AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onExit) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                    // The weight takes the remaining width, so the speaker stays at the far end.
                    // The name is kept to one line.
                    Text(camera, modifier = Modifier.weight(1f), maxLines = 1)
                    speaker?.invoke()
                }
                extra?.invoke()
                // Compact mode uses a 6 dp gap instead of 12 dp.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(
                        if (compact) 6.dp else 12.dp,
                        Alignment.CenterHorizontally,
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The step buttons appear only when their callbacks are given.
                    onStepBack?.let {
                        IconButton(onClick = it, enabled = enabled) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                        }
                    }
                    IconButton(onClick = onPlay, enabled = enabled) {
                        Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = null)
                    }
                    onStepForward?.let {
                        IconButton(onClick = it, enabled = enabled) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                        }
                    }
                    // Shown only when marking is allowed and a handler is given.
                    if (canMark && onMark != null) {
                        IconButton(onClick = onMark, enabled = enabled) {
                            Icon(Icons.Filled.Flag, contentDescription = null)
                        }
                    }
                    // The three zoom buttons are shown or hidden together.
                    if (canZoom) {
                        IconButton(onClick = onZoomOut, enabled = enabled) {
                            Icon(Icons.Filled.ZoomOut, contentDescription = null)
                        }
                        IconButton(onClick = onReset, enabled = enabled) {
                            Icon(Icons.Filled.Refresh, contentDescription = null)
                        }
                        IconButton(onClick = onZoomIn, enabled = enabled) {
                            Icon(Icons.Filled.ZoomIn, contentDescription = null)
                        }
                    }
                }
            }
        }
    }
}
