/*
 * Compose pieces and small helpers for the summary tab: one-line accessors for the body's state
 * holders, an effect that reports the shown day to a DaySummariesSurface, an undo bar, a swipe
 * modifier and a stepper for moving between days, a wrapper that forwards to SummaryPage, and text
 * builders for days without a summary. Day moves and page updates go to SummaryTabController, and
 * undo actions go to ChatController. Each shown call to the surface is paired with a hidden call
 * when its effect is disposed.
 */
package video.pose.app.ui.summary

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.summary.DaySummariesSurface
import video.pose.app.summary.SummaryTabState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatState
import video.pose.app.summary.SummaryDay
import video.pose.app.summary.SummaryTabController
import video.pose.app.summary.SummaryUndo
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import java.time.LocalDate
import video.pose.app.ui.BarIcon
import video.pose.app.ui.LocalDates
import java.time.ZoneId
import video.pose.app.summary.DaySummaryLink
import video.pose.app.summary.DaySummaryPage
import video.pose.app.summary.dayOf
import video.pose.app.summary.daySummaryClock
import video.pose.app.summary.sameOffset
import video.pose.app.summary.zoneLabel

// Small state accessors used by the summary body, plus the effect that reports the
// shown day to the surface and returns its disposer.

private fun savedDay(delegate: MutableState<Long?>): Long? =
    delegate.value

private fun setSavedDay(delegate: MutableState<Long?>, value: Long?) {
    delegate.value = value
}

/**
 * Tells the surface which group, saved day and generation are on screen. The call sites that start
 * or restart this effect decide when it runs.
 */
internal fun DisposableEffectScope.shownEffect(
    surface: DaySummariesSurface,
    group: String,
    generation: Long,
    savedDayState: MutableState<Long?>,
): DisposableEffectResult {
    // The saved day is read when the effect runs, not when it is created.
    surface.shown(group, savedDay(savedDayState), generation)
    // Compose runs onDispose when the effect leaves composition or restarts with new keys, so each
    // shown call is followed by exactly one hidden call before any next shown.
    return onDispose {
        surface.hidden()
    }
}

private fun tabState(state: State<SummaryTabState>): SummaryTabState =
    state.value

private fun seenRow(delegate: MutableState<String>): String =
    delegate.value

