package video.pose.app.ui.summary

import java.time.LocalDate

import video.pose.app.summary.SummaryDay

/** One line of the summaries list: a month heading, or a day. */
sealed interface SummaryDayRow {
    data class Month(val year: Int, val month: Int) : SummaryDayRow
    data class Day(val day: SummaryDay, val made: Boolean, val text: String) : SummaryDayRow {
        /**
         * Read from day on every access, so it always matches the day's own date.
         */
        val date: LocalDate
            get() = day.date
    }
}
