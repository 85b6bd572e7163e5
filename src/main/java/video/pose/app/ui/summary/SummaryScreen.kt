/*
 * Renders the summary tab of a selected group and joins a summary controller, an optional chat
 * controller and optional channel facts into one screen. SummaryBody collects the controller's
 * state, the language and the chat state, and builds the link, chat and menu callbacks. It keeps
 * local flags for the calendar, menu, delete dialog and share target, which the sheets and dialogs
 * read after the main layout. The main layout picks a narrow, wide or three-column arrangement
 * from the available width. SummaryPageBody then chooses what the page shows from the
 * presentation's view.
 */
package video.pose.app.ui.summary

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import video.pose.app.summary.DaySummariesSurface
import video.pose.app.ui.home.GroupBar
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.talk.talkGroupRowName
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import video.pose.app.summary.DaySummaryLink
import video.pose.app.summary.DaySummaryView
import video.pose.app.summary.SummaryToast
import video.pose.app.summary.SummaryWanted
import video.pose.app.summary.daySummaryMarkdown
import video.pose.app.summary.daySummaryNotice
import video.pose.app.ui.t
import java.time.LocalDate
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatState
import video.pose.app.summary.ChatTarget
import video.pose.app.summary.SummaryTabController
import video.pose.app.summary.SummaryTabState
import video.pose.app.ui.BarIcon
import video.pose.app.ui.theme.Pose
import androidx.compose.foundation.layout.RowScope
import video.pose.app.summary.ChannelFactsState
import video.pose.app.summary.ChatToast
import video.pose.app.summary.ChatUndo
import video.pose.app.summary.DaySummaryPage
import video.pose.app.summary.daySummaryDateShort
import video.pose.app.summary.editorName
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.style.TextOverflow
import video.pose.app.summary.daySummaryDayLabel
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.rounded.Summarize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextAlign
import video.pose.app.ui.rememberEtaReading
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.semantics.Role
import video.pose.app.summary.SummaryDay
import video.pose.app.ui.ProgressEta
import video.pose.app.ui.etaSuffix

/**
 * The summary tab. Shows the selected group's summaries, or the group bar with a centered
 * notice when there is no surface or no selected group.
 */
@Composable
fun SummaryTab(
    surface: DaySummariesSurface?,
    talk: TalkModel,
    labels: SummaryLabels,
    doors: SummaryDoors,
    onGroups: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        // Only the first selected group is used; if none is selected, the tab falls back to the
        // bar and a notice.
        val group = talk.groups.firstOrNull { it.selected }
        if (surface == null || group == null) {
            GroupBar(talk, onGroups, onSettings)
            // With no surface, the notice waits until resolving ends. With a surface but no
            // selected group, the same check runs in the second branch, so the heading shows only
            // when resolving is false in both cases.
            when {
                surface == null ->
                    if (!talk.resolving) Centered { SummaryText(labels.headingNoGroup) }
                talk.resolving -> Unit
                else -> Centered { SummaryText(labels.headingNoGroup) }
            }
        } else {
            SummaryBody(
                surface = surface,
                group = group.id,
                generation = group.generation,
                groupName = talkGroupRowName(group),
                talk = talk,
                labels = labels,
                doors = doors,
                onGroups = onGroups,
                onSettings = onSettings,
            )
        }
    }
}

/** True when a reported fetch error must NOT render a retry banner (a door owns it). */
internal fun errorOwnedElsewhere(error: DayFetchError): Boolean =
    error is DayFetchError.Reauth ||
        error is DayFetchError.Forbidden ||
        error is DayFetchError.Offline ||
        error is DayFetchError.Superseded ||
        error is DayFetchError.SummarizerUnavailable ||
        error is DayFetchError.DecodeFailure ||
        error is DayFetchError.Cancelled