private fun setSeenRow(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun language(delegate: State<String>): String =
    delegate.value

private fun calendar(delegate: MutableState<Boolean>): Boolean =
    delegate.value

private fun setCalendar(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun menu(delegate: MutableState<Boolean>): Boolean =
    delegate.value

private fun setMenu(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun deleting(delegate: MutableState<Boolean>): Boolean =
    delegate.value

private fun setDeleting(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun shareSource(delegate: MutableState<SummaryShareSource>): SummaryShareSource =
    delegate.value

private fun setShareSource(
    delegate: MutableState<SummaryShareSource>,
    source: SummaryShareSource,
) {
    delegate.value = source
}

@Composable
internal fun UndoBar(state: ChatState?, chat: ChatController?, modifier: Modifier) {
    // Nothing is drawn unless there is both a pending undo offer and a chat controller to act on
    // it.
    val undo = state?.undo ?: return
    val controller = chat ?: return
    // Tell the controller the undo offer has been shown once it has been visible for 8 seconds.
    LaunchedEffect(undo) {
        // Because the effect is keyed on undo, a new offer restarts the wait. If the bar leaves
        // composition first, the coroutine is cancelled inside delay and undoShown is never called
        // for that offer.
        delay(8_000)
        controller.undoShown(undo)
    }
    // The colours are inverted (textPrimary background, background-coloured text) so the bar
    // stands out over the page. The inner padding leaves a smaller end gap for the button.
    Row(
        modifier
            .padding(12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Pose.textPrimary)
            .heightIn(min = 48.dp)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            when (undo.kind) {
                // Used as an expression, this when must cover every SummaryUndo.Kind, so a new
                // kind needs its own label here before the code compiles.
                SummaryUndo.Kind.RESTORED -> t("Restored", "已恢复")
                SummaryUndo.Kind.REGENERATED -> t("Regenerated", "已重新生成")
            },
            color = Pose.background,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The same undo object that was shown is handed back, so the controller can match the
        // request to this offer.
        TextButton(onClick = { controller.undoPage(undo) }) {
            Text(
                t("Undo", "撤销"),
                color = Pose.accent,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * A page whose edited flag is true is offered "Regenerate", otherwise "Update". A null page counts
 * as not edited.
 */
private fun updateWord(state: SummaryTabState): String =
    if (state.presentation.page?.edited == true) t("Regenerate", "重新生成") else t("Update", "更新")

internal fun Modifier.daySwipe(day: SummaryDay?, controller: SummaryTabController): Modifier {
    if (day == null) return this
    // Keying pointerInput on day.startMs restarts the gesture detector when the day changes. dx is
    // also zeroed at each drag start, so distance never carries over between drags. Example: a
    // drag totalling -80 px calls step(1), -50 px does nothing, and +90 px calls step(-1).
    return pointerInput(day.startMs) {
        var dx = 0f
        // A horizontal drag of at least 72 px steps one day: left goes forward, right goes back.
        detectHorizontalDragGestures(
            onDragStart = { dx = 0f },
            onDragEnd = {
                if (dx <= -72f) controller.step(1)
                else if (dx >= 72f) controller.step(-1)
            },
            onHorizontalDrag = { _, delta -> dx += delta },
        )
    }
}

@Composable
internal fun DayStepper(
    state: SummaryTabState,
    controller: SummaryTabController,
    onCalendar: () -> Unit
) {
    // Without a current day the stepper draws nothing at all.
    val currentDay = state.day ?: return
    // The controller decides from the state whether older or newer days exist. The chevrons are
    // disabled rather than hidden, which keeps the row width steady.
    val canOlder = controller.canStepOlder(state)
    val canNewer = controller.canStepNewer(state)
    Row(verticalAlignment = Alignment.CenterVertically) {
        BarIcon(
            icon = Icons.Rounded.ChevronLeft,
            label = t("Previous day", "前一天"),
            onClick = { controller.step(-1) },
            enabled = canOlder
        )
        // The whole date area is one button that opens the calendar, at least 48 dp tall to give a
        // full-size touch target.
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onCalendar),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A provisional day shows an empty date line. "tnum" gives digits equal widths, so
                // the label does not jump sideways when stepping between days.
                Text(
                    text = if (currentDay.provisional) "" else stepperLabel(currentDay.date),
                    color = Pose.textPrimary,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontFeatureSettings = "tnum"
                    )
                )
                // The zone line appears only when the day's zone offset differs from the viewer
                // zone in state.zone.
                val zoneLabel = dayZoneLabel(currentDay, state.zone)
                if (zoneLabel != null) {
                    Text(
                        text = zoneLabel,
                        color = Pose.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 160.dp)
                    )
                }
            }
            Icon(
                Icons.Rounded.ArrowDropDown,
                contentDescription = t("Pick a day", "选择日期"),
                modifier = Modifier.size(16.dp),
                tint = Pose.textSecondary
            )
        }
        BarIcon(
            icon = Icons.Rounded.ChevronRight,
            label = t("Next day", "后一天"),
            onClick = { controller.step(1) },
            enabled = canNewer
        )
    }
}

/**
 * Builds the day-of-month number followed by the abbreviated weekday name, each formatted
 * separately through LocalDates.
 */
private fun stepperLabel(date: LocalDate): String =
    "${LocalDates.format(date, "d")} ${LocalDates.format(date, "EEE")}"

@Composable
internal fun SummaryPageBodyPage(
    state: SummaryTabState,
    page: DaySummaryPage?,
    labels: SummaryLabels,
    language: String?,
    onLanguage: (String?) -> Unit,
    open: (DaySummaryLink) -> Unit,
    wide: Boolean,
    controller: SummaryTabController,
    onFoldIn: (() -> Unit)?,
    banner: Banner?,
    translating: Boolean = false,
    offline: Boolean = false,
) {
    // page must be non-null here, because the !! throws a NullPointerException on null. The
    // arguments are reordered for SummaryPage, and controller::update is passed as its update
    // callback.
    SummaryPage(
        state,
        page!!,
        labels,
        language,
        onLanguage,
        open,
        banner,
        translating,
        offline,
        wide,
        controller::update,
        onFoldIn,
    )
}

/** The line shown when there is no summary to read: auto update turned off, the time today's
 *  summary will be made automatically, or that the day is not summarized yet. */
fun notMadeLine(state: SummaryTabState): String {
    // Auto update being off takes priority over the scheduled time and the not-summarized message.
    if (!state.auto) return t("Auto update is off", "自动更新已关闭")
    val at = state.nextAutoAt
    val today = state.today
    // The schedule is shown only when the visible day is today and both the next auto time and
    // today are known. In every other case the code falls through to "Not summarized yet".
    if (at != null && today != null && state.isToday(state.day)) {
        val clock = daySummaryClock(at, state.zone)
        // The clock is formatted in the viewer zone, but the day is judged in the home zone.
        // Example: if the next run falls on the home zone's today, the text reads "at 21:00"; if
        // it falls on the following home day, it reads "tomorrow at 21:00".
        return if (dayOf(at, state.homeZone) == today) {
            t("Made automatically at {clock}", "将在 {clock} 自动生成", "clock" to clock)
        } else {
            t("Made automatically tomorrow at {clock}", "将在明天 {clock} 自动生成", "clock" to clock)
        }
    }
    return t("Not summarized yet", "还没有总结")
}

/** Label of the zone a day was summarized in, or null when the day is provisional or its zone
 *  has the viewer's offset at [nowMs]. */
fun dayZoneLabel(day: SummaryDay, viewer: ZoneId, nowMs: Long = System.currentTimeMillis()): String? =
    if (day.provisional || sameOffset(day.zone, viewer, nowMs)) null else zoneLabel(day.zone)
