package video.pose.app.summary

import android.content.SharedPreferences
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.stateIn

// Owns the live day-summaries presentation: the tab controller, the optional chat and
// facts, the seen dot, the caption language and the tab navigation requests. Android
// stays with the caller; the ports (foreground, language setters, seen store) are
// injected. Chat and facts live here so their per-group state outlives the Activity.
class DaySummariesSurface(
    remote: DaySummariesRemote,
    parentScope: CoroutineScope,
    captionMode: StateFlow<String>,
    captionLanguage: StateFlow<String?>,
    private val setCaptionMode: (String) -> Unit,
    private val setCaptionLanguage: (String) -> Unit,
    hints: Flow<Unit>,
    private val seenStore: SummarySeenStore,
    private val selectedGroup: suspend () -> String? = { null },
    private val foreground: () -> Boolean = { true },
    serial: CoroutineDispatcher = Dispatchers.Main.immediate,
    clock: () -> Long = System::currentTimeMillis,
    // Null → the system default zone, read each time it is needed.
    zone: ZoneId? = null,
    // Chat (opt-in): chatRemote doubles as the facts remote when it is a
    // ChannelFactsRemote.
    chatRemote: SummaryChatRemote? = null,
    principal: () -> String? = { null },
    actionPorts: () -> SummaryActionPorts? = { null },
    val share: SummaryShareRemote? = null,
) {

    // The day to open on the next [shown], set by [openDay].
    private var wanted: SummaryWanted? = null
    // One counter shared by tab requests and message focus, so every emitted object carries a new
    // number and two requests for the same tab still differ.
    private var seq = 0L
    // Its own supervisor scope on the host's context, running on the serial dispatcher.
    private val scope = CoroutineScope(
        parentScope.coroutineContext +
            SupervisorJob(parentScope.coroutineContext[Job]) +
            serial,
    )
    private val _enabled = MutableStateFlow(true)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    // The day-summary language, derived from the caption mode and caption language.
    val language: StateFlow<String?> =
        combine(captionMode, captionLanguage) { mode, lang ->
            daySummaryLanguage(mode, lang, appLanguage())
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            daySummaryLanguage(captionMode.value, captionLanguage.value, appLanguage()),
        )

    // Per-group: the newest update we have heard of, and the newest the user has seen.
    // seenStore persists what has been seen.
    private val newest = MutableStateFlow<Map<String, Long>>(emptyMap())
    // Holds only marks written in this session; reads fall back to seenStore for groups not yet in
    // it.
    private val seen = MutableStateFlow<Map<String, Long>>(emptyMap())

    // Day-summaries controller, living in the surviving scope.
    val controller = SummaryTabController(
        remote = remote,
        scope = scope,
        language = { language.value },
        zone = { zone ?: ZoneId.systemDefault() },
        clock = clock,
        // A landed update bumps the group's newest and re-evaluates the seen dot.
        onNewest = ::landed,
        onEnabled = { _enabled.value = it },
        // A re-made day is passed on to the chat.
        onRendered = { group, startLift, previous, current ->
            chat?.remade(group, startLift, previous, current)
        },
    )

    // Conversational day summaries (opt-in). Null when no chat remote is wired.
    val chat: ChatController? = chatRemote?.let { remote ->
        ChatController(
            remote = remote,
            scope = scope,
            target = ::chatTarget,
            uiLanguage = ::appLanguage,
            timeZone = { chatZone(zone ?: ZoneId.systemDefault()) },
            onSummaryChanged = { controller.hint() },
            principal = principal,
            zone = { zone ?: ZoneId.systemDefault() },
            ports = actionPorts,
        )
    }

    // Facts per group (opt-in: needs chatRemote as the ChannelFactsRemote).
    val facts: ChannelFactsController? =
        (chatRemote as? ChannelFactsRemote)?.let { fr ->
            ChannelFactsController(fr, scope) { chat?.read() }
        }

    // The seen dot: an update newer than what the user has seen — for the group on
    // screen, or for any group when none is open.
    val dot: StateFlow<Boolean> =
        combine(newest, seen, controller.state) { nw, sn, ts ->
            val g = ts.group
            if (g == null) {
                // With no group open, any group whose newest update is above its seen mark lights
                // the dot. A group absent from the in-memory map falls back to the stored value.
                nw.any { (gid, ts) -> ts > (sn[gid] ?: seenStore.seen(gid)) }
            } else {
                (nw[g] ?: 0L) > (sn[g] ?: seenStore.seen(g))
            }
        }.stateIn(scope, SharingStarted.Eagerly, false)

    // A tab switch request for the host. Distinct objects so StateFlow always emits.
    private val _requests = MutableStateFlow<SummaryTabRequest?>(null)
    val requests: StateFlow<SummaryTabRequest?> = _requests.asStateFlow()

    // A tap on a cited message, handed to the timeline once. A fresh object per tap
    // so a StateFlow always emits.
    private val _focus = MutableStateFlow<SummaryMessageFocus?>(null)
    val focus: StateFlow<SummaryMessageFocus?> = _focus.asStateFlow()
    private val _returnToSummary = MutableStateFlow(false)
    val returnToSummary: StateFlow<Boolean> = _returnToSummary.asStateFlow()
    init {
        // Hints that arrive while in the background collapse into one flag, so several of them
        // cause a single hint on the next resumed.
        scope.launch { hints.collect { if (foreground()) hint() else hintWaiting = true } }
        scope.launch {
            // drop(1) skips the value stateIn starts with, so the controller only hears about real
            // language changes after construction.
            language.drop(1).distinctUntilChanged().collect {
                controller.languageChanged()
            }
        }
    }

    // Account boundary: the chat and the facts reset, ordered on the surviving scope.
    fun accountChanged() {
        // Launched on the serial scope so the chat resets before the facts and does not interleave
        // with other queued work.
        scope.launch {
            chat?.accountChanged()
            facts?.accountChanged()
        }
    }

    // The zone's id for the chat when it is "UTC" or a known region id, else null.
    private fun chatZone(zone: ZoneId): String? = zone.id.takeIf { it == "UTC" || (it.contains('/') && ZoneId.getAvailableZoneIds().contains(it)) }

    // The chat's anchor: the group and day on screen, or null when none is open.
    fun chatTarget(): ChatTarget? {
        val day = controller.state.value
        val g = day.group ?: return null
        val s = day.day ?: return null
        val page = day.presentation.page
        val answer = day.answer
        // The second summary row when there is one, else the first.
        val translation =
            answer?.summaries?.let { entries -> entries.getOrNull(1) ?: entries.firstOrNull() }
        return ChatTarget(
            g,
            s.date,
            DayWindow(s.startMs, s.endMs),
            page,
            translation?.sourceLang ?: page?.language,
            day.presentation.view == DaySummaryView.NOT_MADE,
            s.stored,
        )
    }
    // The fold button: sends the text to the chat with the "fold" origin.
    fun foldIn(text: String) {
        val c = chat ?: return
        // A busy thread is only opened; the text is not sent.
        if (c.state.value.streaming) {
            // Opening without sending leaves the running stream undisturbed and drops the text.
            c.open()
            return
        }
        // Sent before opening, so the opened chat already holds the folded text.
        c.send(text, "fold")
        c.open()
    }

    // A hint that arrived in the background, run on the next [resumed].
    private var hintWaiting = false

    // Foregrounding: run any waiting hint, resume the controller, and let a visible
    // chat re-read its thread.
    fun resumed() {
        scope.launch {
            // The flag is cleared before the hint runs, so a hint arriving meanwhile sets it again
            // rather than being lost.
            if (hintWaiting) { hintWaiting = false; hint() }
            controller.resumed()
            // Only a visible chat re-reads its thread; a hidden one waits for the next shown.
            if (controller.visible) chat?.recheck()
        }
    }

    // A hint refreshes the open group; with none open, it peeks at the selected group.
    private suspend fun hint() {
        val current = controller.state.value.group
        if (current != null) { controller.hint(); return }
        selectedGroup()?.let { gid -> controller.peek(gid) }
    }

    // The detail was shown for [group]: a day queued by [openDay] wins over the
    // [saved] day start; [generation] goes to the chat.
    fun shown(
        group: String?,
        saved: Long? = null,
        generation: Long = 0L,
    ) {
        chat?.group(group, generation)
        facts?.group(group)
        // A queued day is consumed exactly once; clearing it here keeps a later shown from
        // reopening it.
        val w = wanted
        wanted = null
        // The queued day beats saved: with wanted = Local(day) and saved = 1000, the day opens and
        // 1000 is ignored.
        controller.show(group, w ?: saved?.let { SummaryWanted.Start(it) })
        chat?.recheck()
        // Marked after show so the seen mark applies to the group now on screen.
        if (group != null) markSeen(group)
    }

    // Leaving the detail hides the controller.
    fun hidden(): Unit = controller.hide()

    // The rendered-language chips: an explicit language becomes the caption language
    // in translated mode; null returns to the original.
    fun setLanguage(code: String?) {
        if (code == null) {
            // Null only switches the mode back; the caption language keeps its last value.
            setCaptionMode("original")
        } else {
            // The language is set before the mode, so translated mode starts with the chosen
            // language already in place.
            setCaptionLanguage(code)
            setCaptionMode("translated")
        }
    }

    // Queue an explicit day for the next [shown] (and open it now when visible), and
    // request the summary tab.
    fun openDay(day: LocalDate) {
        _returnToSummary.value = false
        wanted = SummaryWanted.Local(day)
        // When visible the day opens now, but it also stays queued and is opened again on the next
        // shown.
        if (controller.visible) controller.open(SummaryWanted.Local(day))
        seq += 1
        _requests.value = SummaryTabRequest(SummaryTabTarget.SUMMARY, seq)
    }

    fun focusMessage(link: DaySummaryLink.Message) {
        // Focus and request each take their own number, so seq advances twice per tap.
        seq += 1
        _focus.value = SummaryMessageFocus(link.id, link.sentAtMs, seq)
        _returnToSummary.value = true
        seq += 1
        _requests.value = SummaryTabRequest(SummaryTabTarget.TALK, seq)
    }

    fun focusHandled(focus: SummaryMessageFocus) {
        // Cleared only if it is still the same focus, so a newer tap that landed meanwhile is
        // kept.
        if (_focus.value == focus) _focus.value = null
    }

    fun backToSummary() {
        _returnToSummary.value = false
        seq += 1
        _requests.value = SummaryTabRequest(SummaryTabTarget.SUMMARY, seq)
    }

    fun leftTalk() {
        _returnToSummary.value = false
    }

    fun requestHandled(request: SummaryTabRequest) {
        // Same rule as focusHandled: a newer request is never cleared by the handling of an older
        // one.
        if (_requests.value == request) _requests.value = null
    }

    // An update landed for a group: bump its newest, and mark it seen when it is the
    // group on screen.
    private fun landed(group: String, updatedAt: Long) {
        // maxOf keeps newest from moving backwards on out-of-order updates: with 500 known, a
        // landing at 300 leaves 500.
        newest.value = newest.value + (group to maxOf(updatedAt, newest.value[group] ?: 0L))
        // An update counts as seen only when the detail is visible and showing that very group.
        if (controller.visible && controller.state.value.group == group) markSeen(group)
    }

    // Mark a group read up to its known newest; a no-op write (already caught up)
    // leaves state untouched.
    private fun markSeen(group: String) {
        // A group with no known update has nothing to mark.
        val n = newest.value[group] ?: return
        if (n <= (seen.value[group] ?: seenStore.seen(group))) return
        // Persisted first, then published, so the dot never reads a mark the store lacks.
        seenStore.setSeen(group, n)
        seen.value = seen.value + (group to n)
    }

    // The factory leaves serial, clock and zone at their defaults and gives all three remotes the
    // same base URL and credential.
    companion object {
        // Wires the HTTP remotes for summaries, chat and sharing against one base URL,
        // with the seen state kept in the given prefs.
        fun http(
            foreground: () -> Boolean,
            baseUrl: String,
            credential: () -> String,
            parentScope: CoroutineScope,
            captionMode: StateFlow<String>,
            captionLanguage: StateFlow<String?>,
            setCaptionMode: (String) -> Unit,
            setCaptionLanguage: (String) -> Unit,
            hints: Flow<Unit>,
            prefs: SharedPreferences,
            selectedGroup: suspend () -> String?,
            principal: () -> String,
            actionPorts: () -> SummaryActionPorts? = { null },
        ): DaySummariesSurface = DaySummariesSurface(
            remote = HttpDaySummaries(baseUrl, credential),
            parentScope = parentScope,
            captionMode = captionMode,
            captionLanguage = captionLanguage,
            setCaptionMode = setCaptionMode,
            setCaptionLanguage = setCaptionLanguage,
            hints = hints,
            seenStore = SharedPrefsSummarySeenStore(prefs),
            selectedGroup = selectedGroup,
            foreground = foreground,
            chatRemote = HttpSummaryChat(baseUrl, credential),
            principal = principal,
            actionPorts = actionPorts,
            share = HttpSummaryShare(baseUrl, credential),
        )
    }

}
