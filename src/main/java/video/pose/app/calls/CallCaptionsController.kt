/*
 * Drives live captions for the active call. Changes to the session, the host generation and the
 * language all re-run evaluate. It tells the server the wanted language and translation, tells the
 * host which uid is the caption bot, and picks one of three paths: best-effort display, an
 * accurate-mode transcript, or a save-only relay. Frames from host.captions pass through onFrame
 * into the overlay model. In accurate or save-only mode, final sentences also go into a relay
 * buffer that is sent to the server in batches, with backoff. Transcript pages are fetched from a
 * cursor and merged. The counters fence and postFence let suspended fetch and flush coroutines see
 * that a reset happened meanwhile and drop their results.
 */
package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import video.pose.app.ui.t

/**
 * Live captions for the active call.
 *
 * "Show captions" is a per-participant display preference. Off means no
 * caption frame is decoded or displayed, unless this device relays a saved
 * transcript. On means we ask the server for captions in our language.
 */
class CallCaptionsController(
    private val session: StateFlow<CallSession?>,
    private val host: CallHost,
    private val remote: CallsRemote,
    private val scope: CoroutineScope,
    private val prefs: CallCaptionPrefs,
    private val mineLang: () -> String,
    private val now: () -> Long = System::currentTimeMillis,
    langChanges: Flow<String> = emptyFlow(),
) {
    /**
     * Holds the overlay lines. onFrame feeds it, merge feeds it corrections, and publish renders
     * it.
     */
    private val model = CaptionModel()

    /** The accurate-mode transcript; empty in best-effort mode. */
    private val transcriptModel = TranscriptModel()
    /**
     * Replaced with transcriptModel.entries() after every change, so collectors always get a fresh
     * list.
     */
    private val _entries = MutableStateFlow<List<TranscriptEntry>>(emptyList())
    val transcript: StateFlow<List<TranscriptEntry>> = _entries.asStateFlow()

    /** Whether the current room is offering authoritative captions. */
    private val _accurate = MutableStateFlow(false)
    val accurate: StateFlow<Boolean> = _accurate.asStateFlow()

    /**
     * The pending delayed relay send. scheduleFlush starts a new one only when this one is not
     * active.
     */
    private var flushJob: Job? = null

    /**
     * RECENT_MS is the five-minute window for kept finals and full replays. CATCH_UP_MS is the
     * 30-second replay when this device becomes the relay. RELAY_MS is the base send delay and
     * MAX_BACKOFF_MS caps it. Sending gives up after more than MAX_ATTEMPTS failures.
     * SCREEN_UID_MIN starts the uid range, up to 2_000_000_000 exclusive, that onFrame treats as a
     * screen share.
     */
    private companion object {
        const val RECENT_MS = 5 * 60_000L
        const val RELAY_MS = 1_500L
        const val CATCH_UP_MS = 30_000L
        const val MAX_BACKOFF_MS = 30_000L
        const val MAX_ATTEMPTS = 4
        const val MAX_PENDING = 100
        const val SCREEN_UID_MIN = 1_900_000_000L
    }

    /**
     * Finals from the last RECENT_MS in arrival order, unique by uid and sentence id. Replays are
     * drawn from here.
     */
    private val recent = ArrayDeque<RelayItem>()
    /**
     * Items waiting to be sent, unique by uid and sid and sorted by them.
     */
    private val pending = ArrayList<RelayItem>()
    /**
     * "callId:connectionGeneration" of the transcript fetched for accurate mode. Null means
     * accurate state is not set up.
     */
    private var activeKey: String? = null
    /**
     * True while, at the last syncRelay, this device was the relay and not refused. A change from
     * false to true triggers a replay.
     */
    private var wasRelay = false
    /**
     * The call id that all relay and transcript state belongs to. A different id resets it.
     */
    private var relayCall: String? = null
    /**
     * Set after a 409 reply. It is lifted once a snapshot revision exceeds refusedRevision, or
     * once the relay moves to someone else.
     */
    private var relayRefused = false
    private var refusedRevision = -1L
    /**
     * Transcript epoch. 0 means none has been seen yet.
     */
    private var epoch = 0L
    /**
     * Highest seq merged from fetched pages. The next page request starts from it.
     */
    private var cursor = 0L
    /**
     * Highest seq promised by a push. The paging loop keeps going until the cursor reaches it.
     */
    private var owed = 0L
    private var fetching: Job? = null
    /**
     * Bumped whenever transcript state is discarded. A running fetch loop compares it with the
     * value it captured and stops if they differ.
     */
    private var fence = 0
    /**
     * Same role as fence, but for relay replies.
     */
    private var postFence = 0
    /**
     * Set when a new epoch arrives while this device is not relaying. The next time it becomes
     * relay, it replays the full five minutes instead of 30 seconds.
     */
    private var replayAll = false
    private var attempts = 0
    private var gaveUp = false
    private var retryAfter = 0L

    /**
     * One caption request to the server. Equal values mean the same wish for the same connection.
     */
    private data class Ask(
        val callId: String,
        val generation: Int,
        val lang: String?,
        val translate: Boolean?,
    )

    /**
     * attempted is the request in flight, or one refused by the server. confirmed is the last
     * request the server accepted.
     */
    private var attempted: Ask? = null
    private var confirmed: Ask? = null
    /**
     * The last bot uid and host generation sent to the host, so the same pair is not sent twice.
     */
    private var pushed: Pair<Long?, Int>? = null

    /** The user's saved "show captions" preference. */
    private val _on = MutableStateFlow(prefs.on)
    val on: StateFlow<Boolean> = _on.asStateFlow()

    /**
     * saved keeps the user's choice. _mode starts as non-accurate, so a saved BILINGUAL first
     * shows as TRANSLATION.
     */
    private val saved = MutableStateFlow(CaptionMode.of(prefs.mode))
    private val _mode = MutableStateFlow(effective(saved.value, accurate = false))
    val mode: StateFlow<CaptionMode> = _mode.asStateFlow()

    private val _lines = MutableStateFlow<List<CaptionLine>>(emptyList())
    val lines: StateFlow<List<CaptionLine>> = _lines.asStateFlow()

    // When the last caption arrived, and the room's caption status at that time.
    private val _activityAt = MutableStateFlow(0L)
    val activityAt: StateFlow<Long> = _activityAt.asStateFlow()
    private val _activityStatus = MutableStateFlow("")
    val activityStatus: StateFlow<String> = _activityStatus.asStateFlow()
    /**
     * Timer that re-renders when the next overlay line expires.
     */
    private var expiry: Job? = null

    /**
     * Every collector funnels into evaluate or onFrame. Host state is narrowed to its generation,
     * so other host changes do not re-evaluate.
     */
    init {
        scope.launch { session.collect { evaluate() } }
        scope.launch {
            host.state.map { it.generation }.distinctUntilChanged().collect { evaluate() }
        }
        scope.launch { langChanges.distinctUntilChanged().collect { evaluate() } }
        scope.launch { host.captions.collect { onFrame(it) } }
    }

    /** Working mode is derived from the saved choice, not overwritten by it. */
    private fun effective(m: CaptionMode, accurate: Boolean) =
        if (m == CaptionMode.BILINGUAL && !accurate) CaptionMode.TRANSLATION else m

    /** The user's caption language. */
    fun language(): String = mineLang()

    /**
     * When turned off while this device relays a saved live transcript, only the display is
     * cleared, so recent and pending survive and relaying continues.
     */
    fun setOn(value: Boolean) {
        prefs.on = value
        _on.value = value
        if (!value) {
            val current = session.value
            if (savingRelay(current, current?.snapshot)) resetDisplay() else reset()
        }
        evaluate()
    }

    // Mode is a saved view preference. The server is told to translate
    // while the choice is anything but Original.
    fun setMode(mode: CaptionMode) {
        // publish re-renders with the new mode at once. The server is re-asked because the
        // translate flag depends on the saved mode.
        prefs.mode = mode.key
        saved.value = mode
        _mode.value = effective(mode, _accurate.value)
        publish()
        val current = session.value
        val s = current?.snapshot
        // The same condition evaluate uses for wanted.
        val wanted = _on.value && session.value?.snapshot?.captionsOffered == true &&
            session.value?.phase == SessionPhase.CONNECTED
        syncServer(current, s, wanted)
    }

    /** Cycle through the modes; without accurate captions only Original and Translation. */
    fun cycleMode() = setMode(
        if (_accurate.value) _mode.value.next()
        else if (_mode.value == CaptionMode.ORIGINAL) CaptionMode.TRANSLATION
        else CaptionMode.ORIGINAL,
    )

    /**
     * Clears everything: the display, the transcript and the relay state.
     */
    private fun reset() {
        resetDisplay()
        resetRelay()
    }

    /**
     * The fence bump makes any in-flight page fetch discard its reply. Clearing activeKey forces a
     * fresh fetch from 0 if accurate mode returns.
     */
    private fun resetDisplay() {
        model.clear()
        transcriptModel.clear()
        _lines.value = emptyList()
        _entries.value = emptyList()
        _activityAt.value = 0L
        _activityStatus.value = ""
        expiry?.cancel()
        fetching?.cancel()
        fetching = null
        cursor = 0L
        fence++
        owed = 0L
        activeKey = null
    }

    /**
     * The postFence bump makes an in-flight send's reply be ignored.
     */
    private fun resetRelay() {
        flushJob?.cancel()
        flushJob = null
        recent.clear()
        pending.clear()
        wasRelay = false
        relayRefused = false
        epoch = 0L
        postFence++
        replayAll = false
        attempts = 0
        gaveUp = false
        refusedRevision = -1L
    }

    fun languageChanged() = evaluate()

    /** Recompute from current facts. */
    internal fun evaluate() {
        val s = session.value
        val snap = s?.snapshot
        // Leaving or switching calls drops the previous call's state. The first call seen is only
        // recorded.
        if (s?.callId != relayCall) {
            if (relayCall != null) reset()
            relayCall = s?.callId
        }
        val offered = s != null && snap != null && snap.captionsOffered &&
            s.phase == SessionPhase.CONNECTED
        val wanted = offered && _on.value
        syncServer(s, snap, wanted)
        val accurate = wanted && snap != null && snap.captionsAccurate
        // Save-only means captions are offered and the user has them off, but this device is the
        // live relay of a saved accurate transcript.
        val saving = offered && !wanted && savingRelay(s, snap)
        // The bot stays pushed in save-only mode, so frames keep arriving for relaying.
        pushBot(snap, wanted || saving)
        _accurate.value = accurate
        _mode.value = effective(saved.value, accurate)
        // For example, if the user turns captions off while save-only applies, the display is
        // wiped but the relay buffers are kept.
        if (!wanted && (_lines.value.isNotEmpty() || _entries.value.isNotEmpty() || activeKey != null)) {
            if (saving) resetDisplay() else reset()
        } else if (!accurate && activeKey != null) {
            if (saving) resetDisplay() else reset() // Accurate mode ended: page state is stale.
        }
        // Save-only mode adopts the epoch without fetching, and relays only while the caption
        // status is "live".
        if (accurate && s != null && snap != null) syncAccurate(s, snap)
        else if (saving && s != null && snap != null) {
            // Save-only: keep relaying without fetching the transcript.
            adoptEpoch(snap.captions.transcript.epoch, s.callId, read = false)
            syncRelay(s, snap, snap.captions.relay == s.participantId && snap.captions.status == "live")
        } else if (!accurate && wasRelay) {
            // Neither mode applies any more, so relaying stops. recent is kept, so a later return
            // to relay can still replay.
            wasRelay = false; pending.clear(); flushJob?.cancel(); flushJob = null
        }
    }

    /**
     * True only for an accurate, saved, live transcript for which this participant is the relay.
     */
    private fun savingRelay(s: CallSession?, snap: CallSnapshot?) =
        s != null && snap != null && snap.captionsAccurate && snap.captions.save &&
            snap.captions.relay == s.participantId && snap.captions.status == "live"

    /** Accurate mode: fetch the transcript once per connection and keep relaying. */
    private fun syncAccurate(s: CallSession, snap: CallSnapshot) {
        // A new connection generation counts as a new connection, so the transcript is re-read
        // from seq 0.
        val key = "${s.callId}:${s.connectionGeneration}"
        if (activeKey != key) {
            activeKey = key
            fence++
            fetching?.cancel()
            cursor = 0L
            transcriptModel.clear()
            _entries.value = emptyList()
            fetchTranscript(s.callId)
        }
        adoptEpoch(snap.captions.transcript.epoch, s.callId)
        syncRelay(s, snap, snap.captions.relay == s.participantId)
    }

    /** Becoming the relay replays recent finals: the last 30 seconds, or all kept ones after a new epoch. */
    private fun syncRelay(s: CallSession, snap: CallSnapshot, me: Boolean) {
        // If the relay moved elsewhere, the refusal is forgotten. If a newer revision arrives
        // after a refusal, wasRelay is cleared so the replay runs again.
        if (!me) { relayRefused = false; refusedRevision = -1L }
        else if (relayRefused && snap.revision > refusedRevision) {
            relayRefused = false
            wasRelay = false
        }
        // For example, becoming relay at t=100000 ms queues kept finals with ts at or after 70000,
        // or after 0 with the five-minute window when replayAll is set.
        if (me && !relayRefused && !wasRelay) {
            val t = now()
            val source = if (replayAll) recent.filter { it.ts >= t - RECENT_MS }
                else recent.filter { it.ts >= t - CATCH_UP_MS }
            queue(source)
            replayAll = false
            resetBackoff()
            scheduleFlush()
        }
        wasRelay = me && !relayRefused
    }

    /** A new epoch proves recovery is unsafe: refresh from sequence 0. */
    private fun adoptEpoch(e: Long, callId: String, read: Boolean = true): Boolean {
        // An unchanged epoch or 0 is ignored. The first epoch is only recorded, because nothing
        // older needs discarding.
        if (e == 0L || e == epoch) return false
        val first = epoch == 0L
        epoch = e
        if (first) return false
        // A real change voids the in-flight fetch and send. Returning true tells the fetch loop
        // that its page belongs to the old epoch.
        fence++
        fetching?.cancel()
        cursor = 0L
        owed = 0L
        transcriptModel.newEpoch()
        postFence++
        flushJob?.cancel()
        flushJob = null
        // While relaying, every kept final is queued again for the new epoch. Otherwise replayAll
        // defers this to the next time this device becomes relay.
        if (wasRelay && !relayRefused) {
            queue(recent.toList())
            resetBackoff()
            scheduleFlush()
        } else replayAll = true
        if (read) fetchTranscript(callId)
        return true
    }

    /**
     * distinctBy keeps the first occurrence, so already pending items win over new copies with the
     * same uid and sid.
     */
    private fun queue(items: List<RelayItem>) {
        val merged = (pending + items)
            .distinctBy { it.uid to it.sid }
            .sortedWith(compareBy({ it.uid }, { it.sid }))
        pending.clear(); pending.addAll(merged)
    }

    private fun resetBackoff() { attempts = 0; gaveUp = false }

    /**
     * Tells the server this connection's caption language and translation
     * wish; asks again only when that wish changes or was not delivered.
     */
    private fun syncServer(s: CallSession?, snap: CallSnapshot?, wanted: Boolean) {
        if (s == null || snap == null || !snap.captionsOffered || s.phase != SessionPhase.CONNECTED) {
            attempted = null; return
        }
        // Nothing is sent until this participant appears in the snapshot.
        val me = snap.participants.firstOrNull { it.participantId == s.participantId } ?: return

        val lang = if (wanted) mineLang() else null
        val translate = if (wanted) saved.value != CaptionMode.ORIGINAL else null
        val key = Ask(s.callId, s.connectionGeneration, lang, translate)
        // Done when the server already shows the language and either captions are off or this
        // exact Ask was confirmed. After a reconnect, the new generation makes the Ask differ from
        // confirmed, so a request goes out.
        if (me.captionsLang == lang && (lang == null || confirmed == key)) { attempted = null; return }
        if (attempted == key) return
        attempted = key
        scope.launch {
            val reply = remote.setCaptions(s.callId, s.connectionGeneration, wanted, lang, translate)
            if (reply is CallReply.Ok) confirmed = key
            // An offline reply frees attempted so the next evaluate retries. An accepted reply
            // records the Ask as confirmed.
            if (reply is CallReply.Offline && attempted == key) attempted = null
            // Refused leaves `attempted`, so the same request is not repeated.
        }
    }

    /** Tells the host which uid is the caption bot, only while captions are wanted or saved. */
    private fun pushBot(snap: CallSnapshot?, wanted: Boolean) {
        // The bot uid is kept only in 1..Int.MAX_VALUE-1, so the toInt conversion is exact. 0
        // tells the host that there is no bot.
        val g = host.state.value.generation
        val bot = (if (wanted) snap?.captions?.botUid else null)?.takeIf { it in 1..Int.MAX_VALUE - 1L }
        val key = bot to (g?.toInt() ?: 0)
        // A null generation means the host has no state yet. Nothing is recorded, so the push
        // happens later.
        if (pushed == key || g == null) return
        // With no bot wanted and none pushed before, the key is recorded without calling the host.
        if (bot == null && pushed?.first == null) { pushed = key; return }
        pushed = key
        host.setCaptionBot(bot?.toInt() ?: 0)
    }

    /**
     * A frame is dropped when there is no session, when captions are off and save-only does not
     * apply, when it fails to decode, or when no participant matches its uid.
     */
    internal fun onFrame(data: ByteArray) {
        val s = session.value ?: return
        val saving = !_on.value && s.phase == SessionPhase.CONNECTED && savingRelay(s, s.snapshot)
        if (!_on.value && !saving) return // Off is off: no decode/display. Save-only still decodes to relay.
        val msg = CaptionProto.decode(data) ?: return
        val people = s.snapshot?.participants.orEmpty()
        val uid = msg.uid
        // A screen-share uid is credited to the first participant whose screen is not "off".
        val speaker = if (uid in SCREEN_UID_MIN until 2_000_000_000L) {
            people.firstOrNull { it.screen != "off" }
        } else people.firstOrNull { it.rtcUid == uid }
        val person = speaker ?: return
        val name = if (person.participantId == s.participantId)
            person.displayName.ifBlank { t("Me", "我") } else person.displayName
        // Save-only mode relays the final and never touches the overlay model.
        if (saving) { relayFinal(msg); return }
        model.accept(msg, name, now())
        val status = s.snapshot?.captions?.status ?: "unavailable"
        markActivity(status)
        // Best-effort mode feeds nothing else; corrections to the accurate
        // transcript arrive through merge, not this frame.
        if (_accurate.value) onFinal(msg, name)
        publish()
    }

    private fun markActivity(status: String) { _activityAt.value = now(); _activityStatus.value = status }

    /**
     * Only a fully final original with non-blank text counts. Only final, non-blank translations
     * are kept. The entries list is republished only if tentative reports a change, but the relay
     * item is added either way.
     */
    private fun onFinal(msg: CaptionMessage, name: String) {
        if (!msg.originalAllFinal) return
        val text = msg.original.trim().ifEmpty { return }
        val t = now()
        val tr = msg.translations.filter { it.final && it.text.isNotBlank() }
            .associate { it.lang to it.text }
        if (transcriptModel.tentative(msg.uid, msg.sentenceId, name, t, msg.culture, text, tr)) {
            _entries.value = transcriptModel.entries()
        }
        relayItem(RelayItem(msg.uid, msg.sentenceId, t, msg.culture, text, msg.time))
    }

    /**
     * Applies the same finality filter as onFinal but writes no transcript entry.
     */
    private fun relayFinal(msg: CaptionMessage) {
        if (!msg.originalAllFinal) return
        val text = msg.original.trim().ifEmpty { return }
        relayItem(RelayItem(msg.uid, msg.sentenceId, now(), msg.culture, text, msg.time))
    }

    /**
     * Duplicates by uid and sid are ignored. Entries older than five minutes before this item's ts
     * are pruned from the front. The item is queued only while this device is relaying.
     */
    private fun relayItem(item: RelayItem) {
        val t = item.ts
        if (recent.any { it.uid == item.uid && it.sid == item.sid }) return
        recent.addLast(item)
        while (recent.isNotEmpty() && recent.first().ts < t - RECENT_MS) recent.removeFirst()
        if (wasRelay && !relayRefused) {
            queue(listOf(item))
            resetBackoff()
            scheduleFlush()
        }
    }

    /**
     * Delays by attempts: 0 gives 1500 ms, 1 gives 3000, 2 gives 6000, 3 gives 12000, 4 gives
     * 24000, and 5 gives 48000, capped to 30000. A server retry hint can only raise the delay and
     * is used once.
     */
    private fun scheduleFlush() {
        if (flushJob?.isActive == true || pending.isEmpty() || relayRefused || gaveUp) return
        val base = if (attempts == 0) RELAY_MS else minOf(RELAY_MS shl minOf(attempts, 5), MAX_BACKOFF_MS)
        val after = retryAfter.coerceAtLeast(base)
        retryAfter = 0L
        flushJob = scope.launch { delay(after); flush() }
    }

    /**
     * Sends one batch chosen by CaptionsWire.take for this connection generation.
     */
    internal suspend fun flush() {
        val s = session.value
        if (s == null || !wasRelay || relayRefused || pending.isEmpty()) { flushJob = null; return }
        val batch = CaptionsWire.take(pending.toList(), s.connectionGeneration)
        val mine = postFence
        val reply = remote.relayTranscript(s.callId, s.connectionGeneration, batch)
        // Relay state was reset while the request was out, so this reply is ignored.
        if (postFence != mine) return
        when {
            // Success removes only the items that were sent. Items queued meanwhile stay pending.
            reply is CallReply.Ok -> { pending.removeAll(batch.toSet()); attempts = 0 }
            // 409 means this device may not relay. Pending is dropped, and the revision is
            // recorded for syncRelay. With no snapshot it is Long.MAX_VALUE, which no revision
            // exceeds.
            reply is CallReply.Refused && reply.status == 409 -> {
                relayRefused = true; refusedRevision = s.snapshot?.revision ?: Long.MAX_VALUE; pending.clear()
            }
            // Any other refusal except 429 drops the batch without retrying it.
            reply is CallReply.Refused && reply.status != 429 -> { pending.removeAll(batch.toSet()); attempts = 0 }
            else -> {
                // 429 or a non-Ok reply such as Offline counts as a failure. Pending is trimmed to
                // 100 from the front of its sort order. The fifth failure gives up until
                // resetBackoff is called.
                attempts++
                retryAfter = (reply as? CallReply.Refused)?.retryAfterMs?.coerceIn(0L, MAX_BACKOFF_MS) ?: 0L
                while (pending.size > MAX_PENDING) pending.removeAt(0)
                if (attempts > MAX_ATTEMPTS) { gaveUp = true; retryAfter = 0L }
            }
        }
        flushJob = null
        // Continues with whatever is still pending.
        scheduleFlush()
    }

    /** A transcript push: merge its entries and fetch from the cursor when
     *  it points past what we have. */
    fun onFeed(feed: CaptionsFeed) {
        val s = session.value ?: return
        if (!_accurate.value || feed.callId != s.callId) return
        adoptEpoch(feed.epoch, s.callId)
        feed.entries?.let { merge(it, s) }
        feed.seq?.let { if (it > cursor) fetchTranscript(s.callId, it) }
    }

    /**
     * Names are resolved by participantId. Changed entries are also applied to the overlay, and
     * activity is marked only if the overlay actually changed.
     */
    private fun merge(entries: List<ServerEntry>, s: CallSession) {
        val people = s.snapshot?.participants.orEmpty()
        val changed = transcriptModel.merge(entries) { uid ->
            people.firstOrNull { it.participantId == uid }
                ?.let { p -> if (p.participantId == s.participantId) p.displayName.ifBlank { t("Me", "我") } else p.displayName }
        }
        if (changed.isEmpty()) return
        _entries.value = transcriptModel.entries()
        // The caption overlay must converge on the same corrections.
        var overlay = false
        for (e in changed) if (model.applyCorrected(e, now())) overlay = true
        if (overlay) {
            markActivity(s.snapshot?.captions?.status ?: "unavailable")
            publish()
        }
    }

    /** Pages through the transcript from the cursor while the server has more
     *  or a push promised a later sequence. */
    private fun fetchTranscript(callId: String, hint: Long = 0) {
        if (hint > owed) owed = hint
        if (fetching?.isActive == true) return
        val mine = fence
        fetching = scope.launch {
            while (true) {
                val reply = remote.transcript(callId, cursor)
                if (fence != mine) return@launch
                val page = (reply as? CallReply.Ok)?.value ?: break
                val current = session.value ?: return@launch
                if (current.callId != callId) return@launch
                // adoptEpoch has already reset the cursor and asked for a fresh read, so this
                // stale page is not merged.
                if (adoptEpoch(page.epoch, callId)) return@launch
                merge(page.toServer(), current)
                // An empty page or a page that makes no progress ends the loop.
                val last = page.entries.lastOrNull()?.seq ?: break
                if (last <= cursor) break
                cursor = last
                // For example, if a push promised seq 50 and a page ends at 40 with more=false,
                // owed 50 is still above cursor 40, so the loop asks again from 40.
                if (!page.more && owed <= cursor) break
            }
        }
    }

    /**
     * Renders for the current time, language and mode. It then re-runs 1 ms past the next expiry
     * boundary, so that line is gone on re-render. With no boundary, no timer is set.
     */
    internal fun publish() {
        val t = now()
        _lines.value = model.lines(t, mineLang(), _mode.value)
        expiry?.cancel()
        val boundary = model.nextExpiry(t) ?: return
        expiry = scope.launch {
            val wait = (boundary - t).coerceAtLeast(0) + 1
            delay(wait)
            publish()
        }
    }
}