/**
 * Wires one group's summary screen. State flows from the controller's StateFlow into this
 * function, and it hands callbacks, never state holders, to the layout. Every overlay, sheet and
 * dialog is composed after the layout so it draws above it. Several of them are driven by
 * MutableState flags declared here and set from nested callbacks.
 */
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
    // Saveable, so the last shown day's start survives recreation. The effect below is re-run when
    // the surface, group or generation changes.
    val savedDay = rememberSaveable { mutableStateOf<Long?>(null) }
    DisposableEffect(surface, group, generation) { shownEffect(surface, group, generation, savedDay) }

    val stateDelegate = controller.state.collectAsState()
    val state by stateDelegate
    val day = state.day
    // Keyed on the start time, so switching days writes the new start into savedDay. A null day
    // leaves the previous value in place.
    LaunchedEffect(day?.startMs) { state.day?.let { savedDay.value = it.startMs } }

    val row = talk.rows.lastOrNull()
    val lastRowId = row?.id
    // Seeded with the row id at first composition, so entering the tab does not call feed. Only a
    // later change of the last row id does, for example from "a" to "b", which calls feed once.
    val lastSeen = remember { mutableStateOf(lastRowId) }
    LaunchedEffect(lastRowId) {
        if (lastRowId != lastSeen.value) {
            lastSeen.value = lastRowId
            controller.feed()
        }
    }

    val toast = state.toast
    // Keyed on the toast value. The effect re-runs when the value changes, including back to null,
    // where it returns early. Calling toastShown after display lets the controller clear the
    // toast, so it is shown once.
    LaunchedEffect(toast) {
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
    val languageDelegate = surface.language.collectAsState()
    val language by languageDelegate
    // Run and Demo doors report whether the target still exists. A Message link always counts as
    // opened. A false result shows a deleted notice, with its own wording for Demo links.
    val open = remember(doors, surface, context) {
        { link: DaySummaryLink ->
            val opened = when (link) {
                is DaySummaryLink.Run -> doors.openRun(link)
                is DaySummaryLink.Demo -> doors.openDemo(link)
                is DaySummaryLink.Message -> surface.focusMessage(link).let { true }
            }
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
    // ChatDoors bundles the callbacks the chat uses to act on the summary side. openDay first
    // tells the chat a day was opened, then asks the controller for the day starting at that time.
    // dateOf looks the date up in the state captured at the last recomposition.
    val chatDoors = ChatDoors(
        openLink = open,
        openDay = remember(chat, controller) {
            { start: Long -> chat?.openedDay(); controller.open(SummaryWanted.Start(start)) }
        },
        makeNow = remember(controller) { controller::update },
        openMemory = facts?.let { channelFacts -> remember(channelFacts) { channelFacts::open } },
        dateOf = remember(state) { { start: Long -> state.dayStarting(start)?.date } }
    )
    // Back returns to the chat only when the chat asked to be returned to and is currently closed.
    // Otherwise the system back behaviour applies.
    BackHandler(enabled = chatState != null && chatState.returnToChat && !chatState.open) {
        chat?.backToChat()
    }
    ChatToastEffect(chatState, chat)
    // Ask is offered when a chat exists, the index is loaded and summaries are not disabled. While
    // chat state is still null, the chat counts as enabled.
    val askReady = chat != null && (chatState == null || chatState.enabled) &&
        state.indexLoaded && state.presentation.view != DaySummaryView.DISABLED
    // Separate from askReady: it only enables or disables the pill, based on the summary being
    // offline or the chat reporting offline.
    val chatAvailable = state.presentation.view != DaySummaryView.OFFLINE &&
        (chatState == null || !chatState.offline)
    // Fold-in exists only when there is a chat. It is re-created only when the surface changes.
    val foldIn = chat?.let { remember(surface) { {
        surface.foldIn(t("Add the new content to the summary", "把新内容补充进总结"))
    } } }
    val calendar = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val shareTarget = remember { mutableStateOf<SummaryShareSource?>(null) }
    val page = state.presentation.page
    // Null unless both a page and a selected day exist. This null is what disables Copy and Share
    // in the menu.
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
    // The layout needs maxWidth, so it runs inside BoxWithConstraints and receives the state
    // holders themselves rather than their current values.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        summaryBodyConstraints(
            chat, askReady, chatState, chatTarget, labels, chatDoors, talk, onGroups, onSettings, chatAvailable,
            stateDelegate, menu, controller, calendar, surface, open, foldIn, languageDelegate,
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
        // Update is unavailable in these views. canUpdate is the inverse of this check, and the
        // menu further disables the row while generating.
        val unavailable = state.presentation.view == DaySummaryView.LITTLE ||
            state.presentation.view == DaySummaryView.WAITING ||
            state.presentation.view == DaySummaryView.NO_CONTENT ||
            state.presentation.view == DaySummaryView.DISABLED ||
            state.presentation.view == DaySummaryView.LOADING
        // Passed to the menu as its share callback. It opens the share sheet for the current day
        // and page.
        val updateDay = remember(state, page, group, groupName) {
            { shareAction(stateDelegate, page, group, groupName, shareTarget) }
        }
        // History is offered only for a saved version of a day that has a chat.
        val history = page?.takeIf { chat != null && it.version > 0L }?.let {
            remember(state, chat) {
                {
                    // The day is read when History is tapped, not when the menu was built.
                    val selected = state.day
                    if (selected != null && chat != null) chat.history(selected.startMs)
                }
            }
        }
        val fileMemory = facts?.let { channelFacts -> remember(channelFacts) { channelFacts::open } }
        // Delete is offered only when a page exists. It opens the confirmation dialog instead of
        // deleting at once.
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
    // A non-null history in the chat state means the history sheet is open. Today is computed in
    // the summary's zone so day labels match the rest of the screen.
    chatState?.history?.let { sheet ->
        chat?.let { HistorySheet(sheet, it, state.zone, LocalDate.now(state.zone)) }
    }
    // The memory sheet is composed while the facts state reports it open. Closing it through the
    // facts controller removes it here.
    facts?.let { channelFacts ->
        if (channelFacts.state.collectAsState().value.open) ChannelMemorySheet(channelFacts)
    }
}

// Body of the summary screen inside its constraint box: the group bar, then either the wide
// layout (day list, header, summary page and optional chat column) or the narrow page,
// with the chat pill and, when open, the chat screen or sheet.
@Composable
private fun BoxWithConstraintsScope.summaryBodyConstraints(
  chat: ChatController?,
  askable: Boolean,
  chatState: ChatState?,
  target: ChatTarget?,
  labels: SummaryLabels,
  chatDoors: ChatDoors,
  talk: TalkModel,
  onGroups: () -> Unit,
  onSettings: () -> Unit,
  pillEnabled: Boolean,
  stateDelegate: State<SummaryTabState>,
  menuDelegate: MutableState<Boolean>,
  controller: SummaryTabController,
  calendarDelegate: MutableState<Boolean>,
  surface: DaySummariesSurface,
  open: (DaySummaryLink) -> Unit,
  foldIn: (() -> Unit)?,
  languageDelegate: State<String?>,
) {
    // Wide when the page keeps at least 560dp beside the 280dp day list.
    val wide = maxWidth - 280.dp >= 560.dp
    // At least 840dp of total width makes the layout wide, since 840 − 280 = 560. At 800dp, 520dp
    // remains beside the list, so the layout is narrow. Three columns also require a chat that can
    // be asked and the threeColumns check.
    val three = wide && chat != null && askable && threeColumns(maxWidth)

    // On narrow screens an open chat takes over the whole body. The early return skips the group
    // bar and page.
    if (!wide && chat != null && chatState?.open == true) {
      ChatScreen(chat, target, labels, chatDoors)
      return
    }

    Column(
      modifier = Modifier.fillMaxSize(),
    ) {
      GroupBar(
        talk = talk,
        onGroups = onGroups,
        onSettings = onSettings,
        leading = {
          if (!wide) {
            // The options icon appears only on narrow screens with a selected day. The wide header
            // carries its own options icon.
            val day = stateDelegate.value.day
            if (day != null) {
              BarIcon(
                icon = Icons.Rounded.MoreHoriz,
                label = t("Summary options", "总结选项"),
                onClick = { menuDelegate.value = true },
              )
            }
          }
        },
      ) {
        // Narrow screens put the day stepper in the group bar. Wide screens use the day list
        // instead, so this section is empty there.
        groupBarSection(wide, controller, stateDelegate, calendarDelegate)
      }

      if (wide) {
        Row(modifier = Modifier.fillMaxSize()) {
          SummaryDayList(
            state = stateDelegate.value,
            controller = controller,
            modifier = Modifier.width(280.dp).fillMaxSize(),
          )
          VerticalDivider(color = Pose.divider)
          Column(modifier = Modifier.weight(1f).fillMaxSize()) {
            WideHeader(
              state = stateDelegate.value,
              onUpdate = controller::update,
              onMenu = { menuDelegate.value = true },
            )
            HorizontalDivider(color = Pose.divider)
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
              SummaryPageBody(
                state = stateDelegate.value,
                controller = controller,
                labels = labels,
                language = languageDelegate.value,
                onLanguage = surface::setLanguage,
                open = open,
                modifier = Modifier.fillMaxSize(),
                wide = true,
                onFoldIn = foldIn,
              )
              // Drawn after the page inside the same Box and aligned to the bottom, so it overlays
              // the page.
              UndoBar(
                state = chatState,
                chat = chat,
                modifier = Modifier.align(Alignment.BottomCenter),
              )
            }
            // In three-column mode the chat is already visible as a column, so the pill is hidden.
            if (askable && !three) {
              AskPill(enabled = pillEnabled, onClick = { chat?.open() })
            }
          }
          if (three) {
            VerticalDivider(color = Pose.divider)
            ChatColumn(
              chat = chat,
              target = target,
              labels = labels,
              doors = chatDoors,
            )
          }
        }
      } else {
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
          SummaryPageBody(
            state = stateDelegate.value,
            controller = controller,
            labels = labels,
            language = languageDelegate.value,
            onLanguage = surface::setLanguage,
            open = open,
            modifier = Modifier.fillMaxSize().daySwipe(
                day = stateDelegate.value.day,
                controller = controller,
              ),
            onFoldIn = foldIn,
          )
          UndoBar(
            state = chatState,
            chat = chat,
            modifier = Modifier.align(Alignment.BottomCenter),
          )
        }
        if (askable) {
          AskPill(enabled = pillEnabled, onClick = { chat?.open() })
        }
      }
    }

    // Wide but not three columns: an open chat appears as a sheet over the layout. Three-column
    // mode shows it in the column, and narrow mode returned earlier.
    if (wide && !three && chat != null && chatState?.open == true) {
      ChatSheet(
        chat = chat,
        target = target,
        labels = labels,
        doors = chatDoors,
      )
    }
  }

