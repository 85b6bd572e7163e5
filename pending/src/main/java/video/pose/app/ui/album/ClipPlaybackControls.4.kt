package video.pose.app.ui.album

import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import video.pose.app.album.ClipFrame
import video.pose.app.ui.t

private val TimelineMarksKey =
    SemanticsPropertyKey<TimelineMarks>("TimelineMarks")

/**
 * Callbacks come as State so the progress action reads their current values when it runs, not when
 * semantics were built.
 */
private fun Modifier.applyProgressSemantics(
    shown: Long,
    span: LongRange,
    shownTicks: List<TimelineTick>,
    shownA: Long?,
    shownB: Long?,
    picture: ImageBitmap?,
    editing: TrimEditing?,
    origin: Long,
    frame: ClipFrame?,
    enabled: Boolean,
    outsideNow: State<(() -> Boolean)?>,
    playingNow: State<Boolean>,
    scrubStart: State<() -> Unit>,
    seek: State<(Long) -> Unit>,
    scrubEnd: State<(Boolean) -> Unit>,
): Modifier = semantics {
    contentDescription = t("Progress", "进度")
    progressBarRangeInfo = ProgressBarRangeInfo(shown.toFloat(), span.first.toFloat()..span.last.toFloat())
    this[TimelineMarksKey] =
        TimelineMarks(shownTicks, shownA, shownB, picture != null, span, editing?.range, origin, frame)
    if (!enabled) disabled()
    // Accessibility progress action: seeks like a short scrub unless outsideNow claims the step.
    setProgress { progress ->
        if (!enabled) return@setProgress false
        // Reports the action as handled without seeking.
        if (outsideNow.value?.invoke() == true) return@setProgress true
        // Read before scrubStart so scrubEnd gets the playing state from before this seek.
        val was = playingNow.value
        scrubStart.value()
        // Truncates, then clamps: progress 12.9 on span 0..10 seeks to 10.
        seek.value(progress.toLong().coerceIn(span))
        scrubEnd.value(was)
        true
    }
}
