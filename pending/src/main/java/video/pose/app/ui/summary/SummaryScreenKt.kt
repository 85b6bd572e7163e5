package video.pose.app.ui.summary

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.summary.DaySummariesSurface
import video.pose.app.summary.SummaryTabState

// Small state accessors used by the summary body, plus the effect that reports the
// shown day to the surface and returns its disposer.

private fun savedDay(delegate: MutableState<Long?>): Long? =
    delegate.value

/**
 * Writing value schedules recomposition of the composables that read it.
 */
private fun setSavedDay(delegate: MutableState<Long?>, value: Long?) {
    delegate.value = value
}

/**
 * Can only be called inside a DisposableEffect block, and the result it returns is that effect's
 * disposer.
 */
private fun DisposableEffectScope.shownEffect(
    surface: DaySummariesSurface,
    group: String,
    generation: Long,
    savedDayState: MutableState<Long?>,
): DisposableEffectResult {
    // The saved day is read when the effect runs, not when it is created.
    surface.shown(group, savedDay(savedDayState), generation)
    // Compose runs this when the effect leaves composition or restarts, before any new shown call,
    // so each shown call is paired with one hidden call.
    return onDispose {
        surface.hidden()
    }
}

/**
 * Reading value during composition subscribes the caller, so the body recomposes when this state
 * changes.
 */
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
