/*
 * Shows the Chat tab's conversation for the selected channel and wires it to the app's graph.
 * TalkConversationHost collects what the graph offers: run titles from the album's clips,
 * video-thread cards for the channel's lane, and day-summary navigation. It hands these on to
 * TalkConversation. That function merges messages, call timeline entries, video-thread cards and
 * unsent texts into one keyed list with talkConversationItems. It keeps the list scrolled to its
 * end while pinned, and draws the menus, sheets, schedule flow and picture viewer from the flags
 * in one ConversationUiState. TalkSpeechAndSeen sends the visible rows to transcripts and
 * translations and reports seen and read positions. The composer edits a MentionDraft and sends,
 * edits or quotes through TalkActions.
 */
package video.pose.app.ui.talk

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.coerceIn
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref
import androidx.activity.compose.BackHandler
import video.pose.app.summary.DaySummariesSurface
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.album.threads.VideoThreadCardModel
import video.pose.app.album.threads.cards
import kotlinx.coroutines.flow.flowOf
import video.pose.app.calls.CallTimelineEntry
import video.pose.app.chat.ChatGraph
import video.pose.app.chat.readBy
import video.pose.app.speech.SpeechItem
import video.pose.app.speech.SpeechTranscriptRow
import video.pose.app.speech.SpeechTranscriptsController
import video.pose.app.speech.TalkTranslation
import video.pose.app.speech.TalkTranslationsController
import video.pose.app.ui.FrameAdmission
import video.pose.app.ui.LocalFrameAdmission
import video.pose.app.ui.TalkVisibleDisposer
import video.pose.app.ui.album.EmptyAlbumClips
import video.pose.app.ui.album.TranscriptsDisposeEffect
import video.pose.app.ui.calls.CallBarAction
import video.pose.app.ui.calls.CallCardStrip
import video.pose.app.ui.calls.CallEntryActions
import video.pose.app.ui.calls.CallsUiModel
import video.pose.app.ui.calls.LocalCallEntryActions
import video.pose.app.ui.calls.LocalCallStarter
import video.pose.app.ui.calls.LocalCallsParts
import video.pose.app.ui.calls.deletableCallIds
import video.pose.app.ui.calls.rememberCallsUi
import video.pose.app.ui.home.GroupBar
import video.pose.app.ui.loadTalkPicture
import video.pose.app.ui.t
import video.pose.app.ui.talk.schedule.ScheduleCreateDraft
import video.pose.app.ui.talk.schedule.ScheduleCreateFlow
import video.pose.app.ui.talk.schedule.LocalScheduleEnv
import video.pose.app.ui.talk.schedule.ScheduleDivider
import video.pose.app.ui.talk.schedule.TalkScheduleRow
import video.pose.app.ui.talk.schedule.rememberScheduleHost
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseSheet

/**
 * The Chat tab's conversation for the channel selected in Talk, from the app's graph: the view model's
 * state and actions, its pictures, the talk transcripts and translations, and its visibility while shown.
 */
