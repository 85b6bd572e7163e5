package video.pose.app.summary

import java.time.LocalDate
import java.time.ZoneId

/**
 * The day the summary screen shows: an absolute `[startMs, endMs)` window in
 * the viewer's home zone plus the date it represents.
 *
 * [stored] is true when the day comes from a stored summary
 * (a [DaySummaryListItem]).
 */
data class SummaryDay(
    val startMs: Long,
    val endMs: Long,
    val date: LocalDate,
    val zone: ZoneId,
    val stored: Boolean,
    /** The current, still-accumulating day. */
    val provisional: Boolean = false,
) {
    companion object {
        /** A provisional stub starting at [startMs] with a placeholder date. */
        fun startingAt(startMs: Long, home: ZoneId): SummaryDay =
            SummaryDay(startMs = startMs, endMs = startMs + 1, date = LocalDate.MIN, zone = home, stored = true, provisional = true)

        /** An un-stored day whose window is the home-zone day of [date]. */
        fun new_(date: LocalDate, home: ZoneId): SummaryDay {
            val w = dayWindow(date, home)
            return SummaryDay(startMs = w.startMs, endMs = w.endMs, date = date, zone = home, stored = false)
        }

        /** A stored day taken straight from a summary list item. */
        fun of(item: DaySummaryListItem): SummaryDay =
            SummaryDay(item.dayStartMs, item.dayEndMs, item.day, item.tz, stored = true)
    }
}
