package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** 進行バーの中身。前後の時刻、シーク用のキャンバス、マーク移動ボタンを幅に合わせて並べる。 */
@Composable
private fun BoxWithConstraintsScope.viewingProgressBarContent(
  shown: Long,
  bar: ViewingBar,
  span: LongRange,
  label: TextStyle,
  enabled: Boolean,
  playingNow: State<Boolean>,
  scrubStart: State<() -> Unit>,
  seek: State<(Long) -> Unit>,
  scrubEnd: State<(Boolean) -> Unit>,
  trackColor: Color,
  headFill: Color,
  ticks: List<Long>,
  tickOwn: Color,
  tickOther: Color,
  headColor: Color,
  dragged: MutableState<Boolean>,
  headShadow: Color
) {
  val measurer = rememberTextMeasurer()
  val density = LocalDensity.current
  fun widthOf(s: String, style: TextStyle): Dp = with(density) {
    measurer.measure(s, style, maxLines = 1).size.width.toDp()
  }
  preciseMediaTime(shown - bar.origin)
  val tail = preciseMediaTime(span.endInclusive - bar.origin)
  val full = label
  val small = MaterialTheme.typography.labelSmall
  // 幅は両方とも全体の長さの表記で測る
  val t1 = widthOf(tail, full)
  val t2 = widthOf(tail, full)
  val t1s = widthOf(tail, small)
  val t2s = widthOf(tail, small)
  val fit = progressFit(maxWidth, bar.markNav != null, t1, t2, t1s, t2s)
  Row(
    Modifier
      .fillMaxSize()
      .clip(CircleShape)
      .background(Pose.videoChip)
      .border(1.5.dp, Pose.videoChipEdge, CircleShape)
      .padding(horizontal = fit.pad),
    horizontalArrangement = Arrangement.spacedBy(fit.gap),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Mark buttons appear at both ends only when markNav exists. progressFit is told about them so
    // it can reserve their space.
    bar.markNav?.let { nav ->
      MarkStepButton(nav, -1, Modifier.size(MarkNavWidth), Pose.onVideo)
    }
    // fit.times counts how many labels fit. One shows the current time, and two also show the end
    // time.
    if (fit.times >= 1) Text(
      text = preciseMediaTime(shown - bar.origin),
      color = Pose.onVideo,
      maxLines = 1,
      style = if (fit.small) small else full
    )
    Canvas(
      Modifier
        .weight(1f)
        .fillMaxHeight()
        .semantics {
          contentDescription = t("Progress", "进度")
          // The range uses raw span times, while the visible labels subtract bar.origin.
          progressBarRangeInfo = ProgressBarRangeInfo(
            shown.toFloat(), span.first.toFloat()..span.last.toFloat()
          )
          stateDescription = preciseMediaTime(shown - bar.origin)
          if (!enabled) disabled()
          setProgress { target ->
            if (!enabled) {
              // Returning false tells accessibility services that the action was not performed.
              false
            } else {
              // The playing state is read before scrubStart runs, so scrubEnd can restore it
              // afterwards.
              val was = playingNow.value
              scrubStart.value()
              // The accessibility target is a Float, so it is truncated to Long and clamped into
              // the span.
              seek.value(target.toLong().coerceIn(span))
              scrubEnd.value(was)
              true
            }
          }
        }
        .pointerInput(enabled, span) {
          // Keyed on enabled and span, so the gesture handler restarts with fresh values. While
          // disabled, it ignores touches entirely.
          if (!enabled) return@pointerInput
          // 横位置を範囲内の時刻に直す
          fun timeAt(x: Float): Long {
            // coerceAtLeast(1) avoids dividing by zero before layout gives a width. The fraction
            // is clamped, so dragging past either edge pins to the span ends. With width 200, x =
            // 50 and span 1000..5000, frac is 0.25 and the time is 2000.
            val frac = (x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f)
            return (span.first + (frac * (span.last - span.first)).toLong()).coerceIn(span)
          }
          // Captured once at drag start, so both end and cancel restore the same playing state.
          var was = false
          detectDragGestures(
            onDragStart = { offset ->
              was = playingNow.value
              dragged.value = true
              scrubStart.value()
              seek.value(timeAt(offset.x))
            },
            onDragEnd = {
              dragged.value = false
              scrubEnd.value(was)
            },
            onDragCancel = {
              dragged.value = false
              scrubEnd.value(was)
            },
            onDrag = { change, _ ->
              change.consume()
              seek.value(timeAt(change.position.x))
            }
          )
        },
      onDraw = {
        drawProgressBar(
          span, shown, trackColor, headFill, ticks, tickOwn, tickOther, headShadow, headColor,
          dragged
        )
      }
    )
    if (fit.times >= 2) Text(
      text = preciseMediaTime(span.endInclusive - bar.origin),
      color = Pose.onVideo,
      maxLines = 1,
      style = if (fit.small) small else full
    )
    bar.markNav?.let { nav ->
      MarkStepButton(nav, 1, Modifier.size(MarkNavWidth), Pose.onVideo)
    }
  }
}
