package video.pose.app.ui.album

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.album.ClipFrame
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

// Box content of the review timeline: the strip, the A and B end marks,
// the scrub bubble and the trim handles.
@Composable
private fun BoxWithConstraintsScope.ReviewTimelineBox(
    side: Dp,
    editing: TrimEditing?,
    thin: Boolean,
    barHeight: Dp,
    span: LongRange,
    shown: Long,
    reveal: State<Float>,
    picture: ImageBitmap?,
    cells: Int,
    frame: ClipFrame?,
    bounded: Boolean,
    applied: LongRange?,
    shownBands: List<AlbumBand>,
    offered: LongRange?,
    shownTicks: List<TimelineTick>,
    shownA: Long?,
    shownB: Long?,
    enabled: Boolean,
    dragged: MutableState<Long?>,
    finger: MutableState<Float?>,
    origin: Long,
    draftNow: State<(LongRange, TrimHandle) -> Unit>,
    seek: State<(Long) -> Unit>,
) {
    // Drawable track width: the side margin is removed at both ends, so a time maps to x = side +
    // track * fraction.
    val track = maxWidth - side * 2
    val draft: LongRange? = editing?.range
    val colors = Pose.colors
    Canvas(
        Modifier
            .align(Alignment.Center)
            .fillMaxWidth()
            .height(if (thin) barHeight else StripHeight)
    ) {
        // reveal is read inside the draw lambda, so a change to it redraws the strip without
        // recomposing this box.
        drawReviewStrip(
            side, shown, applied, draft, shownBands, offered, colors, shownTicks, shownA, shownB, enabled,
            span, picture, cells, frame, editing, bounded, reveal.value,
        )
    }
    listOf("A" to shownA, "B" to shownB).forEach { (letter, end) ->
        if (end != null) {
            // The letter sits 3dp right of its end and 20dp down. Its semantics are cleared so a
            // bare "A" or "B" is not announced.
            Text(
                letter,
                Modifier
                    .align(Alignment.TopStart)
                    .clearAndSetSemantics { }
                    .offset(side + track * windowFraction(span, end) + 3.dp, 20.dp)
                    .background(colors.videoChip, RoundedCornerShape(3.dp))
                    .border(1.dp, colors.videoChipEdge, RoundedCornerShape(3.dp))
                    .padding(horizontal = 2.dp),
                color = colors.onVideo, fontSize = 13.sp, lineHeight = 15.sp,
            )
        }
    }
    // Bubble over the finger while scrubbing: the time under it and the nearest mark
    dragged.value?.let { scrub ->
        val tick = nearTick(shownTicks, scrub)
        Column(
            Modifier
                .align(Alignment.TopStart)
                .clearAndSetSemantics { }
                .layout { measurable, constraints ->
                    // Zero-size layout: the bubble is placed by hand and takes no room in the box
                    val bubble = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0, maxHeight = Int.MAX_VALUE))
                    layout(0, 0) { placeScrubBubble(bubble, constraints, barHeight, finger) }
                }
                .background(Pose.videoChip, RoundedCornerShape(8.dp))
                .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The time is shown relative to origin.
            Text(
                preciseMediaTime(scrub - origin),
                color = Pose.onVideo, maxLines = 1, style = MaterialTheme.typography.labelMedium,
            )
            if (tick != null) {
                // A mark with blank text still shows, under a generic label.
                Text(
                    t("⚑ {text}", "⚑ {text}", "text" to tick.text.ifBlank { t("Time mark", "时间标记") }),
                    Modifier.widthIn(max = 200.dp),
                    color = Pose.onVideo2, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
    if (editing != null) {
        // Invisible touch targets over both trim ends, adjustable by accessibility services
        for (handle in listOf(TrimHandle.START, TrimHandle.END)) {
            // START takes range.first and END takes range.last.
            val at = if (handle == TrimHandle.START) editing.range.first else editing.range.last
            // A 48dp wide target shifted left by 24dp sits centred on the trim end, and it is as
            // tall as the bar.
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .offset(x = side + track * windowFraction(span, at) - 24.dp)
                    .size(48.dp, barHeight)
                    .semantics {
                        contentDescription = handleName(handle)
                        // The progress range is in the same time units as the trim range, with the
                        // editing bounds as its minimum and maximum.
                        progressBarRangeInfo = ProgressBarRangeInfo(
                            at.toFloat(),
                            editing.bounds.first.toFloat()..editing.bounds.last.toFloat(),
                        )
                        stateDescription = tenthsClock(at)
                        // The proposed value passes through moveHandle with the editing bounds,
                        // and the draft and the seek both use the moved result, so playback lands
                        // on the end actually kept rather than on the raw request.
                        setProgress { proposed ->
                            val moved = moveHandle(editing.range, handle, proposed.toLong(), editing.bounds)
                            draftNow.value(moved, handle)
                            seek.value(if (handle == TrimHandle.START) moved.first else moved.last)
                            // Returning true reports the adjustment as handled to the
                            // accessibility service.
                            true
                        }
                    }
            )
        }
    }
}
