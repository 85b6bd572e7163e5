/*
 * Immutable timeline value: ticks, nullable aMs and bMs, a window, and defaulted draft, origin and
 * frame.
 */
package video.pose.app.ui.album

import video.pose.app.album.ClipFrame

data class TimelineMarks(
    val ticks: List<TimelineTick>,
    val aMs: Long?,
    val bMs: Long?,
    val filmstrip: Boolean,
    val window: LongRange,
    val draft: LongRange? = null,
    val origin: Long = 0L,
    val frame: ClipFrame? = null,
)
