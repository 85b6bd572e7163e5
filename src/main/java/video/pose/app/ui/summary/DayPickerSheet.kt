/*
 * Shows a bottom-sheet month calendar for picking a day to view. calendarCells turns
 * SummaryTabState into a Monday-first list of cells, DayPickerSheet lays them out seven to a row,
 * and DayCell draws each one and fires the pick callback. The sheet keeps the shown month in
 * saveable state and reports every change to the controller through an effect. Picking a day, or
 * pressing the bottom button, calls controller.open first and onDismiss after it.
 */
package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import video.pose.app.summary.SummaryTabController
import video.pose.app.summary.SummaryTabState
import video.pose.app.summary.dayOf
import video.pose.app.summary.daySummaryDateShort
import video.pose.app.summary.daySummaryMonth
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Monday-first month grid, padded with leading nulls. A day is enabled when it has
 * something to view and is not after today; `made` marks days with a listed item or
 * a built summary.
 */
fun calendarCells(state: SummaryTabState, month: YearMonth): List<CalendarCell?> {
    // Falls back to the clock in the home zone when the state has no fixed today; every date after
    // this value ends up disabled.
    val today = state.today ?: LocalDate.now(state.homeZone)
    // Keys the month's entries by date, using the stored day or else deriving it from dayStartMs
    // in the home zone; when two entries map to one date, associate keeps the later one.
    val info = state.months[month].orEmpty().associate { (it.day ?: dayOf(it.dayStartMs, state.homeZone)) to it }
    // Set of days that have a listed item, so each cell's lookup is constant time.
    val hasItem = state.items.map { it.day }.toHashSet()
    // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so this is the count of blank
    // leading cells; a month starting on Wednesday gets 2 nulls.
    val firstDow = month.atDay(1).dayOfWeek.value - 1          // Mon = 0
    val cells = ArrayList<CalendarCell?>()
    repeat(firstDow) { cells.add(null) }
    for (d in 1..month.lengthOfMonth()) {
        val date = month.atDay(d)
        val made = date in hasItem || info[date]?.made == true
        // Today can also be viewable through todayInfo, even when the month list has no entry for
        // it.
        val viewable = made || info[date]?.shown == true || (date == today && state.todayInfo?.shown == true)
        // Enabled needs both viewable and not after today, while made is kept either way, so a
        // future made day still shows its dot but cannot be tapped.
        cells.add(CalendarCell(date, viewable && date <= today, made))
    }
    // The size is firstDow plus the month's length, not padded to whole weeks; the caller fills
    // the last row.
    return cells
}

/**
 * Month-grid day picker. Previous stops at the older of the last listed item's month
 * and eleven months back; Next stops at the current month. The shown month is passed
 * to the controller whenever it changes.
 */
