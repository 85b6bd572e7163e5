package video.pose.app.ui.summary

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import video.pose.app.summary.DaySummariesSurface
import video.pose.app.summary.DaySummaryLink
import video.pose.app.summary.DaySummaryView
import video.pose.app.summary.SummaryToast
import video.pose.app.summary.SummaryWanted
import video.pose.app.summary.daySummaryMarkdown
import video.pose.app.summary.daySummaryNotice
import video.pose.app.ui.t
import video.pose.app.ui.talk.TalkModel
import java.time.LocalDate

@Composable
private fun SummaryBody(
    surface: DaySummariesSurface,
    group: String,
    generation: Long,
    groupName: String,
    talk: TalkModel,
    labels: SummaryLabels,
    doors: SummaryDoors,
    onGroups: () -> Unit,
    onSettings: () -> Unit
) {
    val context = LocalContext.current
    val controller = surface.controller
    // Survives recreation, so a reopened screen returns to the last viewed day instead of the
    // controller's default.
    val savedDay = rememberSaveable { mutableStateOf<Long?>(null) }
    // Keyed on surface, group and generation, so changing any of them reopens the controller at
    // the saved day and disposes the previous session first.
    DisposableEffect(surface, group, generation) {
        val start = savedDay.value
        if (start == null) surface.controller.open() else surface.controller.open(SummaryWanted.Start(start))
        // The argument is ignored; the start of the controller's current day is stored, if there
        // is one.
        surface.rememberDay = { _ ->
            surface.controller.state.value.day?.let { current -> savedDay.value = current.startMs }
        }
        onDispose {
            // Cleared first so the surface stops writing into this screen's saved day once it has
            // left composition.
            surface.rememberDay = null
            surface.controller.reset()
            // After the reset the group is reopened as prepared, without remembering it again, and
            // the record view is returned to.
            surface.openGroup(group, prepared = true, remember = false)
            surface.returnFromRecord()
        }
    }

    val state by controller.state.collectAsState()
    val day = state.day
    // Keyed on the day start, so the saved day changes only when the selected day does, not on
    // every state emission.
    LaunchedEffect(day?.startMs) { state.day?.let { savedDay.value = it.startMs } }

    val row = talk.rows.lastOrNull()
    val lastRowId = row?.id
    // Starts at the current last row, so the first composition never feeds; only a row arriving
    // later does. This is not saveable, so after recreation the row present then becomes the new
    // baseline.
    val lastSeen = remember { mutableStateOf(lastRowId) }
    LaunchedEffect(lastRowId) {
        if (lastRowId != lastSeen.value) {
            lastSeen.value = lastRowId
            controller.feed()
        }
    }

    val toast = state.toast
    LaunchedEffect(toast) {
        // Reads the live toast and stops on null; toastShown is called only after a toast has been
        // displayed.
        val shown = state.toast ?: return@LaunchedEffect
        val text = when (shown) {
            SummaryToast.TOO_LITTLE -> t("Too little to summarize", "内容太少，不生成总结")
            SummaryToast.TOO_MANY -> t("Updated many times today", "今天已更新很多次")
            SummaryToast.SETTINGS_FAILED, SummaryToast.DELETE_FAILED ->
                t("Can't connect", "无法连接")
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        controller.toastShown()
    }
    val language by surface.language.collectAsState()
    val open = remember(doors, surface, context) {
        { link: DaySummaryLink ->
            val opened = when (link) {
                is DaySummaryLink.Run -> doors.openRun(link)
                is DaySummaryLink.Demo -> doors.openDemo(link)
                is DaySummaryLink.Message -> surface.focusMessage(link).let { true }
            }
            // False from openRun or openDemo means the target no longer exists.
            if (!opened) Toast.makeText(
                context,
                if (link is DaySummaryLink.Demo) t("Public video deleted", "公众媒体视频已删除")
                else t("Recording deleted", "录像已删除"), Toast.LENGTH_SHORT
            ).show()
        }
    }
    val chat = surface.chat
    val chatState = chat?.state?.collectAsState()?.value
    val chatTarget = surface.chatTarget()
    val facts = surface.facts
    val chatDoors = ChatDoors(
        open = open,
        openDay = remember(chat, controller) {
            { start: Long -> chat?.openedDay(); controller.open(SummaryWanted.Start(start)) }
        },
        update = remember(controller) { controller::update },
        openFacts = facts?.let { channelFacts -> remember(channelFacts) { channelFacts::open } },
        dayDate = remember(state) { { start: Long -> state.dayStarting(start)?.date } }
    )
    // Back goes to the chat only when the chat was the previous view and is not already open.
    BackHandler(enabled = chatState != null && chatState.returnToChat && !chatState.open) {
        chat?.backToChat()
    }
    ChatToastEffect(chatState, chat)
    // A chat state that is not yet known counts as enabled. The index must be loaded and summaries
    // must not be disabled.
    val askReady = chat != null && (chatState == null || chatState.enabled) &&
        state.indexLoaded && state.presentation.view != DaySummaryView.DISABLED
    // A chat state that is not yet known counts as online.
    val chatAvailable = state.presentation.view != DaySummaryView.OFFLINE &&
        (chatState == null || !chatState.offline)
    val foldIn = chat?.let { remember(surface) { {
        surface.foldIn(t("Add the new content to the summary", "把新内容补充进总结"))
    } } }
    val calendar = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val shareTarget = remember { mutableStateOf<SummaryShareSource?>(null) }
    val page = state.presentation.page
    // Null unless both a page and a selected day exist. The menu receives null in that case.
    val pageMarkdown = page?.let { selected ->
        val selectedDay = state.day
        selectedDay?.let {
            val copyLabels = remember(labels) {
                { link: DaySummaryLink -> linkMarkdownLabel(link, labels) }
            }
            daySummaryMarkdown(
                it.date,
                selected.content,
                selected.counts,
                groupName,
                daySummaryNotice(),
                selected.updatedAt,
                state.zone,
                copyLabels
            )
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        DaySummariesPane(
            state = state,
            talk = talk,
            toolbar = {
                DaySummariesToolbar(
                    language = language,
                    showAsk = chat != null,
                    askReady = askReady,
                    askVisible = chatState?.open == true,
                    askHistory = chatState?.returnToChat,
                    available = chatAvailable,
                    target = chatTarget,
                    onGroups = onGroups,
                    onCalendar = { calendar.value = true },
                    onMenu = { menu.value = true },
                    onSettings = onSettings,
                    onAsk = { chat?.open() },
                    onAskManage = { chat?.openHistory() },
                    onAskClose = { chat?.close() }
                )
            },
            askAlwaysVisible = chat != null,
            ask = {
                DaySummariesAsk(
                    state = chatState?.block(chatTarget, labels) ?: DaySummaryAskState(),
                    doors = chatDoors,
                    onOpen = open,
                    foldIn = foldIn
                )
            }
        )
    }
    if (calendar.value) {
        DayPickerSheet(state, controller) { calendar.value = false }
    }
    shareTarget.value?.let { target ->
        SummaryShareSheet(target, surface.share) { shareTarget.value = null }
    }
    if (menu.value) {
        val current = state
        // These views have no finished summary to act on.
        val unavailable = state.presentation.view == DaySummaryView.LITTLE ||
            state.presentation.view == DaySummaryView.WAITING ||
            state.presentation.view == DaySummaryView.NO_CONTENT ||
            state.presentation.view == DaySummaryView.DISABLED ||
            state.presentation.view == DaySummaryView.LOADING
        // Builds the share source from the shown page and opens the share sheet. Without both a
        // day and a page this does nothing.
        val updateDay = remember(state, page, group, groupName) {
            {
                val selected = state.day
                val selectedPage = page
                if (selected != null && selectedPage != null) {
                    shareTarget.value = SummaryShareSource(
                        group = group,
                        groupName = groupName,
                        day = selected,
                        version = selectedPage.version,
                        summary = selectedPage.content,
                        counts = selectedPage.counts,
                        updatedAt = selectedPage.updatedAt,
                        zone = state.zone
                    )
                }
            }
        }
        // History is offered only for a saved version of a day that has a chat.
        val history = page?.takeIf { chat != null && it.version > 0L }?.let {
            remember(state, chat) {
                {
                    val selected = state.day
                    // Rechecked because the lambda outlives the composition that built it.
                    if (selected != null && chat != null) chat.history(selected.startMs)
                }
            }
        }
        val fileMemory = facts?.let { channelFacts -> remember(channelFacts) { channelFacts::open } }
        // Delete is offered only for a shown page and always goes through the confirmation dialog.
        val delete = page?.let { remember { { showDelete.value = true } } }
        SummaryMenuSheet(
            current,
            !unavailable,
            pageMarkdown,
            updateDay,
            controller::update,
            controller::setAuto,
            { menu.value = false },
            history,
            fileMemory,
            delete
        )
    }
    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            title = { Text(t("Delete this summary?", "删除这天的总结？")) },
            confirmButton = {
                TextButton(onClick = {
                    showDelete.value = false
                    controller.delete()
                }, modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 44.dp)) {
                    Text(t("Delete", "删除"))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDelete.value = false },
                    modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 44.dp)
                ) {
                    Text(t("Cancel", "取消"))
                }
            }
        )
    }
    chatState?.history?.let { sheet ->
        chat?.let { HistorySheet(sheet, it, state.zone, LocalDate.now(state.zone)) }
    }
    facts?.let { channelFacts ->
        if (channelFacts.state.collectAsState().value.open) ChannelMemorySheet(channelFacts)
    }
}