@Composable
internal fun TalkConversationHost(
    graph: AppGraph,
    vm: ChatGraph.TalkViewModel,
    source: State<TalkModel>,
    onGroups: () -> Unit,
    onSettings: () -> Unit,
    onOpenVideoThread: (VideoThreadCardModel, Boolean) -> Unit,
) {
    // Keyed on the view model, so each view model gets its own onVisible(true) when it is shown;
    // what happens on leave is left to the DisposableEffectResult that TalkVisibleDisposer
    // returns.
    DisposableEffect(vm) {
        vm.onVisible(true)
        TalkVisibleDisposer(vm)
    }
    // Computed again only when existingMount() changes; it is null when the graph has no speech
    // surfaces, and every consumer below accepts a null controller.
    val transcripts = remember(graph.existingMount()) { graph.speechSurfaces()?.talk }
    // The run cards' titles here and which of them open here, from the album's clips.
    val clips = (graph.albumParts?.clips ?: EmptyAlbumClips).clips.collectAsState()
    // Keyed on the two State holders, not their values; derivedStateOf then computes again
    // whenever the model or the clips change, and each time it returns a copy of the model with
    // runTitles and runOpenableIds filled in.
    val withRuns = remember(source, clips) {
        derivedStateOf {
            val model = source.value
            // A row without a run gives null, which is not true, so only rows whose run is
            // playable here get into runOpenableIds.
            model.copy(runTitles = talkRunTitles(clips.value, model.rows),
                runOpenableIds = model.rows.filter { row -> row.run?.let { runPlayableHere(clips.value, it) } == true }.map { it.id }.toSet())
        }
    }
    // The video threads' cards of the channel open in talk (its lane), placed among its messages.
    val group = source.value.groups.firstOrNull { it.selected }
    // The flow is rebuilt when the sync object, the selected channel or its generation changes;
    // with no lane or no sync it falls back to a single empty list, so the list of cards is never
    // null.
    val cards by remember(graph.videoCommentsSync(), group?.id, group?.generation) {
        graph.videoThreadScope()?.let { lane -> graph.videoCommentsSync()?.cards(lane) } ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    // Opened from a day summary's message link: Back returns to the summary while it asks, and leaving clears that.
    val summaries = graph.chat.value?.daySummaries
    // Keyed on the summaries surface, so a different surface disposes the old handler and gets a
    // new one.
    DisposableEffect(summaries) { SummaryLeaveDisposable(summaries) }
    // With no summaries surface, a remembered constant false flow stands in, so the state
    // collected here stays false and the BackHandler below stays disabled.
    val returnToSummary by (summaries?.returnToSummary ?: remember { MutableStateFlow(false) }).collectAsState()
    // Takes Back only while returnToSummary is true; otherwise Back goes on to the handlers below
    // it.
    BackHandler(returnToSummary) { summaries?.backToSummary() }
    TalkConversation(withRuns, vm.actions, { loadTalkPicture(vm, it) }, transcripts, graph.talkTranslations, onGroups, onSettings,
        cards, onOpenVideoThread, summaries)
}

/**
 * The channel's messages with its call items at their times and its video threads' cards at their activity
 * ([placeVideoThreadCards]), then the texts still waiting to be sent.
 */
internal fun talkConversationItems(
    rows: List<TalkRow>, calls: List<CallTimelineEntry>, pending: List<TalkPendingText>,
    cards: List<VideoThreadCardModel> = emptyList(), historyComplete: Boolean = true, historyFloorSeq: Long? = null,
): List<TalkItem> {
    // Calls are sorted by time and taken from the front as the rows go by, so the merge
    // interleaves correctly only when rows come in ascending sentAtMs order.
    val waiting = ArrayDeque(calls.sortedBy { it.at })
    // The loop reads slots[index] for each row and then slots.last() once more, so the code
    // expects one slot of cards per row plus a final slot after the last row; with no rows, that
    // final slot is the only one.
    val slots = placeVideoThreadCards(rows.map { it.serverSeq }, cards, historyComplete, historyFloorSeq)
    val items = ArrayList<TalkItem>()
    for ((index, row) in rows.withIndex()) {
        // A call with at equal to or earlier than the row's time goes before that row. Example:
        // calls at 100 and 250 and rows sent at 200 and 300 give call 100, row 200, call 250, row
        // 300.
        while (waiting.isNotEmpty() && waiting.first().at <= row.sentAtMs) items += TalkItem.Call(waiting.removeFirst())
        slots[index].mapTo(items) { TalkItem.VideoThread(it) }
        items += TalkItem.Message(row)
    }
    // Calls later than the newest row follow it, then the final slot's cards; texts still waiting
    // to be sent always come last.
    waiting.mapTo(items) { TalkItem.Call(it) }
    slots.last().mapTo(items) { TalkItem.VideoThread(it) }
    pending.mapTo(items) { TalkItem.Pending(it) }
    return items
}

/**
 * A conversation: its bar ([TalkConversationBar]), the pinned message and schedule, the messages with the
 * channel's call items, and the composer. A message's long press opens its menu.
 */
@Composable
internal fun TalkConversation(
    source: State<TalkModel>,
    actions: TalkActions,
    loadPicture: suspend (String) -> ImageBitmap?,
    transcripts: SpeechTranscriptsController?,
    translations: TalkTranslationsController?,
    onGroups: () -> Unit,
    onSettings: () -> Unit,
    cards: List<VideoThreadCardModel>,
    onOpenVideoThread: (VideoThreadCardModel, Boolean) -> Unit,
    summaries: DaySummariesSurface? = null,
) {
    val model by rememberTalkPageModel(source)
    // Only the playing voice id and the read positions are read as their own selected states,
    // separate from the page model.
    val playingVoice by source.talkSelect { it.playingVoiceId }
    val readPositions by source.talkSelect { it.readPositions }
    val ui = rememberConversationUiState()
    val latestActions = rememberUpdatedState(actions)
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val group = model.groups.firstOrNull { it.selected }
    // Index into pictures of the picture open in the viewer; null means the viewer is closed.
    val viewing = remember { mutableStateOf<Int?>(null) }
    var editing by remember { mutableStateOf<String?>(null) }
    var infoFor by remember { mutableStateOf<String?>(null) }
    // Only this flag survives a configuration change; the schedule drafts below are kept per
    // channel id in memory only.
    var scheduling by rememberSaveable { mutableStateOf(false) }
    val scheduleDrafts = remember { mutableStateOf(mapOf<String, ScheduleCreateDraft>()) }
    // Call UI exists only when both the calls parts and a call starter are provided; otherwise
    // calls is null and the bar, strip and call items get nothing. A channel without a generation
    // passes 0.
    val calls: CallsUiModel? = LocalCallsParts.current?.let { parts ->
        LocalCallStarter.current?.let { starter ->
            rememberCallsUi(parts, starter, group?.id, group?.generation ?: 0L, group?.archived == true)
        }
    }
    val names = remember(model.members) { model.members.associate { it.device to talkMemberName(it) } }
    // Remembered on names, so the lookup keeps its identity while members stay the same and does
    // not restart what depends on it.
    val nameOf: (String) -> String? = remember(names) { { names[it] } }
    // An open search bar with a blank query still shows the full conversation; only a non-blank
    // query switches to results.
    val searching = ui.searching && ui.query.isNotBlank()
    val items = remember(model.rows, calls?.timeline, model.pendingTexts, searching, ui.query, cards) {
        // Search results are reversed and turned into message items only, with no calls, cards or
        // unsent texts. History counts as complete when there are no older messages to load.
        if (searching) talkSearch(model.rows, ui.query, nameOf).asReversed().map { TalkItem.Message(it) }
        else talkConversationItems(model.rows, calls?.timeline.orEmpty(), model.pendingTexts, cards, !model.olderMore, model.historyFloorSeq)
    }
    // Blob ids of picture rows in list order; the viewer's start index and onPicture both index
    // into this list.
    val pictures = model.rows.mapNotNull { row -> row.pictureBlobId?.takeIf { row.kind == "picture" } }
    // True while any menu, sheet, scheduling flow or the picture viewer covers the list; it is
    // passed as State so the long-running seen and speech loops read the current value.
    val covered = rememberUpdatedState(
        ui.menuFor != null || ui.forwardFor != null || ui.membersOpen || ui.attachOpen || infoFor != null || scheduling ||
            viewing.value != null,
    )
    // An id that is not in items does nothing; a failing scroll, such as one cancelled when the
    // scope ends, is swallowed by runCatching.
    val jump = { id: String ->
        val at = items.indexOfFirst { it.key == id }
        if (at >= 0) scope.launch { runCatching { ui.listState.scrollToItem(at) } }
    }

    // A draft the view model hands back (a send it refused) returns to the composer once.
    LaunchedEffect(model.restoreDraft?.token) {
        val restore = model.restoreDraft ?: return@LaunchedEffect
        // The token check stops the same refused draft from filling the composer a second time if
        // the effect runs again before the view model drops it.
        if (restore.token == ui.lastConsumedToken) return@LaunchedEffect
        ui.setDraft(MentionDraft.parse(restore.text, nameOf))
        ui.lastConsumedToken = restore.token
        actions.consumeDraftRestore(restore.token)
    }
    // The last row growing once laid out (a picture loading, a translation or transcript showing) stays in view while pinned.
    val pin = remember { Ref.ObjectRef<ChatListPin>().apply { element = ChatListPin(pinned = true, height = 0) } }
    // The newest item shows as it comes, while the list is pinned to its end, and on a channel newly shown (the list is
    // shared by the channels).
    val endOf = remember { Ref.ObjectRef<String?>() }
    LaunchedEffect(items.size, searching) {
        // Runs only when the item count or search mode changes. It scrolls to the last item on the
        // first scroll, while pinned, or when the channel differs from endOf. It records both only
        // when the scroll succeeds, so a failed first scroll is tried again on the next change.
        if (items.isNotEmpty() && !searching && (!ui.didInitialScroll || pin.element.pinned || endOf.element != group?.id)) runCatching { ui.listState.scrollToItem(items.lastIndex) }.onSuccess { ui.didInitialScroll = true; endOf.element = group?.id }
    }
    LaunchedEffect(ui.listState) {
        // Emits the last item's size when the last visible item is the last in the list, else 0,
        // paired with whether the list is at its end; TalkPinScroller uses these to keep a growing
        // last row in view.
        snapshotFlow {
            val info = ui.listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.takeIf { it.index == info.totalItemsCount - 1 }?.size ?: 0) to !ui.listState.canScrollForward
        }.collect(TalkPinScroller(pin, ui, scope, ui.listState))
    }
    // A day summary's message link shows its message once it is listed, then is handled.
    val summaryFocus by (summaries?.focus ?: remember { MutableStateFlow(null) }).collectAsState()
    // Keyed on the item count too, so a link to a message not listed yet waits and is tried again
    // as more items arrive; focusHandled is called only once the message is in items.
    LaunchedEffect(summaryFocus, items.size) {
        val focus = summaryFocus ?: return@LaunchedEffect
        if (items.none { it.key == focus.id }) return@LaunchedEffect
        jump(focus.id)
        summaries?.focusHandled(focus)
    }

    val scheduleHost = rememberScheduleHost(model, actions, visible = true)
    // Nothing inside is drawn while the model is still loading.
    TalkDrawGate(ready = !model.loading) {
        // Wrapped in State so the speech, seen and read loops started below read the current frame
        // admission without restarting.
        val admission = rememberUpdatedState(LocalFrameAdmission.current)
        val speech by TalkSpeechAndSeen(model, ui, transcripts, translations, group?.id, covered, admission, latestActions)
        // Without a translations controller an empty remembered map stands in, so translated[id]
        // is simply null.
        val translated by (translations?.items ?: remember { MutableStateFlow(emptyMap<String, TalkTranslation>()) }).collectAsState()
        // Built again when rows, ready blobs or items change. callShown finds a call either as its
        // own card or inside a fold of calls in the current items.
        val quotes = remember(model.rows, model.readyBlobs, items) {
            TalkQuoteEnv(
                original = { id -> model.rows.firstOrNull { it.id == id } },
                callShown = { id -> items.any { (it as? TalkItem.Call)?.entry?.let { e -> e is CallTimelineEntry.Card && e.callId == id || e is CallTimelineEntry.Fold && e.calls.any { c -> c.callId == id } } == true } },
                ready = { it in model.readyBlobs },
                load = loadPicture,
                onJump = { jump(it.id) },
            )
        }
        // The entry actions given to call items keep the outer delete and select but replace the
        // middle action with quoting the call into the composer; with no outer actions provided,
        // it stays null.
        CompositionLocalProvider(
            LocalTalkMentions provides TalkMentionEnv(model.selfId, nameOf),
            LocalTalkQuotes provides quotes,
            // A call's menu quotes it into the composer, beside the channel's own call actions.
            LocalCallEntryActions provides LocalCallEntryActions.current?.let { entries ->
                CallEntryActions(entries.delete, { id -> talkQuoteOfCall(id)?.let { ui.startQuote(it, group?.id) } }, entries.select)
            },
            LocalScheduleEnv provides scheduleHost.env,
            LocalChatFiles provides actions.files(),
            LocalChatFilesUpload provides (actions.files() != null),
        ) {
            TalkSaveToasts(actions)
            Column(Modifier.fillMaxSize()) {
                TalkConversationBar(model, ui, calls, onGroups, onSettings, actions::acknowledgeNotice)
                CallCardStrip(calls)
                if (ui.searching) {
                    OutlinedTextField(
                        ui.query, { ui.query = it }, Modifier.fillMaxWidth().padding(horizontal = Pose.gutter), singleLine = true,
                        placeholder = { Text(t("Search in chat", "搜索聊天记录")) },
                    )
                }
                // Only the newest pin shows. Its preview uses the loaded row's current text when
                // that row is in model.rows and falls back to the pin's stored preview otherwise.
                model.pins.lastOrNull()?.let { pin ->
                    val preview = model.rows.firstOrNull { it.id == pin.id }?.let(::talkPinPreview) ?: pin.preview
                    Text(
                        "\uD83D\uDCCC $preview",
                        Modifier.fillMaxWidth().clickable { jump(pin.id) }.padding(horizontal = Pose.gutter, vertical = 8.dp),
                        color = Pose.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (scheduleHost.choice != null) {
                    scheduleHost.Pinned()
                    ScheduleDivider()
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = ui.listState) {
                    // Keys keep each item's state attached to it as items are inserted between
                    // others; the class name as content type lets only composables of the same
                    // item kind be reused for each other.
                    items(items, key = { it.key }, contentType = { it::class.simpleName }) { item ->
                        when (item) {
                            is TalkItem.Message -> TalkMessage(
                                item.row, model, ui, latestActions.value,
                                playing = playingVoice == item.row.id,
                                speech = speech, transcripts = transcripts, translation = translated[item.row.id],
                                readers = if (item.row.id == model.rows.lastOrNull { it.own && it.serverSeq != null }?.id) {
                                    readBy(item.row.serverSeq ?: 0L, readPositions, model.selfId)
                                } else emptyList(),
                                loadPicture = loadPicture,
                                onPicture = { blob -> viewing.value = pictures.indexOf(blob).takeIf { it >= 0 } },
                            )
                            is TalkItem.Call -> TalkCallItem(item.entry, calls, ui.selecting, ui.selected) { keys ->
                                ui.selected = if (keys.all { it in ui.selected }) ui.selected - keys.toSet() else ui.selected + keys
                            }
                            is TalkItem.VideoThread -> Box(Modifier.fillMaxWidth().padding(horizontal = talkRowGutter, vertical = 4.dp)) {
                                TalkVideoThreadCard(item.card, null, OpenVideoThreadAction(onOpenVideoThread, item),
                                    OpenVideoThreadFlaggedAction(onOpenVideoThread, item))
                            }
                            is TalkItem.Pending -> Text(
                                item.pending.text, Modifier.fillMaxWidth().padding(horizontal = talkRowGutter, vertical = 4.dp),
                                color = Pose.textSecondary, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.End,
                            )
                            else -> Unit
                        }
                    }
                }
                TalkListenLine(source)
                TalkTypingStateLine(source)
                TalkUnheardBar(model, actions)
                if (ui.selecting) {
                    TalkSelectionBar(model, ui, calls?.timeline.orEmpty(), group?.id, actions)
                } else {
                    // While choosing messages the composer is replaced by the selection bar, which
                    // ends selection through ui.endSelection.
                    TalkComposer(model, ui, actions, editing) { editing = null }
                }
            }
            scheduleHost.Overlays()
            ui.menuFor?.let { id ->
                val row = model.rows.firstOrNull { it.id == id }
                // If the row has left model.rows while its menu is open, the menu closes instead
                // of drawing.
                if (row == null) ui.menuFor = null else TalkMessageMenu(row, model, onDismiss = { ui.menuFor = null }, onReact = { emoji ->
                    ui.menuFor = null
                    actions.react(row.id, emoji)
                }, onBasics = { choice ->
                    ui.menuFor = null
                    when (choice) {
                        // Reactions come from the emoji row through onReact, so the REACT entry of
                        // the basics needs no action here.
                        TalkBasicsItem.REACT -> Unit
                        // The clipboard gets the text with mentions rendered as names, the same
                        // text the bubble shows.
                        TalkBasicsItem.COPY -> row.text?.let { clipboard.setText(AnnotatedString(TalkMentions.render(it, model.selfId, nameOf).text)) }
                        // Editing drops any quote and loads the message text with its mentions
                        // parsed back into chips.
                        TalkBasicsItem.EDIT -> { editing = row.id; ui.quote = null; ui.setDraft(MentionDraft.parse(row.text.orEmpty(), nameOf)) }
                        TalkBasicsItem.PIN -> actions.setPinned(row.id, !row.pinned)
                    }
                }) { choice ->
                    ui.menuFor = null
                    when (choice) {
                        TalkMenuItem.QUOTE -> talkQuoteOf(row, model.runTitles[row.id], nameOf)?.let { ui.startQuote(it, group?.id) }
                        TalkMenuItem.FORWARD -> ui.forwardFor = row.id
                        TalkMenuItem.SHARE -> actions.shareMessage(row.id)
                        // Reads and message status are requested before the info sheet opens, so
                        // the sheet fills in from the model as they arrive.
                        TalkMenuItem.INFO -> { actions.loadReads(); actions.loadMessageStatus(row.id); infoFor = row.id }
                        TalkMenuItem.SAVE -> actions.files()?.saveVoice(row.id)
                        TalkMenuItem.SELECT -> { ui.selecting = true; ui.selected = setOf(row.id) }
                        // Deleting needs a selected channel; with none, the choice only closes the
                        // menu.
                        TalkMenuItem.DELETE -> group?.let { actions.deleteEntries(talkEntryRefs(listOf(row.id), setOf(row.id)), it.id) }
                    }
                }
            }
            ui.forwardFor?.let { id ->
                PoseSheet({ ui.forwardFor = null }) {
                    Text(t("Forward to", "转发到"), style = MaterialTheme.typography.titleMedium, color = Pose.textPrimary)
                    // Only channels that talkForwardTarget accepts are listed; choosing one closes
                    // the sheet before forwarding.
                    model.groups.filter(::talkForwardTarget).forEach { target ->
                        TalkNavRow(talkGroupRowName(target)) {
                            ui.forwardFor = null
                            actions.forwardMessage(id, target.id)
                        }
                    }
                }
            }
            // The sheet closes when the message is no longer in model.rows.
            infoFor?.let { id -> model.rows.firstOrNull { it.id == id }?.let { TalkMessageInfoStateSheet(it, source) { infoFor = null } } }
            if (ui.membersOpen) {
                TalkMembersSheet(model, actions, onManage = { ui.membersOpen = false }, onDismiss = { ui.membersOpen = false },
                    onMention = { ui.membersOpen = false; actions.requestMention(it) })
            }
            if (ui.attachOpen) {
                PoseSheet({ ui.attachOpen = false }) {
                    TalkMenuLine(t("Picture", "图片")) { ui.attachOpen = false; actions.attachPicture(false) }
                    TalkMenuLine(t("Video", "视频")) { ui.attachOpen = false; actions.attachRun() }
                    TalkMenuLine(t("Schedule", "日程")) { ui.attachOpen = false; scheduling = true }
                }
            }
            // Drafts are stored per channel id, so leaving the flow and coming back to the same
            // channel reopens the unfinished schedule; a null draft or a consumed one removes that
            // channel's entry.
            if (scheduling && group != null) {
                ScheduleCreateFlow(
                    actions, group.id, scheduleDrafts.value[group.id],
                    onDraft = { draft ->
                        scheduleDrafts.value = if (draft == null) scheduleDrafts.value - group.id else scheduleDrafts.value + (group.id to draft)
                    },
                    onConsumed = { scheduleDrafts.value -= group.id },
                    onDismiss = { scheduling = false },
                )
            }
            // The viewer works on blob ids; the lambda maps a blob back to the id of its picture
            // message, or null if no such row is listed.
            viewing.value?.let { start -> TalkPictureView(pictures, start, loadPicture, actions,
                { blob -> model.rows.firstOrNull { it.kind == "picture" && it.pictureBlobId == blob }?.id }, onClose = { viewing.value = null }) }
        }
    }
}

/**
 * The conversation's top bar: the channel switcher with the talk notice (the first commit's [GroupBar]),
 * then the channel's call ([CallBarAction]), search and members ([TalkBarSearch], [TalkBarMembers]) before Settings.
 */
@Composable
internal fun TalkConversationBar(
    model: TalkModel,
    ui: ConversationUiState,
    calls: CallsUiModel?,
    onGroups: () -> Unit,
    onSettings: () -> Unit,
    onNotice: () -> Unit,
) {
    // The leading slot puts the call action first, then search and members, before GroupBar's own
    // Settings.
    GroupBar(model, onGroups, onSettings, onNotice = onNotice, leading = {
        CallBarAction(calls)
        TalkBarSearch(model, ui)
        TalkBarMembers(model, ui)
    })
}

/**
 * What the conversation hands on while shown: the rows on screen to the talk transcripts and translations,
 * unread rows seen long enough, and the newest message read once the list's end shows. Answers the transcripts.
 */
@Composable
private fun TalkSpeechAndSeen(
    model: TalkModel,
    ui: ConversationUiState,
    transcripts: SpeechTranscriptsController?,
    translations: TalkTranslationsController?,
    group: String?,
    covered: State<Boolean>,
    admission: State<FrameAdmission?>,
    actions: State<TalkActions>,
): State<Map<String, SpeechItem>> {
    // Held as updated State because the derived states below are remembered once and must still
    // see the current rows and recording flag.
    val rows = rememberUpdatedState(model.rows)
    val recording = rememberUpdatedState(model.recording)
    val visibleIndices = remember {
        derivedStateOf {
            // Maps each visible list key to its row's index; keys that match no row id, such as
            // calls and cards, drop out.
            val at = rows.value.withIndex().associate { it.value.id to it.index }
            ui.listState.layoutInfo.visibleItemsInfo.mapNotNull { at[it.key] }
        }
    }
    // Computed again only when the transcripts controller changes; inside, it follows covered,
    // recording, rows and the visible indices.
    val speechDesired = remember(transcripts) {
        derivedStateOf { talkSpeechDesired(transcripts != null, covered.value, recording.value, rows.value, visibleIndices.value) }
    }
    // Runs for as long as this controller is in use and restarts with a new one; with no
    // controller nothing is collected.
    LaunchedEffect(transcripts) { transcripts?.let { collectChatSources(it, admission, speechDesired) } }
    DisposableEffect(transcripts) { TranscriptsDisposeEffect(transcripts) }
    val speech = (transcripts?.items ?: remember { MutableStateFlow(emptyMap<String, SpeechItem>()) }).collectAsState()
    val translationIds = remember {
        derivedStateOf { talkTranslationIds(covered.value, recording.value, rows.value, visibleIndices.value, speech.value) }
    }
    // Translations are collected only when there is both a controller and a selected channel, and
    // restart when either changes.
    LaunchedEffect(translations, group) {
        if (translations != null && group != null) collectTranslationIds(translations, admission, translationIds, group)
    }
    // Ids of the unread rows, computed again whenever rows change, for the seen loop to check
    // against what is on screen.
    val unread = remember { derivedStateOf { rows.value.filter { it.unread }.map { it.id }.toSet() } }
    // A row counts as seen only after it stays visible for SEEN_DWELL_MS; the loop also reads
    // covered and admission, so it can leave out time when the list is hidden.
    LaunchedEffect(ui.listState) { talkSeenLoop(TalkSeenDwell(SEEN_DWELL_MS), ui.listState, unread, covered, admission, actions) }
    val newest = model.rows.mapNotNull { it.serverSeq }.maxOrNull()
    // Each new highest server sequence restarts the effect, which cancels a read receipt still
    // waiting for an older one; with no sequenced rows nothing is sent.
    LaunchedEffect(newest) { if (newest != null) talkReadReceipt(SEEN_DWELL_MS, newest, ui.listState, covered, admission, actions) }
    return speech
}

/** How long an unread row stays on screen before it counts as seen. */
private const val SEEN_DWELL_MS = 500L

/** One message: its sender, quote, body, transcript, translation, reactions and, under this phone's newest, its readers. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TalkMessage(
    row: TalkRow,
    model: TalkModel,
    ui: ConversationUiState,
    actions: TalkActions,
    playing: Boolean,
    speech: Map<String, SpeechItem>,
    transcripts: SpeechTranscriptsController?,
    translation: TalkTranslation?,
    readers: List<String>,
    loadPicture: suspend (String) -> ImageBitmap?,
    onPicture: (String) -> Unit,
) {
    val chosen = row.id in ui.selected
    // No menu opens while choosing messages or for a withdrawn message.
    val longPress = { if (!ui.selecting && row.kind != "withdraw") ui.menuFor = row.id }
    // Outside selection a plain tap on the row does nothing; taps on pictures, runs, links and
    // comparisons go through open instead.
    val tap = { if (ui.selecting) ui.selected = if (chosen) ui.selected - row.id else ui.selected + row.id }
    // A tap opens what the message carries, except while choosing messages.
    fun open(block: () -> Unit): () -> Unit = { if (ui.selecting) tap() else block() }
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = tap, onLongClick = longPress)
            .padding(horizontal = talkRowGutter, vertical = 4.dp),
        horizontalArrangement = if (row.own) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (ui.selecting) TalkCheckCircle(chosen)
        // fill = false lets a short bubble keep its own width while the weight still stops a long
        // one from taking more than the space left over.
        Column(Modifier.weight(1f, fill = false), horizontalAlignment = if (row.own) Alignment.End else Alignment.Start) {
            row.name?.let { Text(it, color = Pose.textSecondary, style = MaterialTheme.typography.labelSmall) }
            row.quote?.let { TalkQuoteBlock(it) }
            // A bubble is at most 300.dp wide, and own messages get the primary tint as
            // background.
            val bubble = Modifier.widthIn(max = 300.dp).clip(TalkCardShape)
                .background(if (row.own) Pose.primaryTint else Pose.surface)
            val inside = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
            when (row.kind) {
                "file" -> TalkFileCard(row, model.recording, longPress)
                "schedule" -> TalkScheduleRow(row, longPress)
                "picture" -> Column(bubble.then(inside)) {
                    val blob = row.pictureBlobId
                    val ready = blob != null && blob in model.readyBlobs
                    // Loads only once the blob is among the ready blobs; until then the picture is
                    // null and the box shows just the sunken background. A change of blob or
                    // readiness loads again.
                    val picture by produceState<ImageBitmap?>(null, blob, ready) { value = if (ready) loadPicture(blob) else null }
                    Box(
                        Modifier.size(160.dp).clip(RoundedCornerShape(8.dp)).background(Pose.sunken)
                            .combinedClickable(onClick = open { blob?.let { actions.openPicture(it); onPicture(it) } }, onLongClick = longPress)
                            .semantics { contentDescription = t("[Picture]", "[图片]") },
                    ) {
                        picture?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    }
                    TalkText(row)
                }
                "voice" -> Column(bubble.then(inside)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The same button plays or stops, chosen by whether this row is the
                        // playing voice.
                        IconButton({ if (playing) actions.stopVoice(row.id) else actions.playVoice(row.id) }) {
                            Icon(if (playing) Icons.Rounded.Stop else Icons.Rounded.PlayArrow, t("[Voice]", "[语音]"), tint = Pose.primary)
                        }
                        row.voiceDurationMs?.let { Text(talkQuoteClock(it), color = Pose.textPrimary) }
                    }
                    row.speech?.let { source ->
                        var folded by rememberSaveable(source.key) { mutableStateOf(false) }
                        val clipboard = LocalClipboardManager.current
                        SpeechTranscriptRow(
                            speech[source.key], folded, { folded = !folded }, { clipboard.setText(AnnotatedString(it)) },
                            { transcripts?.retry(source) },
                        )
                    }
                }
                "comparison" -> TalkCardLine(row.comparison?.title ?: t("[Comparison]", "[对比]"),
                    bubble.combinedClickable(onClick = open { actions.openComparison(row.id) }, onLongClick = longPress).then(inside))
                "run" -> TalkCardLine(model.runTitles[row.id] ?: row.run?.title ?: t("[Video]", "[视频]"),
                    bubble.combinedClickable(onClick = open { row.run?.let(actions::openRun) }, onLongClick = longPress).then(inside))
                "link" -> TalkCardLine(row.link?.title ?: row.link?.url ?: t("[Link]", "[链接]"),
                    bubble.combinedClickable(onClick = open { actions.openLink(row.id) }, onLongClick = longPress).then(inside))
                "withdraw" -> Text(t("Message withdrawn", "消息已撤回"), color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
                else -> Box(bubble.then(inside)) { TalkText(row) }
            }
            TalkTranslationLine(translation)
            // Tapping a reaction this phone already gave sends null, removing it; tapping another
            // sends its emoji.
            if (row.reactions.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    row.reactions.forEach { reaction ->
                        Text(
                            "${reaction.emoji} ${reaction.count}",
                            Modifier.clip(RoundedCornerShape(12.dp)).background(if (reaction.mine) Pose.primaryTint else Pose.sunken)
                                .clickable { actions.react(row.id, if (reaction.mine) null else reaction.emoji) }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Pose.textPrimary, style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
            TalkReadAvatars(readers)
        }
    }
}

/** A card's one line: what a run, link or comparison message opens. */
@Composable
private fun TalkCardLine(text: String, modifier: Modifier) {
    Text(text, modifier, color = Pose.primary, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
}

/** The text of a row, its mentions shown as names. */
@Composable
private fun TalkText(row: TalkRow) {
    // A row with null or empty text draws nothing at all.
    val text = row.text?.takeIf { it.isNotEmpty() } ?: return
    val env = LocalTalkMentions.current
    Text(TalkMentions.render(text, env.selfId, env.nameOf).text, color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
}

/** One choice of a conversation's sheet. */
@Composable
private fun TalkMenuLine(label: String, onClick: () -> Unit) {
    Text(
        label, Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = onClick).padding(vertical = 12.dp),
        color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge,
    )
}

/** A message's menu: the reactions, then what its kind allows ([talkBasicsMenu], then [talkMessageMenu]). */
@Composable
private fun TalkMessageMenu(
    row: TalkRow,
    model: TalkModel,
    onDismiss: () -> Unit,
    onReact: (String) -> Unit,
    onBasics: (TalkBasicsItem) -> Unit,
    onChoice: (TalkMenuItem) -> Unit,
) {
    val context = LocalContext.current
    val basics = talkBasicsMenu(row, model)
    PoseSheet(onDismiss) {
        if (TalkBasicsItem.REACT in basics) {
            // Recent emoji come first, then the full list; distinct keeps the first time each one
            // occurs, so a recent emoji appears only in the recents' place.
            val emojis = remember { (TalkEmojiRecents.read(context) + TalkEmojiList.all).distinct() }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                items(emojis) { emoji ->
                    Text(
                        emoji, Modifier.clip(RoundedCornerShape(12.dp)).clickable {
                            // The emoji becomes recent before the reaction goes out, so the next
                            // menu lists it first.
                            TalkEmojiRecents.push(context, emoji)
                            onReact(emoji)
                        }.padding(8.dp),
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
        }
        // Basics are drawn in the order talkBasicsMenu gives them, before the kind's own choices
        // from talkMessageMenu.
        for (item in basics) when (item) {
            TalkBasicsItem.REACT -> Unit
            TalkBasicsItem.COPY -> TalkMenuLine(t("Copy", "复制")) { onBasics(item) }
            TalkBasicsItem.EDIT -> TalkMenuLine(t("Edit", "编辑")) { onBasics(item) }
            TalkBasicsItem.PIN -> TalkMenuLine(if (row.pinned) t("Unpin", "取消置顶") else t("Pin", "置顶")) { onBasics(item) }
        }
        for (item in talkMessageMenu(row, model)) when (item) {
            TalkMenuItem.QUOTE -> TalkMenuLine(t("Quote", "引用")) { onChoice(item) }
            TalkMenuItem.FORWARD -> TalkMenuLine(t("Forward", "转发")) { onChoice(item) }
            TalkMenuItem.SHARE -> TalkMenuLine(t("Share", "分享")) { onChoice(item) }
            TalkMenuItem.INFO -> TalkMenuLine(t("Info", "详情")) { onChoice(item) }
            TalkMenuItem.SAVE -> TalkMenuLine(t("Save", "保存")) { onChoice(item) }
            TalkMenuItem.SELECT -> TalkMenuLine(t("Select", "选择")) { onChoice(item) }
            TalkMenuItem.DELETE -> TalkMenuLine(t("Delete", "删除")) { onChoice(item) }
        }
    }
}

/** While choosing: how many are chosen, Delete for what may be deleted (messages and ended calls), and Cancel. */
@Composable
private fun TalkSelectionBar(
    model: TalkModel,
    ui: ConversationUiState,
    calls: List<CallTimelineEntry>,
    group: String?,
    actions: TalkActions,
) {
    // Selection can include rows that may not be deleted; only deletable rows and call keys, which
    // are CALL_KEY followed by a call id, make it into the refs.
    val deletable = model.rows.filter { talkDeletable(it, model) }.map { it.id }.toSet()
    val callKeys = calls.flatMap { it.deletableCallIds() }.map { CALL_KEY + it }.toSet()
    val refs = talkEntryRefs(ui.selected.filter { it in deletable || it in callKeys }, deletable)
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = Pose.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count shows everything selected, including items that will not be deleted.
        Text(t("{n} selected", "已选 {n} 项", "n" to ui.selected.size), Modifier.weight(1f), color = Pose.textPrimary)
        TextButton({
            // Selection ends after the button is pressed; the button is disabled when there is no
            // channel or nothing deletable.
            if (group != null) actions.deleteEntries(refs, group)
            ui.endSelection()
        }, enabled = refs.isNotEmpty() && group != null) { Text(t("Delete", "删除"), color = Pose.recordDot) }
        TextButton(ui::endSelection) { Text(t("Cancel", "取消"), color = Pose.primary) }
    }
}

/**
 * The composer: the pictures waiting to go, the quote or the message being edited, the members a pure @ offers, then
 * Attach (pictures, a video, a schedule), the text with its mention chips, the talk control and Send.
 */
@Composable
private fun TalkComposer(
    model: TalkModel,
    ui: ConversationUiState,
    actions: TalkActions,
    editing: String?,
    onEdited: () -> Unit,
) {
    val group = model.groups.firstOrNull { it.selected }?.id
    Column(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
        if (model.pendingPictures.isNotEmpty()) {
            LazyRow(Modifier.padding(horizontal = Pose.gutter), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(model.pendingPictures, key = { it.id }) { picture ->
                    Box(Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Pose.sunken)) {
                        picture.preview?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                        // A picture already sending has no remove button.
                        if (!picture.sending) {
                            Icon(
                                Icons.Rounded.Close, t("Remove", "移除"),
                                Modifier.align(Alignment.TopEnd).size(20.dp).clickable { actions.removePendingPicture(picture.id) },
                                tint = Pose.textPrimary,
                            )
                        }
                    }
                }
            }
        }
        // A quote belongs to the channel it was started in; after switching channels it is hidden
        // but not cleared, and it shows again on return.
        val quote = ui.quote?.takeIf { ui.quoteGroup == group }
        // Editing wins over a quote: while a message is being edited the quote bar is not drawn.
        if (editing != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = Pose.gutter), verticalAlignment = Alignment.CenterVertically) {
                Text(t("Edit message", "编辑消息"), Modifier.weight(1f), color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
                IconButton({ onEdited(); ui.setDraft(MentionDraft("")) }) { Icon(Icons.Rounded.Close, t("Cancel", "取消"), tint = Pose.textSecondary) }
            }
        } else if (quote != null) {
            TalkQuoteBar(quote, { ui.quote = null; ui.quoteGroup = null })
        }
        // The draft with its @mention chips ([TalkMentions]); a pure @ before the caret offers the channel's others.
        val draft = MentionDraft(ui.draft, ui.mentions)
        var selection by remember { mutableStateOf(TextRange(ui.draft.length)) }
        var shown by remember { mutableStateOf(ui.draft) }
        // When the draft is changed from outside, for example by a restored draft or by setDraft
        // after a send, the caret moves to the end. Example: a restored "hi @x" puts the caret at
        // 5.
        if (shown != ui.draft) {
            shown = ui.draft
            selection = TextRange(ui.draft.length)
        }
        // coerceIn keeps a stale caret inside the current text, for the case where the draft has
        // become shorter than the last selection.
        val field = TextFieldValue(ui.draft, selection.coerceIn(0, ui.draft.length))
        // Member suggestions are asked for only when the caret is a single point, not a range.
        val asked = if (field.selection.collapsed) TalkMentions.query(draft, field.selection.end) else null
        fun mention(member: TalkMember, replace: IntRange?) {
            // When insert returns null, the draft stays as it was.
            val next = TalkMentions.insert(MentionDraft(ui.draft, ui.mentions), member, replace) ?: return
            ui.setDraft(next)
            shown = next.text
            // The caret lands one past the inserted chip's end, found by the member's device.
            selection = TextRange(next.chips.first { it.device == member.device }.end + 1)
            actions.onComposerChanged(true)
        }
        // A mention asked from a members sheet (the conversation's or the People tab's) joins the draft once.
        LaunchedEffect(model.mentionRequest?.token) {
            // The token key lets each request be taken once; consumeMention is called even when
            // the device is no longer a member, so the request is dropped either way.
            val request = model.mentionRequest ?: return@LaunchedEffect
            model.members.firstOrNull { it.device == request.device }?.let { mention(it, null) }
            actions.consumeMention(request.token)
        }
        // A voice message held now goes with the composer's quote and mentions.
        DisposableEffect(quote) {
            // A voice message recorded now carries the composer's current quote; leaving the
            // composer or changing the quote clears the earlier one first.
            actions.setVoiceQuote(quote)
            onDispose { actions.setVoiceQuote(null) }
        }
        DisposableEffect(ui.mentions) {
            // Keyed on the chips only; the devices of the current mentions are handed on and
            // cleared on dispose.
            actions.setVoiceMentions(MentionDraft(ui.draft, ui.mentions).devices())
            onDispose { actions.setVoiceMentions(emptyList()) }
        }
        asked?.let { (at, query) ->
            Column(Modifier.padding(horizontal = Pose.gutter)) {
                TalkMentions.matches(query, model.members, draft).forEach { member ->
                    TalkMenuLine("@" + talkMemberName(member)) { mention(member, at until field.selection.end) }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ ui.attachOpen = true }) { Icon(Icons.Rounded.Add, t("Attach", "添加"), tint = Pose.textSecondary) }
            OutlinedTextField(
                field, { value ->
                    val edit = TalkMentions.applyEdit(MentionDraft(ui.draft, ui.mentions), value.text, ui.mentionSelected)
                    ui.draft = edit.draft.text
                    shown = edit.draft.text
                    ui.mentions = edit.draft.chips
                    ui.mentionSelected = edit.selected
                    selection = edit.caret?.let { TextRange(it) }
                        ?: if (value.selection.collapsed) TextRange(TalkMentions.snapCaret(edit.draft, value.selection.end)) else value.selection
                    // Tells the view model whether the composer holds text.
                    actions.onComposerChanged(edit.draft.text.isNotEmpty())
                },
                Modifier.weight(1f), placeholder = { Text(t("Message", "消息")) }, maxLines = 5,
                visualTransformation = TalkMentions.transformation(ui.mentions, ui.mentionSelected, Pose.colors),
            )
            // Each hold end clears the quote, since the voice message took it.
            TalkHoldControl(model, actions, onHoldEnd = { ui.quote = null; ui.quoteGroup = null })
            // Text can always be sent; without text, sending needs pictures not yet sending and is
            // off while editing.
            val canSend = ui.draft.isNotBlank() || (editing == null && model.pendingPictures.any { !it.sending })
            IconButton({
                val text = MentionDraft(ui.draft, ui.mentions).tokens().trim()
                // The order decides the send: an edit first, then pending pictures with the text
                // as caption, then a quoted text, then plain text. A quote is sent only when no
                // pictures are pending.
                when {
                    editing != null -> { actions.editText(editing, text); onEdited() }
                    model.pendingPictures.isNotEmpty() -> actions.sendPictures(text)
                    quote != null -> actions.sendQuotedText(text, quote)
                    else -> actions.sendText(text)
                }
                // After any send the quote, its channel and the draft are cleared and the composer
                // reports empty.
                ui.quote = null
                ui.quoteGroup = null
                ui.setDraft(MentionDraft(""))
                actions.onComposerChanged(false)
            }, enabled = canSend) {
                Icon(Icons.AutoMirrored.Rounded.Send, t("Send", "发送"), tint = if (canSend) Pose.primary else Pose.textDisabled)
            }
        }
    }
}

/**
 * Hold to talk ([talkHoldGesture]): a press records a voice message into the channel until it is let go (the first
 * press while listening is off only turns listening on); [onHoldEnd] follows each hold.
 */
@Composable
private fun TalkHoldControl(model: TalkModel, actions: TalkActions, onHoldEnd: () -> Unit) {
    val context = LocalContext.current
    // Set by the gesture while a finger is down; it colours the icon and marks hold ends.
    val holding = remember { mutableStateOf(false) }
    val actionsState = rememberUpdatedState(actions)
    // Held as updated State because pointerInput(Unit) never restarts, so the gesture must read
    // current values through these holders.
    val listenOff = rememberUpdatedState(!model.listen)
    val talkEnabled = rememberUpdatedState(model.talkDisabled == null && model.voiceSendable)
    val onListenTurnedOn = rememberUpdatedState {
        Toast.makeText(context, t("Listening is on: hold to talk", "已开启收听：按住说话"), Toast.LENGTH_SHORT).show()
    }
    // Disposal is left to HoldDisposeResult, which gets the hold state and the current actions.
    DisposableEffect(Unit) { HoldDisposeResult(holding, actionsState) }
    val holdEnded = rememberUpdatedState(onHoldEnd)
    // snapshotFlow emits only changes; drop(1) skips the first false, and the filter fires once
    // for each change from holding to not holding, so onHoldEnd runs after every hold.
    LaunchedEffect(Unit) { snapshotFlow { holding.value }.drop(1).filter { !it }.collect { holdEnded.value() } }
    Icon(
        Icons.Rounded.Mic, t("Hold to talk", "按住说话"),
        Modifier.size(48.dp).clip(CircleShape).background(if (holding.value) Pose.primaryTint else Color.Transparent)
            .pointerInput(Unit) { awaitEachGesture { talkHoldGesture(listenOff, actionsState, onListenTurnedOn, talkEnabled, holding) } }
            .padding(12.dp),
        tint = if (holding.value) Pose.recordDot else Pose.textSecondary,
    )
}
