package video.pose.app.ui.album

import androidx.compose.ui.semantics.SemanticsPropertyKey
import kotlin.math.roundToLong

/** Semantics key that exposes the timeline marks. */
val TimelineMarksKey =
  SemanticsPropertyKey<TimelineMarks>("TimelineMarks", mergePolicy = { _, new -> new })

/** Maps a time within the window to a fraction in 0..1. */
fun windowFraction(window: LongRange, ms: Long): Float {
  // A one-point window would divide by zero; a span of at least 1 keeps the division defined.
  val span = (window.last - window.first).coerceAtLeast(1L)
  return ((ms - window.first).toFloat() / span).coerceIn(0f, 1f)
}

/** Inverse of [windowFraction]: maps a fraction in 0..1 back to a time within the window. */
fun windowMs(window: LongRange, fraction: Float): Long {
  val span = (window.last - window.first).coerceAtLeast(1L)
  // For window 1000..3000 and fraction 0.25, the result is 1000 + 500 = 1500.
  val ms = window.first + (span * fraction.coerceIn(0f, 1f)).roundToLong()
  return ms.coerceIn(window.first, window.last)
}

/** Returns the nearest tick within a screen-pixel tolerance. */
fun tickAt(
  ticks: List<TimelineTick>,
  x: Float,
  xOf: (Long) -> Float,
  slopPx: Float,
): TimelineTick? {
  // Returns null when no tick is within the slop. On a tie, the earlier tick in the list wins.
  return ticks
    .filter { tick -> kotlin.math.abs(xOf(tick.ms) - x) <= slopPx }
    .minByOrNull { tick -> kotlin.math.abs(xOf(tick.ms) - x) }
}

/** Returns the nearest tick within a time tolerance. */
fun nearTick(
  ticks: List<TimelineTick>,
  ms: Long,
  withinMs: Long = 500L,
): TimelineTick? {
  return ticks
    .filter { tick -> kotlin.math.abs(tick.ms - ms) <= withinMs }
    .minByOrNull { tick -> kotlin.math.abs(tick.ms - ms) }
}
