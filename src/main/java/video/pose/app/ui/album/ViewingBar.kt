package video.pose.app.ui.album

import kotlin.ranges.LongRange

/**
 * The page's seek bar: its position, window, ticks and seek and scrub callbacks,
 * with optional mark navigation.
 */
class ViewingBar(
    val positionMs: Long,
    val window: LongRange,
    val origin: Long,
    val playing: Boolean,
    val ticks: List<TimelineTick>,
    val onSeek: (Long) -> Unit,
    val onScrubStart: () -> Unit,
    val onScrubEnd: (Boolean) -> Unit,
    val markNav: MarkNav? = null,
)