@Composable
private fun RowScope.groupBarSection(
    wide: Boolean,
    controller: SummaryTabController,
    stateDelegate: State<SummaryTabState>,
    calendarDelegate: MutableState<Boolean>,
) {
    if (!wide) {
        val state = stateDelegate.value
        // The calendar opener only sets the flag. SummaryBody then shows the day picker sheet on
        // its next composition.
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
    // Reads the state at call time. With no day or no page it does nothing, so the share sheet
    // stays closed.
    val state = stateDelegate.value
    val day = state.day
    if (day != null && page != null) {
        shareSourceDelegate.value =
            SummaryShareSource(group, groupName, day.date, day.startMs, page.content)
    }
}

private fun deleteAction(controller: SummaryTabController, deletingDelegate: MutableState<Boolean>) {
    deletingDelegate.value = false
    controller.delete()
}

private fun factsOpenValue(factsOpen: State<ChannelFactsState>): ChannelFactsState {
    return factsOpen.value
}

// Shows the chat's pending toast once and tells the controller it was shown.
@Composable
private fun ChatToastEffect(state: ChatState?, chat: ChatController?) {
    // The state is captured when the effect launches. The refusal, conflict and skipped values
    // used for the text come from that same snapshot as the toast.
    val context = LocalContext.current
    val toast = state?.toast
    LaunchedEffect(toast) {
        if (toast == null) return@LaunchedEffect
        val text = when (toast) {
            // Uses the refusal's own text when undoRefusal gives one, otherwise the generic
            // connection message.
            ChatToast.REFUSED -> undoRefusal(state.refusal) ?: t("Can't connect", "无法连接")
            // Names the editor when one is known, otherwise falls back to a generic changed
            // message.
            ChatToast.CONFLICT -> editorName(state.conflictBy)?.let {
                t("{name} changed the summary", "总结已被 {name} 修改", "name" to it)
            } ?: t("The summary has changed", "总结已被修改")
            ChatToast.RESTORE_FAILED, ChatToast.FAILED -> t("Can't connect", "无法连接")
            ChatToast.SKIPPED -> skippedLine(state.skipped)
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        chat?.toastShown()
    }
}

fun skippedLine(skipped: List<ChatUndo.SkippedDay>): String {
    // Exactly one skipped day with a known editor gives the named line, and one without an editor
    // gives the date line. Zero or several days give the count line, so two days read "2 days
    // changed since: not undone".
    val one = skipped.singleOrNull()
    val name = one?.let { editorName(it.editedBy) }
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

// Lays out the wide summary header: the day label, an update button and the options icon.
@Composable
private fun WideHeader(
    state: SummaryTabState,
    onUpdate: () -> Unit,
    onMenu: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = Pose.gutter),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Provisional days show no label.
        val label = state.day?.takeIf { !it.provisional }?.let { daySummaryDayLabel(it, state.zone) }.orEmpty()
        Text(label, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
            color = Pose.textPrimary)
        val view = state.presentation.view
        // The Update button is hidden without a day, in views that cannot be updated, and for an
        // edited page. It is disabled, not hidden, while generating.
        if (state.day != null && view != DaySummaryView.LITTLE && view != DaySummaryView.WAITING &&
            view != DaySummaryView.NO_CONTENT && view != DaySummaryView.DISABLED &&
            state.presentation.page?.edited != true
        ) {
            TextButton(onClick = onUpdate, enabled = !state.generating) {
                Text("↻ ${t("Update", "\u66F4\u65B0")}")
            }
        }
        BarIcon(Icons.Rounded.MoreHoriz, t("Summary options", "总结选项"), onMenu)
    }
}

// One day page. The body shown depends on the presentation's view; states that already have a page
// render it with a banner, the others show a centered note or action.
//
// [onFoldIn] and [wide] are handed on to the page.
@Composable
private fun SummaryPageBody(
    state: SummaryTabState,
    controller: SummaryTabController,
    labels: SummaryLabels,
    language: String?,
    onLanguage: (String?) -> Unit,
    open: (DaySummaryLink) -> Unit,
    modifier: Modifier,
    wide: Boolean = false,
    onFoldIn: (() -> Unit)? = null,
) {
    val presentation = state.presentation
    val page = presentation.page
    val day = state.day
    Box(modifier.fillMaxWidth()) {
        when (presentation.view) {
            // Loading shows a note only, with no page content even if one exists.
            DaySummaryView.LOADING     -> Centered { Note(if (SummaryStrings.read) "Reading" else "正在读取…") }
            DaySummaryView.DISABLED    -> Centered(SummaryScreenContent.summariesOffNote)
            DaySummaryView.NO_CONTENT  -> Centered {
                Note(
                    if (day == null) t("Summaries appear here after you record or chat", "录制、聊天后这里会自动出现总结")
                    else t("Too little on this day", "这天内容太少")
                )
            }
            DaySummaryView.LITTLE      -> Centered(SummaryScreenContent.tooLittleNote)
            DaySummaryView.WAITING     -> Centered { WaitingState(presentation.waiting) }
            // No summary for this day yet: say so and offer the action.
            DaySummaryView.NOT_MADE    -> Centered {
                Icon(
                    Icons.Rounded.Summarize,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = Pose.textSecondary,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    t("No summary for this day", "这一天还没有总结"),
                    color = Pose.textPrimary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    notMadeLine(state),
                    color = Pose.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = controller::update,
                    modifier = Modifier.heightIn(min = 44.dp),
                ) { Text(if (SummaryStrings.read) "Generate" else "生成总结") }
            }
            DaySummaryView.GENERATING  -> Centered {
                CircularProgressIndicator(color = Pose.primary)
                Spacer(Modifier.height(16.dp))
                // The ETA reading is keyed per day start, so each day tracks its own estimate. The
                // line uses progress when present; otherwise it says whether today is being
                // summarized.
                val eta = rememberEtaReading(summaryEtaKey(day), presentation.progress)
                Text(
                    presentation.progress?.let { summaryProgressLine(it, eta) }
                        ?: when {
                            state.isToday(day) -> t("Summarizing today…", "正在总结今天…")
                            else -> t("Summarizing…", "正在总结…")
                        },
                    color = Pose.textSecondary,
                    style = stateText(),
                )
            }
            // With a page, an offline day keeps its content under a banner whose action calls
            // retry, and the page is told it is offline; without a page only the retry prompt shows.
            DaySummaryView.OFFLINE     -> if (page == null) Centered {
                Text(t("Can't connect", "无法连接"), color = Pose.textSecondary, style = stateText())
                TextButton(onClick = controller::retry) { Text(SummaryStrings.reconnect) }
            } else SummaryPageBodyPage(
                state = state,
                page = page,
                labels = labels,
                language = language,
                onLanguage = onLanguage,
                open = open,
                wide = wide,
                controller = controller,
                onFoldIn = onFoldIn,
                banner = Banner(t("Can't connect", "无法连接"), t("Retry", "重试"), controller::retry),
                offline = true,
            )
            DaySummaryView.FAILED      -> if (page == null) Centered {
                Note(t("Couldn't generate", "生成失败"))
                TextButton(onClick = controller::update) { Text(SummaryStrings.retry) }
            } else SummaryPageBodyPage(
                state = state,
                page = page,
                labels = labels,
                language = language,
                onLanguage = onLanguage,
                open = open,
                wide = wide,
                controller = controller,
                onFoldIn = onFoldIn,
                banner = Banner(t("Couldn't generate", "生成失败"), t("Retry", "重试"), controller::update),
            )
            // A deferred page keeps its content, and its banner has no action label and a no-op
            // action.
            DaySummaryView.DEFERRED    -> if (page == null) Centered { Note(SummaryStrings.deferredPlaceholder) } else SummaryPageBodyPage(
                state = state,
                page = page,
                labels = labels,
                language = language,
                onLanguage = onLanguage,
                open = open,
                wide = wide,
                controller = controller,
                onFoldIn = onFoldIn,
                banner = Banner(t("Will be generated later", "稍后自动生成"), null) {},
            )
            // While translating, the current page stays shown with the translating flag set.
            DaySummaryView.TRANSLATING,
            DaySummaryView.READY       -> if (page == null) Centered { Note(SummaryStrings.noSummary) } else SummaryPageBodyPage(
                state = state,
                page = page,
                labels = labels,
                language = language,
                onLanguage = onLanguage,
                open = open,
                wide = wide,
                controller = controller,
                onFoldIn = onFoldIn,
                banner = null,
                translating = presentation.view == DaySummaryView.TRANSLATING,
            )
        }
    }
}

/**
 * The first menu row reads "Update" when a page exists, otherwise "Create".
 */
private fun updateWord(state: SummaryTabState): String = if (state.presentation.page != null) t("Update", "更新") else t("Create", "生成")

/** Overflow menu sheet: update, history, channel memory, copy, share, delete,
 * and for the owner the auto-update switch. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SummaryMenuSheet(
    state: SummaryTabState,
    canUpdate: Boolean,
    markdown: String?,
    onShare: () -> Unit,
    onUpdate: () -> Unit,
    onAuto: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onHistory: (() -> Unit)? = null,
    onMemory: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val day = state.day
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // skipPartiallyExpanded opens the sheet fully at once. Every row closes the sheet before
    // running its action.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet, containerColor = Pose.surface) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            MenuRow(updateWord(state), canUpdate && !state.generating, onClick = { onDismiss(); onUpdate() })
            if (onHistory != null) {
                MenuRow(t("History", "历史"), enabled = true, onClick = { onDismiss(); onHistory() })
            }
            if (onMemory != null) {
                MenuRow(t("Channel memory", "频道记忆"), enabled = true, onClick = { onDismiss(); onMemory() })
            }
            // Copy and Share are enabled only when the markdown and a day both exist. The click
            // re-checks them before copying.
            MenuRow(t("Copy", "复制"), enabled = markdown != null && day != null, onClick = {
                onDismiss()
                if (markdown != null && day != null) {
                    copySummary(context, markdown, day.date)
                }
            })
            MenuRow(t("Share", "分享"), enabled = markdown != null && day != null, onClick = {
                onDismiss()
                onShare()
            })
            if (onDelete != null) {
                // Delete is disabled while a summary is generating.
                MenuRow(t("Delete", "删除"), enabled = !state.generating, onClick = { onDismiss(); onDelete() })
            }
            // Only the owner sees the auto-update switch.
            if (state.owner) {
                HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Pose.divider)
                val title = t("Auto update", "自动更新")
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .clickable(role = Role.Switch) { onAuto(!state.auto) }
                        .padding(horizontal = 24.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(title, color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
                        Text(t("Made automatically every day", "每天自动生成"), color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(checked = state.auto, onCheckedChange = null)
                }
            }
        }
    }
}


@Composable
private fun MenuRow(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Disabled rows keep their height and change only color and clickability. The 56dp minimum
    // height keeps them a comfortable touch target.
    Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        color = if (enabled) Pose.textPrimary else Pose.textDisabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 16.dp),
    )
}

@Composable
internal fun Note(text: String) {
    // The icon, spacer and text are emitted straight into the caller's layout. They stack only
    // inside a column such as Centered.
    Icon(
        Icons.Rounded.Summarize, null,
        modifier = Modifier.size(40.dp),
        tint = Pose.textSecondary,
    )
    Spacer(Modifier.height(12.dp))
    Text(
        text,
        style = stateText(),
        color = Pose.textSecondary,
        textAlign = TextAlign.Center,
    )
}

/** Centres content in a padded, full-size column. */
@Composable
fun Centered(content: @Composable () -> Unit) {
    // Children stack vertically and are centred on both axes inside a 24dp inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/**
 * Puts the summary on the system clipboard, labelled with its file name, and confirms with a
 * localized "Copied" toast.
 */
private fun copySummary(context: Context, markdown: String, day: LocalDate) {
    // The clip is labelled with the day's file name. When the clipboard service is unavailable,
    // the safe call skips setting the clip.
    context.getSystemService(ClipboardManager::class.java)
        ?.setPrimaryClip(ClipData.newPlainText(summaryFile(day), markdown))
    Toast.makeText(context, t("Copied", "已复制"), Toast.LENGTH_SHORT).show()
}

/** The file name of a day's Markdown summary. */
fun summaryFile(day: LocalDate): String =
    t("Summary {day}.md", "总结 {day}.md", "day" to day)

/** The in-progress status line, "Summarizing · 42%" (+ ETA). */
fun summaryProgressLine(percent: Int, eta: ProgressEta.Reading = ProgressEta.Reading.None): String =
    t("Summarizing", "正在总结") + " · " + percent.coerceIn(0, 99) + "%" + etaSuffix(eta)

/** The key the ETA reading for a day's summary is kept under; null when there is no day. */
fun summaryEtaKey(day: SummaryDay?): String? = day?.let { "summary:${it.startMs}" }

/** A spinner with the number of transcripts still awaited. */
@Composable
private fun WaitingState(waiting: Int) {
    // The count shows the number of transcripts still awaited.
    CircularProgressIndicator(color = Pose.primary)
    Spacer(Modifier.height(16.dp))
    Text(
        t("Waiting for transcripts · {n}", "等待转写 · {n}", "n" to waiting),
        style = stateText(),
        color = Pose.textSecondary,
    )
}

/** A centered heading line of the summary tab. */
@Composable
private fun SummaryText(text: String) {
    // Shares the state text style with the page notes so headings and notes match.
    Text(text, color = Pose.textSecondary, textAlign = TextAlign.Center, style = stateText())
}
