package video.pose.app.ui.summary

import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import video.pose.app.summary.ChannelFactsState
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatState
import video.pose.app.summary.ChatToast
import video.pose.app.summary.ChatUndo
import video.pose.app.summary.DaySummaryPage
import video.pose.app.summary.SummaryTabController
import video.pose.app.summary.SummaryTabState
import video.pose.app.summary.daySummaryDateShort
import video.pose.app.summary.editorName
import video.pose.app.ui.t

@Composable
private fun RowScope.groupBarSection(
    wide: Boolean,
    controller: SummaryTabController,
    stateDelegate: State<SummaryTabState>,
    calendarDelegate: MutableState<Boolean>,
) {
    // The day stepper appears only in the narrow layout.
    if (!wide) {
        val state = stateDelegate.value
        // remember keeps one lambda instance across recompositions, and it reads calendarDelegate
        // only when invoked.
        DayStepper(state, controller, remember { { calendarDelegate.value = true } })
    }
}

private fun shareAction(
    stateDelegate: State<SummaryTabState>,
    page: DaySummaryPage?,
    group: String,
    groupName: String,
    shareSourceDelegate: MutableState<SummaryShareSource?>,
) {
    val state = stateDelegate.value
    val day = state.day
    // Sharing does nothing until both the day and its page are loaded.
    if (day != null && page != null) {
        shareSourceDelegate.value =
            SummaryShareSource(group, groupName, day.date, day.startMs, page.content)
    }
}

private fun deleteAction(controller: SummaryTabController, deletingDelegate: MutableState<Boolean>) {
    // Closes the confirmation before starting the delete.
    deletingDelegate.value = false
    controller.delete()
}

private fun factsOpenValue(factsOpen: State<ChannelFactsState>): ChannelFactsState {
    return factsOpen.value
}

// Shows the chat's pending toast once and tells the controller it was shown.
@Composable
private fun ChatToastEffect(state: ChatState?, chat: ChatController?) {
    val context = LocalContext.current
    val toast = state?.toast
    // Keyed on the toast value, so the same pending toast is not shown again on recomposition. A
    // new value restarts the effect.
    LaunchedEffect(toast) {
        if (toast == null) return@LaunchedEffect
        val text = when (toast) {
            // state cannot be null here, because toast was read from it and is non-null.
            ChatToast.REFUSED -> undoRefusal(state!!.refusal) ?: t("Can't connect", "无法连接")
            ChatToast.CONFLICT -> editorName(state!!.conflictBy)?.let {
                t("{name} changed the summary", "总结已被 {name} 修改", "name" to it)
            } ?: t("The summary has changed", "总结已被修改")
            ChatToast.RESTORE_FAILED, ChatToast.FAILED -> t("Can't connect", "无法连接")
            ChatToast.SKIPPED -> skippedLine(state!!.skipped)
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        // Clearing the toast after showing it lets an identical later toast change the key and
        // show again.
        chat?.toastShown()
    }
}

fun skippedLine(skipped: List<ChatUndo.SkippedDay>): String {
    val one = skipped.singleOrNull()
    val name = one?.let { editorName(it.editedBy) }
    // Exactly one skipped day names the date and, if known, the editor. An empty list falls to the
    // count form, for example "0 days changed since: not undone".
    return when {
        one != null && name != null -> t(
            "{name} changed {date} since: not undone",
            "{date} 已被 {name} 修改，未撤销",
            "date" to daySummaryDateShort(one.day),
            "name" to name,
        )
        one != null -> t(
            "{date} changed since: not undone",
            "{date} 已被修改，未撤销",
            "date" to daySummaryDateShort(one.day),
        )
        else -> t(
            "{n} days changed since: not undone",
            "{n} 天已被修改，未撤销",
            "n" to skipped.size,
        )
    }
}
