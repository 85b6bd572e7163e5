/*
 * Builds the summary day list and draws it in a lazy column. summaryDayRows flattens
 * SummaryTabState into one row list: an optional status row for today that has no summary yet,
 * then the summarized items, with month headers inserted between them. SummaryDayList renders each
 * row, sends day taps to controller.open and adds a load-more button while a next page exists.
 */
package video.pose.app.ui.summary

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import video.pose.app.summary.SummaryDay
import video.pose.app.summary.SummaryTabController
import video.pose.app.summary.SummaryTabState
import video.pose.app.ui.LocalDates
import video.pose.app.ui.t

/**
 * Day rows for the list. When today's info is shown and today has no summary in the list yet, a
 * status row for today leads ("Summarizing…" while today is being made). The summarized days
 * follow, with a month header before the first day of each month.
 */
internal fun summaryDayRows(state: SummaryTabState): List<SummaryDayRow> {
    val today = state.today
    val days = state.items.map { SummaryDayRow.Day(SummaryDay.of(it), made = true, text = it.title) }
    val todayInfo = state.todayInfo
    val todayDay = state.todayDay
    // The today row needs today, todayDay and a shown todayInfo, and no item may share todayDay's
    // startMs, so a summarized today never appears twice.
    val todaySection = if (today != null && todayDay != null && todayInfo?.shown == true &&
        days.none { it.day.startMs == todayDay.startMs }
    ) {
        val statusLine = when {
            // "Summarizing…" shows only while generation runs and the selected day is today;
            // otherwise notMadeLine supplies the text.
            state.generating && state.isToday(state.day) -> t("Summarizing…", "正在总结…")
            else -> notMadeLine(state)
        }
        listOf(SummaryDayRow.Day(todayDay, made = false, text = statusLine))
    } else {
        emptyList()
    }
    // Insert a month header before the first day of each month.
    return buildList<SummaryDayRow> {
        // Starting at null forces a header before the first row; comparing (year, month) pairs
        // lets a year change alone add one, so rows in months 3, 3, 2 give header, day, day,
        // header, day.
        var lastMonth: Pair<Int, Int>? = null
        // Today's row goes first, so it leads and gets its own header.
        for (row in todaySection + days) {
            val month = row.date.year to row.date.monthValue
            if (month != lastMonth) {
                lastMonth = month
                add(SummaryDayRow.Month(month.first, month.second))
            }
            add(row)
        }
    }
}

@Composable
internal fun SummaryDayList(state: SummaryTabState, controller: SummaryTabController, modifier: Modifier = Modifier) {
    val rows = summaryDayRows(state)
    LazyColumn(modifier) {
        items(rows) { row ->
            when (row) {
                is SummaryDayRow.Month -> Text(LocalDates.format(LocalDate.of(row.year, row.month, 1), "MMMM yyyy"))
                is SummaryDayRow.Day -> TextButton(onClick = { controller.open(row.day) }) {
                    Text(dayWithWeekday(row.date) + "  " + row.text)
                }
            }
        }
        // The button is disabled while loadingMore, which keeps a second load from starting before
        // the first one ends.
        if (state.next != null) {
            item {
                // Remembering the lambda per controller keeps one onClick instance across
                // recompositions.
                val loadMore = remember(controller) { { controller.loadMore() } }
                TextButton(
                    onClick = loadMore,
                    enabled = !state.loadingMore,
                    modifier = Modifier.padding(start = 8.dp, top = 8.dp),
                ) { Text(t("Load more", "加载更多")) }
            }
        }
    }
}

private fun dayWithWeekday(date: LocalDate): String = LocalDates.format(date, "d") + " " + LocalDates.format(date, "EEE")