@Composable
fun DayPickerSheet(
    state: SummaryTabState,
    controller: SummaryTabController,
    onDismiss: () -> Unit,
) {
    val today = state.today ?: LocalDate.now(state.homeZone)
    var month by rememberSaveable {
        // Opens on the selected day's month unless that day is provisional, else on today's month;
        // rememberSaveable keeps the user's navigation across recreation and ignores later state
        // changes.
        mutableStateOf(YearMonth.from(state.day?.takeIf { !it.provisional }?.date ?: today))
    }
    // Runs on first composition and again on every month change, so the controller also hears the
    // initial month.
    LaunchedEffect(month) { controller.month(month) }

    // With today in June, twelveAgo is July of the previous year; earliest moves further back only
    // when the last listed item is older, and a newer last item never narrows the range.
    val twelveAgo = YearMonth.from(today).minusMonths(11)
    val earliest = state.items.lastOrNull()?.let { YearMonth.from(it.day) }
        ?.takeIf { it < twelveAgo } ?: twelveAgo

    // skipPartiallyExpanded opens the sheet fully, so the whole grid is visible at once.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Pose.surface) {
        Column(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
            Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    t("Pick a day", "\u9009\u62e9\u65e5\u671f"), style = MaterialTheme.typography.titleMedium, color = Pose.textPrimary,
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, contentDescription = "Close", tint = Pose.textPrimary) }
            }

            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both limits are recomputed on each composition, and at a limit the button is
                // disabled and tinted with textDisabled, so these buttons cannot move month before
                // earliest or past the current month.
                val canPrev = month > earliest
                val canNext = month < YearMonth.from(today)
                IconButton(onClick = { month = month.minusMonths(1) }, enabled = canPrev) {
                    Icon(Icons.Rounded.ChevronLeft, contentDescription = t("Previous month", "\u4e0a\u4e2a\u6708"), tint = if (canPrev) Pose.textPrimary else Pose.textDisabled)
                }
                Text(
                    text = daySummaryMonth(month.year, month.monthValue),
                    style = MaterialTheme.typography.titleSmall, color = Pose.textPrimary,
                    textAlign = TextAlign.Center, modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { month = month.plusMonths(1) }, enabled = canNext) {
                    Icon(Icons.Rounded.ChevronRight, contentDescription = t("Next month", "\u4e0b\u4e2a\u6708"), tint = if (canNext) Pose.textPrimary else Pose.textDisabled)
                }
            }

            Row(modifier = Modifier.fillMaxWidth()) {
                // DayOfWeek.entries runs Monday to Sunday, matching the Monday-first offset in
                // calendarCells.
                for (dayOfWeek in DayOfWeek.entries) {
                    Text(
                        dayOfWeek.getDisplayName(TextStyle.NARROW, AppLanguage.locale),
                        style = MaterialTheme.typography.labelMedium, color = Pose.textSecondary,
                        textAlign = TextAlign.Center, modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                    )
                }
            }

            // chunked(7) leaves the last week short when the month does not fill it.
            calendarCells(state, month).chunked(7).forEach { week ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    week.forEach { cell ->
                        Box(Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                            if (cell != null) {
                                // The selected marker compares against state.day's date, and the
                                // controller opens the picked date before the sheet is dismissed.
                                DayCell(cell, selected = cell.date == state.day?.date, today = cell.date == today) {
                                    controller.open(cell.date); onDismiss()
                                }
                            }
                        }
                    }
                    // Pads a short final week with weighted spacers, so its cells keep the same
                    // width as those in full rows.
                    repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
                }
            }

            // The jump button appears only when the state has a latest date, and its label depends
            // on whether that date is today.
            state.latest?.let { latest ->
                Spacer(Modifier.height(12.dp))
                OutlinedButton(modifier = Modifier.align(Alignment.CenterHorizontally), onClick = { controller.open(latest); onDismiss() }) {
                    Text(if (state.isToday(latest)) t("Today", "\u4eca\u5929") else t("Latest", "\u6700\u65b0"))
                }
            }
        }
    }
}

/**
 * Draws one day as a 48dp circular tap target holding a 40dp disc. The disc is filled when
 * selected and outlined when it is today but not selected, and a dot under the number marks made
 * days.
 */
@Composable
private fun DayCell(cell: CalendarCell, selected: Boolean, today: Boolean, onPick: () -> Unit) {
    val label = daySummaryDateShort(cell.date)
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(enabled = cell.enabled, role = Role.Button, onClick = onPick)
            .semantics(mergeDescendants = false) { contentDescription = label; this.selected = selected },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .then(if (selected) Modifier.background(Pose.primary) else Modifier)
                .then(if (today && !selected) Modifier.border(1.dp, Pose.primary, CircleShape) else Modifier),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = cell.date.dayOfMonth.toString(),
                color = when {
                    selected -> Pose.onPrimary
                    cell.enabled -> Pose.textPrimary
                    else -> Pose.textDisabled
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // The dot is always laid out and is transparent when the day is not made, so the
            // numbers line up across all cells.
            Box(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .size(4.dp)
                    .clip(CircleShape)
                    .background(if (cell.made) (if (selected) Pose.onPrimary else Pose.primary) else Color.Transparent)
            )
        }
    }
}
