/*
 * Runs one call at a time, from starting or joining through connecting, reconnecting and leaving.
 * A UI entry point (startOrJoin or enterByLink) runs begin, which loops over the server start,
 * join or link-entry replies with backoff until one is entered or refused. After that, enter and
 * attemptJoin fetch credentials and hand them to the media host. The host's state and event flows,
 * collected from init, then drive onHostState, which moves the session through its phases, reports
 * them to the server and schedules retries or parks. Server snapshots from replies and from the
 * inbox store pass through refresh, and the session StateFlow is the state every path reads.
 * Teardown goes through finish, abort or dropLocal, which each clear the session, the timers and
 * the host seat.
 */
package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.InputStream
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonPrimitive

/**
 * The clock, the group-title lookup, the default display name and the trace sink are injectable.
 * When cameraStripPrefs is null, data saver starts off, the corner starts at BOTTOM_END, and
 * changes to them are never persisted.
 */
class CallController(
    internal val remote: CallsRemote,
    internal val store: CallsStore,
    private val host: CallHost,
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val groupName: (String) -> String = { it },
    private val displayName: () -> String = { "" },
    private val trace: (String) -> Unit = {},
    private val cameraStripPrefs: CallCameraStripPrefs? = null,
) {
    // This is true only when preferences exist and report data saver as on.
    private val _dataSaver = MutableStateFlow(cameraStripPrefs?.dataSaver() == true)

    val dataSaver: StateFlow<Boolean> = _dataSaver.asStateFlow()

    fun setDataSaver(on: Boolean) {
        // An unchanged value returns early, so nothing is written to preferences and no roster is
        // resent.
        if (_dataSaver.value == on) return
        _dataSaver.value = on
        cameraStripPrefs?.saveDataSaver(on)
        // The roster is resent only while a session exists. sendRoster also needs a host
        // generation and a snapshot before it pushes anything.
        _session.value?.let { sendRoster(it) }
    }

    // The camera strip's resting corner. Persisted through [cameraStripPrefs] and sent with the
    // roster. Unlike [camerasCollapsed] below, this is the durable user choice.
    private val _cameraCorner = MutableStateFlow(cameraStripPrefs?.corner() ?: "BOTTOM_END")

    val cameraCorner: StateFlow<String> = _cameraCorner.asStateFlow()

    /** Move the camera strip to one of the four corners, persist it, and resend the roster.
     *  Unknown corners are ignored. */
    fun setCameraCorner(corner: String) {
        if (corner !in listOf("TOP_START", "TOP_END", "BOTTOM_START", "BOTTOM_END")) return
        // An unchanged corner returns before persisting, the same way setDataSaver does.
        if (corner == _cameraCorner.value) return
        _cameraCorner.value = corner
        cameraStripPrefs?.saveCorner(corner)
        _session.value?.let { sendRoster(it) }
    }

    // Transient in-call UI state; not persisted.
    private val _camerasCollapsed = MutableStateFlow(false)

    val camerasCollapsed: StateFlow<Boolean> = _camerasCollapsed.asStateFlow()

    /** Set whether the active-cameras layer is collapsed. */
    fun setCamerasCollapsed(collapsed: Boolean) {
        // reconcilePresent also calls this when a presentation starts or ends, so a fold step and
        // a user choice both go through the same roster push.
        if (_camerasCollapsed.value == collapsed) return
        _camerasCollapsed.value = collapsed
        _session.value?.let { sendRoster(it) }
    }

    /**
     * The id of my own present-mode video track, or null. Set from other threads, hence volatile.
     */
    @Volatile
    private var ownPresentVideo: String? = null

    // The only reader is reconcilePresent, which passes this id to viewedPresent to tell whether
    // the current presentation is only my own video.
    fun setOwnPresentVideo(id: String?) {
        ownPresentVideo = id
    }

    // Event/state channels for the UI.
    internal val _session = MutableStateFlow<CallSession?>(null)

    val session: StateFlow<CallSession?> = _session.asStateFlow()

    // Every emit in this class uses tryEmit and ignores its result. An event is dropped when no
    // collector is subscribed, or when all eight buffer slots are still waiting for a slow
    // collector.
    internal val _events = MutableSharedFlow<CallEvent>(extraBufferCapacity = 8)

    val events: SharedFlow<CallEvent> = _events.asSharedFlow()

    // This is set in begin once the host block check passes, and cleared by finish, abort and
    // dropLocal.
    private val _audioOwned = MutableStateFlow(false)

    val audioOwned: StateFlow<Boolean> = _audioOwned.asStateFlow()

    // finish sets this to the call's group when asked to rejoin, as after preemption. begin and
    // endedByServer clear it.
    private val _rejoin = MutableStateFlow<String?>(null)

    val rejoin: StateFlow<String?> = _rejoin.asStateFlow()

    // This mirrors the host's remote audio list and is emptied whenever the host reports no
    // generation.
    private val _remote = MutableStateFlow<List<RemoteAudio>>(emptyList())

    val remoteAudio: StateFlow<List<RemoteAudio>> = _remote.asStateFlow()

    // The mic wish from begin. It is sent with link entry and used for host.join when the session
    // holds no mic value.
    private var wantMic = true

    // The camera wish. It is cleared when joining a live call or falling back to voice, and raised
    // again in enter if the call wants video. The first connect consumes it, and a camera tile
    // that dies sets it again.
    private var wantCamera = false

    // The camera/screen "want" state.
    private var lastCamera: String = "off"

    private var lastScreen: String = "off"

    // Replaced with a fresh instance on every begin, so presentation automation never carries over
    // from an earlier call.
    private var autoPresent: PresentAutofull = PresentAutofull()

    // Changed by setOnline. stopTimers resets it to true, so each new session starts out assuming
    // the network is up.
    private var online = true

    private var attemptInFlight = false

    private var reported = false

    // The generation returned by host.join, or null when no host session is held. It gates
    // host-state transitions and sendRoster.
    private var hostGeneration: Long? = null

    // Raised synchronously before the launch, so a second start in the same frame is rejected. It
    // is cleared in a finally block when begin returns.
    private var busy = false

    // A trimmed, non-blank name for link entry. Otherwise beginLink falls back to displayName().
    private var linkName: String? = null

    // autoRecordCall marks a call this client created. autoRecordedCall marks a call whose
    // automatic recording has already been tried, which keeps the automation to one try per call.
    private var autoRecordCall: String? = null

    private var autoRecordedCall: String? = null

    // Set when a camera was wanted at connect but the call was minimized or the app hidden. It is
    // consumed when the call comes back into view.
    private var resumeCamera = false

    // The previous anyPresent value. cameraFoldStep compares it with the current one to fold or
    // unfold the camera strip.
    private var foldKey: String? = null

    // Counts begin runs. Each new session stores the count as its entry.
    private var entries = 0L

    // The time of the first connect in this session. Zero means never connected, and reconnects
    // keep the first value.
    private var joinedAt = 0L

    private var lastCamShape: String? = null

    // True after park. resume only acts on a session that is parked or waiting on a retry.
    private var parked = false

    // The surface in use before an automatic presentation took over. It is restored when the
    // presentation ends.
    private var priorRtcSurface = false

    private var appVisible = false

    private var lastError: ConnectError? = null

    // A surface route that could not be made yet, for example with no host generation. onHostState
    // retries it through reconcilePresent.
    private var pendingRtcSurface: Boolean? = null

    // A one-shot flag set by the PRESENT_VIDEO request and read and cleared by takePresentVideo.
    private var presentVideoPending = false

    private var retryJob: Job? = null

    // Incremented on each return to the app. It travels in OpenCallScreen and in the roster so the
    // surfaces can tell returns apart.
    private var returnToAppSeq = 0L

    // The presentation key already routed to a surface. It stays null until routing succeeds, so
    // later host states try again.
    private var routedPresent: String? = null

    // Whether the in-call screen surface is considered the active one, as opposed to the app.
    private var rtcSurface = false

    private var screenJob: Job? = null

    private var ticker: Job? = null

    // Each collector runs in scope for the controller's lifetime. The store callback sends every
    // inbox change to onInbox.
    init {
        scope.launch { host.events.collect { onHostEvent(it) } }
        scope.launch { host.state.collect { onHostState(it) } }
        scope.launch { host.pulse.collect { sendAlive() } }
        scope.launch { _session.collect(SessionCollector(this@CallController)) }
        store.onChange { onInbox(it) }
    }

    fun startOrJoin(group: String, generation: Long, micOn: Boolean = true, camera: Boolean = false) {
        // Ignored while a start is running or a session already exists.
        if (busy || _session.value != null) return
        busy = true
        wantCamera = camera
        scope.launch {
            // The finally block clears busy even when begin throws or the scope is cancelled.
            try { begin(group, generation, micOn, null) } finally { busy = false }
        }
    }

    /**
     * Emits a toast through the controller's own event bus.
     */
    fun toast(key: ToastKey) {
        _events.tryEmit(CallEvent.Toast(key))
    }

    /**
     * Join a call through a link token, optionally under the given display name.
     */
    fun enterByLink(token: String, micOn: Boolean = true, name: String? = null, camera: Boolean = false) {
        if (busy || _session.value != null) return
        busy = true
        wantCamera = camera
        // For example, "  Ann " becomes "Ann", and "   " becomes null.
        linkName = name?.trim()?.takeIf { it.isNotEmpty() }
        scope.launch {
            // A link entry starts with an empty group and generation 0. beginLink fills in the
            // real ones from the server's answer.
            try { begin("", 0L, micOn, token) } finally { busy = false }
        }
    }

    companion object {
        /**
         * The interval of the connecting ticker. The first report is sent 20 s after the ticker
         * starts, not at once.
         */
        const val CONNECTING_EVERY_MS = 20000L

        const val ENDED_SHEET_MIN_MS = 10000L

        /**
         * scheduleRetry parks once the attempt number passes this, so attempts 1 through 8 are the
         * last ones scheduled.
         */
        const val MAX_RETRIES = 8

        const val NOTICE_TOKEN_EXPIRING = "token_expiring"

        val BACKOFF_MS = longArrayOf(1000L, 2000L, 4000L, 8000L, 15000L, 30000L)

        /**
         * Video on join needs both a call started in video mode and video being enabled for the
         * call.
         */
        fun wantsCameraOnJoin(call: CallSnapshot): Boolean =
            call.initialMode == "video" && call.videoEnabled

        /**
         * The attempt is clamped to the table. Attempt 1 gives index 0, which is 1000 ms. Attempt
         * 3 gives 4000 ms. Attempt 9 clamps to index 5, which is 30000 ms. Attempt 0 or below
         * clamps to index 0, which is 1000 ms.
         */
        fun backoffMs(attempt: Int): Long =
            BACKOFF_MS[(attempt - 1).coerceIn(0, BACKOFF_MS.size - 1)]
    }

    // Returns whether video should be presented and clears the pending request.
    fun takePresentVideo(): Boolean {
        val wanted = presentVideoPending
        presentVideoPending = false
        return wanted
    }

    private suspend fun begin(group: String, generation: Long, micOn: Boolean, link: String?) {
        wantMic = micOn
        reported = false
        _rejoin.value = null
        // A host block returns before any session or audio ownership exists, so nothing has to be
        // torn down.
        if (host.poseBlock() != null) {
            wantCamera = false
            _events.tryEmit(CallEvent.Toast(ToastKey.BLOCKED_RECORDING))
            return
        }
        _audioOwned.value = true
        entries += 1L
        val entry = entries
        // Both sessions start in STARTING with the mic wish. Only the group path knows its group,
        // generation and title up front.
        val first = if (link != null) {
            CallSession(
                "", "", 0L, "", "", 0, SessionPhase.STARTING, null, micOn,
                startedAt = now(),
                entry = entry,
            )
        } else {
            CallSession(
                "", group, generation, groupName(group), "", 0, SessionPhase.STARTING, null, micOn,
                startedAt = now(),
                entry = entry,
            )
        }
        // Clears presentation and surface state left over from any earlier call before the new
        // session is published.
        autoPresent = PresentAutofull()
        foldKey = null
        _camerasCollapsed.value = false
        routedPresent = null
        rtcSurface = false
        priorRtcSurface = false
        returnToAppSeq = 0L
        pendingRtcSurface = null
        // Publishing first lets leave() find the session, and clearing it is what ends the retry
        // loop below.
        _session.value = first
        var attemptNo = 0
        // Keep trying until the call is entered or refused, or the session is cleared meanwhile.
        while (_session.value != null) {
            val outcome = if (link != null) beginLink(link) else beginChannel(group, generation)
            when (outcome) {
                is Begin.Entered -> {
                    enter(outcome.answer)
                    return
                }
                is Begin.Refused -> {
                    abort(outcome.key)
                    return
                }
                is Begin.Retry -> {
                    // In this loop the attempt count is not compared with MAX_RETRIES. The delay
                    // grows 1 s, 2 s, 4 s and so on up to 30 s, and the loop goes on while the
                    // session exists.
                    lastError = ConnectError(outcome.code, "join")
                    _session.value = _session.value?.copy(attempt = ++attemptNo)
                    delay(backoffMs(attemptNo))
                }
            }
        }
    }

    private suspend fun beginChannel(group: String, generation: Long): Begin {
        // If the group already has a live call, it is joined. Otherwise a new call is started.
        val live = store.state.value.liveIn(group)
        val reply = if (live != null) {
            // Joining an existing call drops the camera wish. enter can raise it again if that
            // call wants video on join.
            wantCamera = false
            remote.join(live.call.callId)
        } else {
            var started = remote.start(group, generation, if (wantCamera) "video" else "voice")
            // A refused video start falls back to a voice start.
            if (started is CallReply.Refused && wantCamera) {
                wantCamera = false
                started = remote.start(group, generation, "voice")
            }
            started
        }
        return when (reply) {
            is CallReply.Ok -> Begin.Entered(reply.value)
            is CallReply.Refused -> {
                // already_connected on a live call repeats the join with the second argument true.
                // That answer is either entered, definitively refused, or retried as join_refused.
                if (reply.code == "already_connected" && live != null) {
                    // Join the live call again, replacing the existing connection.
                    when (val again = remote.join(live.call.callId, true)) {
                        is CallReply.Ok -> Begin.Entered(again.value)
                        else -> definitive(again) ?: Begin.Retry("join_refused")
                    }
                } else {
                    // Refusals that definitive does not recognise are retried under their own
                    // code.
                    definitive(reply) ?: Begin.Retry(reply.code)
                }
            }
            CallReply.Offline -> Begin.Retry("offline")
        }
    }

    /** The link-entry round: enters a call by link token and fills in the session's group. */
    private suspend fun beginLink(token: String): Begin =
        when (val e = remote.linkEntry(token, linkName ?: displayName(), wantMic, camOn = wantCamera)) {
            is CallReply.Ok -> {
                // Filling in the group here lets shareLink and the roster's canInvite work for
                // sessions entered by link.
                _session.value = _session.value?.copy(group = e.value.group, generation = e.value.generation, groupName = groupName(e.value.group))
                Begin.Entered(e.value.asStart())
            }
            is CallReply.Refused -> when (e.code) {
                "link_invalid" -> Begin.Refused(ToastKey.LINK_INVALID)
                else -> definitive(e) ?: Begin.Retry(e.code)
            }
            CallReply.Offline -> Begin.Retry("offline")
        }

    /** A typed refusal that will not change on repeat. */
    private fun definitive(reply: CallReply<*>): Begin? = when ((reply as? CallReply.Refused)?.code) {
        "call_ended" -> Begin.Refused(ToastKey.ENDED)
        "call_full" -> Begin.Refused(ToastKey.FULL)
        "membership_required" -> Begin.Refused(ToastKey.FAILED)
        "pose_recording" -> Begin.Refused(ToastKey.BLOCKED_RECORDING)
        else -> null
    }

    private suspend fun enter(a: StartAnswer) {
        val s = this.session.value ?: run {
            // The session was cleared while the request was in flight, so the server seat is left.
            val gone = a.call.participants.firstOrNull { it.participantId == a.participantId }
            // If the server answer lacks this participant, generation 0 is sent with the leave.
            remote.leave(a.call.callId, gone?.connectionGeneration ?: 0, "user")
            return
        }
        store.apply(a.call)
        // The camera wish from the caller is kept, and the call's own video-on-join setting can
        // only add to it.
        wantCamera = wantCamera || wantsCameraOnJoin(a.call)
        // Only the client that created the call owns recording.
        if (a.created) autoRecordCall = a.call.callId
        val me = a.call.participants.firstOrNull { it.participantId == a.participantId }
        // The session moves to JOINING with the server's ids. firstMediaAt falls back to the
        // call's creation time when the server sends none.
        _session.value = s.copy(
            callId = a.call.callId,
            participantId = a.participantId,
            connectionGeneration = me?.connectionGeneration ?: 0,
            phase = SessionPhase.JOINING,
            snapshot = a.call,
            firstMediaAt = a.call.firstMediaAt ?: a.call.createdAt,
        )
        // The ticker starts before the first attempt, so a slow join is still reported as
        // connecting every 20 s.
        startTicker()
        attemptJoin(0)
    }

    /** Runs one join attempt unless another is already held behind [attemptInFlight]. */
    internal suspend fun attemptJoin(attempt: Int) {
        // A second caller returns at once and is not queued. The finally block releases the guard
        // even on cancellation.
        if (attemptInFlight) return
        attemptInFlight = true
        try {
            attemptJoinOnce(attempt)
        } finally {
            attemptInFlight = false
        }
    }

    private suspend fun attemptJoinOnce(attempt: Int) {
        val s = this.session.value ?: return
        parked = false
        // The old host session is left before a new join. hostGeneration is cleared first, so
        // onHostState returns early for that release and does not schedule another retry.
        if (hostGeneration != null) {
            val old = hostGeneration
            hostGeneration = null
            old?.let { host.leave() }
        }
        _session.value = session.value?.copy(attempt = attempt)

        val creds = remote.credentials(s.callId, s.connectionGeneration)
        // Only call_ended stops here. Any other refusal or offline reply falls through to the
        // credentials retry.
        if ((creds as? CallReply.Refused)?.code == "call_ended") {
            endedByServer(s)
            return
        }
        // The grant carries the snapshot's RTC area. A missing or failed reply yields null.
        val grant = (creds as? CallReply.Ok)?.value?.let { it.toCallGrant(s.snapshot?.rtcArea) }
        if (grant == null) {
            lastError = ConnectError("credentials", "credentials")
            scheduleRetry(attempt + 1)
            return
        }
        // The mic goes from the session when it has a value, and from wantMic otherwise.
        when (val j = host.join(s.callId, grant, this.session.value?.micOn ?: wantMic)) {
            is CallJoinResult.Joined -> {
                hostGeneration = j.generation
                // Runs onHostState on the current host state right away. A state the collector saw
                // while hostGeneration was still null would otherwise have been skipped.
                onHostState(host.state.value)
            }
            is CallJoinResult.Refused -> abort(ToastKey.BLOCKED_RECORDING, leaveRemote = true, reason = "pose_recording")
        }
    }

    private fun scheduleRetry(attempt: Int) {
        trace("retry attempt=$attempt err=${lastError?.stage}/${lastError?.code}")
        // Any older pending retry is cancelled, so at most one is scheduled.
        retryJob?.cancel()
        // A CONNECTED phase becomes RECONNECTING and other phases are kept. tryingSince is stamped
        // at the first failure and kept across later ones.
        _session.value = this.session.value?.let { s ->
            s.copy(
                phase = if (s.phase == SessionPhase.CONNECTED) SessionPhase.RECONNECTING else s.phase,
                tryingSince = if (s.tryingSince == 0L) now() else s.tryingSince,
                attempt = attempt,
            )
        }
        // Retry with backoff while online, up to 8 attempts; otherwise park.
        if (!online || attempt > MAX_RETRIES) {
            park()
            return
        }
        // For example, attempt 3 waits 4 s and then runs attemptJoin(3).
        retryJob = scope.launch { delay(backoffMs(attempt)); attemptJoin(attempt) }
    }

    /** Stop connecting: cancels the pending retry and the ticker. */
    private fun park() {
        trace("park online=$online")
        // A parked session stays idle until resume runs, from setOnline(true), reconnectNow or the
        // app becoming visible.
        parked = true
        retryJob?.cancel()
        ticker?.cancel()
    }

    // Reconnect resume.

    /**
     * Restarts joining a parked or retrying session that is not connected.
     * Offline it does so only when [force] is set.
     */
    private fun resume(force: Boolean) {
        val s = _session.value ?: return
        // Nothing happens without a call id, when already connected, or while an attempt is
        // running.
        if (s.callId.isEmpty() || s.phase == SessionPhase.CONNECTED || attemptInFlight) return
        // A session that is neither parked nor waiting on a retry is left alone.
        if (!parked && retryJob?.isActive != true) return
        if (!online && !force) return
        trace("resume force=$force")
        retryJob?.cancel()
        parked = false
        // The attempt count restarts at 0, so a resumed session gets the full backoff schedule
        // again.
        startTicker()
        scope.launch { attemptJoin(0) }
    }

    /**
     * Network edge. Online restarts the ticker of a reconnecting call and
     * resumes joining; offline parks a session that is not connected yet.
     */
    fun setOnline(on: Boolean) {
        online = on
        if (on) {
            // A reconnecting call had its ticker cancelled by park, so coming back online restarts
            // it.
            if (_session.value?.phase == SessionPhase.RECONNECTING &&
                ticker?.isActive != true) {
                startTicker()
            }
            resume(false)
        } else {
            val s = _session.value ?: return
            // Connected sessions are not parked here. Their loss arrives later as host states.
            if (s.callId.isNotEmpty() && s.phase != SessionPhase.CONNECTED) park()
        }
    }

    fun reconnectNow() {
        // Forcing skips the offline check in resume, so the user can retry while the device
        // reports no network.
        resume(true)
    }

    // Connecting ticker.

    /** Reports `connecting` every 20 s while the session is not connected. */
    private fun startTicker() {
        // Cancelling first keeps at most one ticker alive.
        ticker?.cancel()
        ticker = scope.launch {
            while (true) {
                delay(CONNECTING_EVERY_MS)
                // The ticker stops once the session is gone. Otherwise it runs until cancelled by
                // a connect, park or stopTimers.
                val s = _session.value ?: return@launch
                if (s.phase != SessionPhase.CONNECTED && s.callId.isNotEmpty()) {
                    remote.connecting(s.callId, s.connectionGeneration, s.attempt, lastError)
                }
            }
        }
    }

    // Host-state transitions.

    /** Mirrors a change of the host's state onto the session. */
    suspend fun onHostState(h: CallHostState) {
        // Remote audio is listed only while the host has a generation.
        _remote.value = if (h.generation != null) h.remote else emptyList()
        // The host session ended while the camera was on.
        val tileDied = h.generation == null && lastCamera != "off"
        if (h.generation == null) {
            lastCamera = "off"
            lastScreen = "off"
            lastCamShape = null
        }
        val s = _session.value ?: return
        if (tileDied) {
            // Turn the camera back on after the next connect.
            wantCamera = true
            // The server is told the camera is off, so the call does not keep listing a camera
            // that no longer streams.
            remote.patchVideo(s.callId, s.connectionGeneration, false, null, null)
        }
        // Presentation is reconciled only while the host has a session, and only when a surface
        // route is pending or an automatic presentation has not been routed yet.
        if (h.generation != null && (pendingRtcSurface != null ||
                (autoPresent.key != null && routedPresent == null))) {
            reconcilePresent(s)
            _session.value?.let { sendRoster(it) }
        }
        // Without a host session of our own, the rest is skipped. This covers states from before
        // our join and states after we left.
        val g = hostGeneration ?: return
        // Media edges are reported only for the host session this controller joined.
        if (h.generation == g) mediaTransitions(s, h)
        if (h.generation == null) {
            // Released: retry the join unless the host is blocked.
            hostGeneration = null
            if (host.poseBlock() == null) {
                lastError = ConnectError(h.error ?: "released", "join")
                scheduleRetry(s.attempt + 1)
            }
            return
        }
        // A state from a different host generation changes nothing further.
        if (h.generation != g) return

        // Expiring credentials are renewed in the background, and the connection handling below
        // still runs.
        if (h.error == "token_expiring") renewGrant(s)

        when (h.connection) {
            "connected" -> {
                val first = s.phase != SessionPhase.CONNECTED
                if (first) trace("connected gen=${s.connectionGeneration}")
                // Retries and the ticker are cancelled on every connected state, repeated ones
                // included. Only the first connect goes further.
                retryJob?.cancel()
                ticker?.cancel()
                parked = false
                if (!first) return
                if (joinedAt == 0L) joinedAt = now()
                // The mic is on only if the session wanted it and the host actually has it.
                val micOn = s.micOn && h.mic
                _session.value = s.copy(
                    phase = SessionPhase.CONNECTED,
                    micOn = micOn,
                    tryingSince = 0L,
                    attempt = 0,
                )
                // Report the first connect.
                when (val r = remote.connected(s.callId, s.connectionGeneration)) {
                    is CallReply.Ok -> {
                        // A successful connected report updates the store and the session, and may
                        // then start automatic recording.
                        store.apply(r.value); refresh(r.value); autoRecord(r.value)
                    }
                    else -> {}
                }
                // The server gets the mic state the host confirmed, which may differ from the
                // user's wish.
                remote.patchMedia(s.callId, s.connectionGeneration, micOn)
                // Turn a wanted camera on now if the call is visible, otherwise once it is.
                if (wantCamera) {
                    // The wish is consumed here, so later reconnects do not turn the camera on
                    // again. A dead tile is the exception, since it sets the wish again.
                    wantCamera = false
                    val s2 = s.snapshot
                    if (s2 != null && s2.videoEnabled) {
                        if (!s.minimized && appVisible) {
                            resumeCamera = false
                            _events.tryEmit(CallEvent.CameraWanted(true))
                        } else {
                            resumeCamera = true
                        }
                    }
                }
            }
            "reconnecting" -> {
                // Only a connected session goes to RECONNECTING.
                if (s.phase != SessionPhase.CONNECTED) return
                _session.value = s.copy(phase = SessionPhase.RECONNECTING, tryingSince = now())
                // Offline, the ticker waits for setOnline(true) to restart it.
                if (online) startTicker()
            }
            "failed" -> {
                // Leave the host session and retry the join.
                lastError = ConnectError(h.error ?: "failed", "join")
                hostGeneration = null
                host.leave()
                scheduleRetry(s.attempt + 1)
            }
            else -> {}
        }
    }

    private suspend fun finish(
        s: CallSession,
        reason: String,
        toast: ToastKey?,
        rejoin: Boolean,
    ) {
        // A second finish on an already cleared session does nothing, so the server is told to
        // leave only once.
        if (_session.value == null) return
        trace("leave reason=$reason phase=${s.phase} attempt=${s.attempt}")
        stopTimers()
        _session.value = null
        _audioOwned.value = false
        wantCamera = false
        resumeCamera = false
        host.leave()
        hostGeneration = null

        // Set only for preemption, so the group can be rejoined later.
        if (rejoin) _rejoin.value = s.group
        toast?.let { _events.tryEmit(CallEvent.Toast(it)) }
        // A session that never got a call id has no server seat, so no leave request is sent.
        if (s.callId.isEmpty()) return
        (remote.leave(s.callId, s.connectionGeneration, reason) as? CallReply.Ok)?.value?.let { store.apply(it) }
        if (joinedAt > 0L) now() - joinedAt
        // Reset so the next session measures its own first connect.
        joinedAt = 0L
    }

    private fun stopTimers() {
        retryJob?.cancel()
        ticker?.cancel()
        screenJob?.cancel()
        // Clearing parked and resetting online keeps a parked or offline state from carrying over
        // into the next session.
        parked = false
        online = true
    }

    // Unlike finish, this has no session guard and always toasts. It tells the server only when
    // leaveRemote is set and a call id exists. begin's refusals use the default false.
    private suspend fun abort(
        key: ToastKey,
        leaveRemote: Boolean = false,
        reason: String = "user",
    ) {
        trace("abort toast=$key leaveRemote=$leaveRemote")
        val was = _session.value
        stopTimers()
        _session.value = null
        _audioOwned.value = false
        wantCamera = false
        resumeCamera = false
        host.leave()
        hostGeneration = null
        _events.tryEmit(CallEvent.Toast(key))
        if (leaveRemote && was != null && was.callId.isNotEmpty())
            remote.leave(was.callId, was.connectionGeneration, reason)
    }

    /** Asks for the camera again, once, when the call comes back into view. */
    private fun resumeCameraOnRestore() {
        if (!resumeCamera) return
        resumeCamera = false
        _events.tryEmit(CallEvent.CameraWanted(onJoin = true))
    }

    fun minimize(on: Boolean) {
        // A user minimize drops any pending surface route and records the user change in
        // autoPresent, which reconcilePresent reads through its changed flag.
        pendingRtcSurface = null
        autoPresent.userChanged()
        val was = _session.value?.minimized
        _session.value = _session.value?.copy(minimized = on)
        // The roster is resent only when the minimized state actually changed.
        if (was != on) _session.value?.let(::sendRoster)
        // Going from minimized to restored asks for a camera deferred at connect.
        if (!on && was == true) {
            resumeCameraOnRestore()
        }
    }

    fun setAppVisible(visible: Boolean) {
        if (appVisible == visible) return
        appVisible = visible
        _session.value?.let(::sendRoster)
        if (visible) {
            val cur = _session.value
            if (cur != null && !cur.minimized) {
                resumeCameraOnRestore()
            }
        }
        // Becoming visible also retries a parked or waiting session, but only while online.
        if (visible) resume(false)
    }

    private fun routeSurface(rtc: Boolean): Boolean {
        if (rtc) {
            // With no host generation, this returns false and leaves rtcSurface untouched, so
            // callers keep the route pending.
            val generation = host.state.value.generation ?: return false
            rtcSurface = true
            _events.tryEmit(CallEvent.OpenCallScreen(generation, returnToAppSeq = returnToAppSeq))
        } else {
            rtcSurface = false
            // Each return to the app gets a new sequence number, which sendRoster forwards to the
            // host.
            returnToAppSeq++
            _events.tryEmit(CallEvent.ReturnToCall)
        }
        return true
    }

    internal fun reconcilePresent(s: CallSession) {
        // Skipped before a participant id exists and after the call has ended.
        if (s.participantId.isEmpty() || s.phase == SessionPhase.ENDED) return
        val key = viewedPresent(s.snapshot, s.participantId)
        val wasAuto = autoPresent.key
        // hadUser is true when an automatic presentation is showing and the user has not changed
        // it.
        val hadUser = wasAuto != null && !autoPresent.changed
        // When a new presentation starts, the pending route is dropped and the current surface is
        // remembered. If an automatic presentation was already showing, the earlier remembered
        // surface is kept.
        if (key != wasAuto && key != null) {
            pendingRtcSurface = null
            priorRtcSurface = if (hadUser) priorRtcSurface else rtcSurface
        }
        // 2 encodes minimized and 0 encodes restored. The result of autoPresent.update is compared
        // in the same encoding.
        val userMin = if (s.minimized) 2 else 0
        val step = cameraFoldStep(foldKey, anyPresent(s.snapshot))
        foldKey = anyPresent(s.snapshot)
        if (step != CameraFold.NONE) setCamerasCollapsed(step == CameraFold.FOLD)
        // ownOnly is true when a presentation is showing but viewedPresent, given my own present
        // video, finds none. Such a presentation never changes the user's minimize choice.
        val ownOnly = key != null && viewedPresent(s.snapshot, s.participantId, ownPresentVideo) == null
        val auto = autoPresent.update(key, userMin).let { if (ownOnly && it != userMin) userMin else it }
        if (auto != userMin) {
            // A minimize decided automatically is applied straight to the session, and a restore
            // asks for a deferred camera.
            _session.value = s.copy(minimized = auto == 2)
            if (auto != 2) resumeCameraOnRestore()
        }
        if (key == null) {
            routedPresent = null
            // When an automatic presentation ends and the surface moved away from the remembered
            // one, the remembered surface is queued to be restored.
            if (wasAuto != null && hadUser && rtcSurface != priorRtcSurface) {
                pendingRtcSurface = priorRtcSurface
            }
            // The pending route is cleared once the surface already matches it or the route
            // succeeds.
            pendingRtcSurface?.let { if (it == rtcSurface || routeSurface(it)) pendingRtcSurface = null }
        } else {
            if (key == routedPresent) return
            // Calls without a watch room present on the in-call screen, and calls with one present
            // in the app. The key counts as routed only once the surface matches or the route
            // succeeds.
            val desired = s.snapshot?.watchRoom == null
            if (desired == rtcSurface || routeSurface(desired)) routedPresent = key
        }
    }

    val videoCall get() = _session.value?.snapshot?.videoEnabled == true

    /** Opens the in-call screen for a video call; [cameraOn] is passed on to the screen. */
    fun openCallScreen(cameraOn: Boolean = false) {
        // Does nothing for calls without video.
        if (!videoCall) return
        rtcSurface = true
        pendingRtcSurface = null
        // During an automatic presentation, opening the screen makes the in-call screen the
        // surface to restore afterwards.
        if (autoPresent.key != null) priorRtcSurface = true
        // rtcSurface is set even when no host generation exists yet. The open event is sent only
        // when one does.
        val generation = host.state.value.generation ?: return
        _events.tryEmit(CallEvent.OpenCallScreen(generation, cameraOn))
    }

    /** Toggles recording only when its desired state differs from [on]. */
    fun setRecording(on: Boolean) {
        // Does nothing without a session.
        val rec = _session.value?.recording ?: return
        if (rec.desiredEnabled != on) {
            toggleRecording()
        }
    }

    fun shareLink() {
        val s = _session.value ?: return
        // A link-entered session has an empty group until linkEntry answers, so sharing does
        // nothing before then.
        if (s.group.isEmpty()) return
        scope.launch {
            val url = (remote.putLink(s.group, s.generation, "ensure", null) as? CallReply.Ok)
                ?.value?.url
            // Any missing URL, whether from a refusal or offline, shows the FAILED toast.
            if (url != null) _events.tryEmit(CallEvent.ShareLink(url))
            else _events.tryEmit(CallEvent.Toast(ToastKey.FAILED))
        }
    }

    /** User camera intent; outgoing capture itself lives in CallHost. */
    fun setCamera(
        on: Boolean,
    ) {
        val cur = _session.value ?: return
        // Turning the camera off is always passed on. Turning it on needs a connected session in a
        // call with video, and is silently dropped otherwise.
        val runtimeReady = !on || (cur.phase == SessionPhase.CONNECTED && cur.snapshot?.videoEnabled == true)
        if (!runtimeReady) return
        host.setCamera(on)
    }

    fun switchCamera() {
        host.switchCamera()
    }

    fun cameraControl(kind: Int, a: Float, b: Float) {
        host.cameraControl(kind, a, b)
    }

    fun pinVideo(uid: Int?) {
        host.setBudget(4, uid)
    }

    fun stopScreen() {
        host.stopScreen()
    }

    fun confirmScreenTakeover() {
        // Called after a ScreenBusy event, and forces the takeover of the busy slot.
        if (_session.value != null) shareScreen(replace = true)
    }

    /** Screen sharing for a connected session with screen sharing enabled.
     *  Takes the local screen grant first, then reserves the shared screen
     *  slot (`screen_busy` emits `ScreenBusy(displayName)` unless `replace`
     *  force-takes it), fetches the slot's screen credentials and starts
     *  capture. Any failure abandons the grant, stops local capture and
     *  releases the slot. */
    private fun shareScreen(replace: Boolean = false) {
        val s = _session.value ?: return
        // When sharing is not allowed right now, any local capture is stopped instead.
        if (s.snapshot?.screenEnabled != true ||
            s.phase != SessionPhase.CONNECTED
        ) {
            host.stopScreen()
            return
        }
        // An earlier share still in progress is cancelled, so only one reservation runs at a time.
        screenJob?.cancel()
        screenJob = scope.launch {
            // If the host does not grant screen capture, the share stops here without contacting
            // the server.
            val grant = host.acquireScreen() as? CapabilityAnswer.Granted ?: return@launch
            val holdRevision = grant.revision
            // The reservation sends the screen revision from the snapshot, or 0 when there is
            // none.
            val expected = _session.value?.snapshot?.screenRevision ?: 0L
            val slot = when (val reply = remote.screen(s.callId, s.connectionGeneration, "reserve", expected, replace)) {
                is CallReply.Ok -> reply.value.screen
                is CallReply.Refused -> {
                    // A refusal that carries a snapshot updates the store and the session before
                    // the code is checked.
                    reply.snapshot?.let {
                        store.apply(it)
                        refresh(it)
                    }
                    if (reply.code == "screen_busy" && !replace) {
                        val ownerId = reply.snapshot?.screen?.participantId
                        val name = reply.snapshot?.participants
                            ?.firstOrNull { it.participantId == ownerId }
                            ?.displayName ?: ""
                        _events.tryEmit(CallEvent.ScreenBusy(name))
                        host.abandonScreen(holdRevision)
                        return@launch
                    }
                    // Other refusals count as no slot, which abandons the grant and stops capture
                    // below.
                    null
                }
                CallReply.Offline -> null
            }
            if (slot == null) {
                host.abandonScreen(holdRevision)
                host.stopScreen()
                return@launch
            }
            // The slot is stored before credentials are fetched, so a ScreenEnded event in between
            // can still release it.
            _session.value = _session.value?.copy(screenSlot = slot)
            // Screen credentials for this slot; without them the host
            // stops local capture.
            val snapshot = remote.screenCredentials(s.callId, s.connectionGeneration, slot)
                .let { (it as? CallReply.Ok)?.value?.toCallGrant() }
            // The share is also abandoned if the session moved to another call while the requests
            // were in flight.
            if (snapshot == null ||
                _session.value?.callId != s.callId ||
                !host.startScreen(holdRevision, snapshot)
            ) {
                host.abandonScreen(holdRevision)
                host.stopScreen()
                releaseSlot(s, slot)
                return@launch
            }
        }
    }

    private suspend fun screenEnded(s: CallSession) {
        // Without a held slot there is nothing to withdraw or release.
        val slot = _session.value?.screenSlot ?: return
        // The slot is cleared before the network calls, so renewScreenGrant stops treating it as
        // held.
        _session.value = _session.value?.copy(screenSlot = null)
        // Withdraw exposure FIRST, then release the slot.
        remote.patchVideo(s.callId, s.connectionGeneration, cam = null, screen = false, slot = slot)
        releaseSlot(s, slot)
    }

    private suspend fun releaseSlot(s: CallSession, slot: ScreenSlot?) {
        // The session's slot is cleared only if it is still the one being released, so a newer
        // slot survives.
        if (_session.value?.screenSlot == slot) _session.value = _session.value?.copy(screenSlot = null)
        val rev = _session.value?.snapshot?.screenRevision ?: 0L
        remote.screen(s.callId, s.connectionGeneration, "release", rev, false, slot)
    }

    /** Reports host-reported camera and screen transitions: camera on/off
     *  and camera shape changes, screen enabling for the held slot, and
     *  renews the screen grant when its token is about to expire. */
    private suspend fun mediaTransitions(s: CallSession, h: CallHostState) {
        // Only changes from the last seen camera state are reported.
        if (h.camera != lastCamera) {
            val previous = lastCamera
            lastCamera = h.camera
            when (h.camera) {
                "on" -> {
                    lastCamShape = camShapeOf(h)
                    remote.patchVideo(
                        s.callId, s.connectionGeneration,
                        cam = true, screen = null, slot = null, camShape = lastCamShape,
                    )
                }
                "off" -> {
                    // Disable only when the stream was on or closing; other
                    // `off` events stay local.
                    if (previous == "on" ||
                        previous == "closing"
                    ) {
                        remote.patchVideo(
                            s.callId, s.connectionGeneration,
                            cam = false, screen = null, slot = null,
                        )
                    }
                }
            }
        } else if (h.camera == "on") {
            val shape = camShapeOf(h)
            // An unknown orientation, which is null, is never reported as a change.
            if (shape != null && shape != lastCamShape) {
                lastCamShape = shape
                remote.patchVideo(
                    s.callId, s.connectionGeneration,
                    cam = true, screen = null, slot = null, camShape = shape,
                )
            }
        }
        if (h.screen != lastScreen) {
            lastScreen = h.screen
            val slot = s.screenSlot
            // Screen on is reported only while a slot is held. Screen off is withdrawn by
            // screenEnded.
            if (h.screen == "on" && slot != null) {
                remote.patchVideo(s.callId, s.connectionGeneration, cam = null, screen = true, slot = slot)
            }
        }
        if (h.error == "screen_token_expiring") renewScreenGrant(s)
    }

    private fun camShapeOf(h: CallHostState): String? =
        h.cameraPortrait?.let { if (it) "portrait" else "landscape" }

    private fun renewScreenGrant(s: CallSession) {
        val slot = s.screenSlot ?: return
        // Renewal needs both a held slot and the host's current SCREEN capability revision.
        val revision = host.state.value.capabilities[Capability.SCREEN] ?: return
        scope.launch {
            val grant = (remote.screenCredentials(s.callId, s.connectionGeneration, slot) as? CallReply.Ok)
                ?.value?.toCallGrant() ?: return@launch
            // We might have left while this was in flight — don't reconfigure a dead engine.
            if (_session.value?.screenSlot != slot) return@launch
            host.renewScreen(revision, grant)
        }
    }

    // Pushes the whole roster of the current call to the host.
    internal fun sendRoster(s: CallSession) {
        // Nothing is pushed before the host has a session or the call has a snapshot.
        val generation = hostGeneration ?: return
        val call = s.snapshot ?: return
        // Only push a roster that contains us.
        if (call.participants.none { it.participantId == s.participantId }) return
        // People come from the in-call list, and each needs a usable uid.
        val roster =
            call.inCall.mapNotNull { p ->
                // Only positive uids are usable.
                val uid = p.rtcUid?.toInt()?.takeIf { it > 0 } ?: return@mapNotNull null
                CallRoster.Person(
                    uid = uid,
                    name = p.displayName,
                    mic = p.mic == "on",
                    cam = p.cam == "on",
                    self = p.participantId == s.participantId,
                )
            }
        var screen = call.screen
        // The presenter's uid comes from the participant who owns the screen. It is null when that
        // participant has no uid.
        val presenterUid = screen?.let {
            call.participants.firstOrNull { t -> t.participantId == it.participantId }
                ?.rtcUid?.toInt()
        }
        val recording = call.recording
        host.roster(
            CallRoster(
                generation = generation,
                callId = call.callId,
                title = s.groupName,
                people = roster,
                videoEnabled = call.videoEnabled,
                screenEnabled = call.screenEnabled,
                screenUid = screen?.rtcUid?.toInt(),
                screenOwnerUid = presenterUid,
                micOn = s.micOn,
                recording = (recording.state == "on" || recording.state == "starting"),
                recordingDesired = recording.desiredEnabled,
                recordingState = recording.state,
                aloneAsking = aloneDue(call),
                canInvite = s.group.isNotEmpty(),
                presentKey = viewedPresent(call, s.participantId),
                returnToAppSeq = returnToAppSeq,
                appVideoVisible = appVisible && (!s.minimized) &&
                    (call.watchRoom != null || call.videoEnabled),
                minimized = s.minimized,
                camerasCollapsed = _camerasCollapsed.value,
                cameraCorner = _cameraCorner.value,
                dataSaver = _dataSaver.value

            )
        )
    }

    fun openMicTap(): InputStream? = host.openMicTap()

    fun setMic(on: Boolean) {
        val s = _session.value ?: return
        // The host's answer decides whether an unmute is recorded.
        val accepted = host.setMic(on)
        // Muting goes ahead even if the host refused; unmuting a mic we don't have must not
        // claim a change it can't deliver.
        if (accepted || !on) {
            _session.value = s.copy(micOn = on)
            // The server learns the new mic state in the background.
            scope.launch { remote.patchMedia(s.callId, s.connectionGeneration, on) }
        }
    }

    private fun autoRecord(call: CallSnapshot) {
        // Fires once per call.
        if (autoRecordCall != call.callId || autoRecordedCall == call.callId) return
        autoRecordedCall = call.callId
        // Recording is toggled only when it is neither desired nor running.
        if (!call.recording.desiredEnabled && call.recording.state == "off") toggleRecording()
    }

    // Refuses while a stop is in flight.
    fun toggleRecording() {
        val s = _session.value ?: return
        val rec = s.recording
        // Nothing runs without a session. The toggle is based on the recording state of the
        // session at call time.
        if (rec.state == "stopping") return
        scope.launch { applyRecording(rec, s) }
    }

    fun stillHere() {
        val s = _session.value ?: return
        // Hide the prompt right away; the server's answer refreshes the snapshot.
        _session.value = s.copy(snapshot = s.snapshot?.copy(aloneWarnAt = null))
        scope.launch {
            (remote.stillHere(s.callId) as? CallReply.Ok)?.let {
                // The server's answer updates the store and then the session.
                store.apply(it.value)
                refresh(it.value)
            }
        }
    }

    fun decline(item: CallInboxItem) {
        // Items without a ring cannot be declined.
        val ring = item.ring ?: return
        scope.launch {
            remote.decline(item.call.callId, ring.ringId)
            // The store is hinted after the decline, whether or not the decline succeeded.
            store.hint()
        }
    }

    // -- inbox automation ----------------------------------------------------

    // Follows the inbox entry of the current call.
    internal fun onInbox(state: CallsState) {
        val s = _session.value ?: return
        // Only the inbox entry for the current call id matters. If there is none, nothing happens.
        val item = state.byId(s.callId)
        scope.launch {
            item?.let { refresh(it.call) }
        }
    }

    internal suspend fun refresh(call: CallSnapshot) {
        val s = _session.value ?: return
        // Snapshots for other calls are ignored.
        if (s.callId != call.callId) return
        // A late reply, older than the snapshot already held, changes nothing, as in the store.
        if (call.revision < (s.snapshot?.revision ?: 0L)) return
        val me = call.participants.firstOrNull { it.participantId == s.participantId }
        // A call that is no longer live ends the session locally, after the revision check above.
        if (!call.live) return endedByServer(s)
        if (me == null || me.connectionGeneration <= s.connectionGeneration) {
            // The server sees us as left while we are still connected: rejoin on the same
            // generation.
            if (me != null &&
                s.phase == SessionPhase.CONNECTED &&
                me.state == "left"
            ) {
                _session.value = s.copy(snapshot = call)
                rejoinSameCall(s)
            } else {
                // Otherwise only the snapshot is replaced, whatever my server-side state.
                _session.value = s.copy(snapshot = call)
            }
        } else dropLocal(s, ToastKey.MOVED_ELSEWHERE)
    }

    // Results of starting, answering or resuming a call.
    private sealed interface Begin {
        data class Entered(val answer: StartAnswer) : Begin
        data class Refused(val key: ToastKey) : Begin
        data class Retry(val code: String) : Begin
    }

    /** The server ended the call: drop it locally, optionally tell the server, and toast. */
    internal suspend fun endedByServer(s: CallSession, tellServer: Boolean = false) {
        trace("ended-by-server phase=${s.phase} viaInboxMiss=$tellServer")
        _rejoin.value = null
        val length = if (joinedAt > 0L) now() - joinedAt else 0L
        val names = s.snapshot?.participants
            ?.filter { it.joinedAt != null }
            ?.map { it.displayName }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        // The local teardown shows no toast of its own, so the ENDED toast below appears only
        // once.
        dropLocal(s, null)
        if (tellServer) {
            // Only callers that pass tellServer send a leave. refresh does not.
            remote.leave(s.callId, s.connectionGeneration, "user")
        }
        _events.tryEmit(CallEvent.Toast(ToastKey.ENDED))
    }

    /** Hangs up the current call. */
    fun leave() {
        val s = _session.value ?: return
        // A hang-up never asks to rejoin afterwards.
        scope.launch { finish(s, "user", null, rejoin = false) }
    }

    /** The host's pulse: tells the server a connected session is still alive. */
    internal suspend fun sendAlive() {
        val s = _session.value ?: return
        // Only connected sessions send the pulse. Its answer updates the store and the session.
        if (s.phase != SessionPhase.CONNECTED) return
        (remote.alive(s.callId, s.connectionGeneration) as? CallReply.Ok)?.let { store.apply(it.value); refresh(it.value) }
    }

    /** Fetches fresh credentials for the current connection and hands them to the host. */
    private fun renewGrant(s: CallSession) {
        scope.launch {
            val grant = (remote.credentials(s.callId, s.connectionGeneration) as? CallReply.Ok)
                ?.value?.toCallGrant(s.snapshot?.rtcArea) ?: return@launch
            // The renewal is dropped if the session changed calls while the request was in flight.
            if (_session.value?.callId == s.callId) host.renew(grant)
        }
    }

    /** Reports this connection as connected again, on the same connection generation. */
    private suspend fun rejoinSameCall(s: CallSession) {
        // Only the store is updated from this answer. The session itself is not refreshed here.
        trace("rejoin-same gen=${s.connectionGeneration}")
        (remote.connected(s.callId, s.connectionGeneration) as? CallReply.Ok)?.let { store.apply(it.value) }
    }

    /** The host's events: requests from the call surfaces, preemption, refused capture and screen edges. */
    internal suspend fun onHostEvent(e: CallHostEvent) {
        // Host events that arrive with no session are ignored.
        val s = _session.value ?: return
        when (e) {
            is CallHostEvent.Request -> onRequest(s, e.request)
            is CallHostEvent.Preempted -> finish(s, "pose_recording", ToastKey.BLOCKED_RECORDING, rejoin = true)
            is CallHostEvent.CaptureRefused ->
                _events.tryEmit(CallEvent.Toast(if (e.block != null) ToastKey.BLOCKED_RECORDING else ToastKey.FAILED))
            is CallHostEvent.ProcessDied -> trace("process-died gen=${e.generation}")
            is CallHostEvent.ScreenWanted -> shareScreen()
            is CallHostEvent.ScreenEnded -> screenEnded(s)
        }
    }

    // Requests from the call surfaces go through the same public methods the UI uses, so the same
    // guards apply to them.
    private suspend fun onRequest(s: CallSession, r: CallRequest) {
        when (r.kind) {
            CallRequest.Kind.MIC -> setMic(r.on)
            CallRequest.Kind.CAMERA -> setCamera(r.on)
            CallRequest.Kind.CAMERA_STRIP -> setCamerasCollapsed(r.on)
            CallRequest.Kind.CAMERA_CORNER -> r.corner?.let(::setCameraCorner)
            CallRequest.Kind.DATA_SAVER -> setDataSaver(r.on)
            // The host reports the in-call screen as active, so any pending surface route is
            // dropped.
            CallRequest.Kind.VIDEO_SURFACE -> { rtcSurface = true; pendingRtcSurface = null }
            CallRequest.Kind.HANG_UP -> finish(s, "user", null, rejoin = false)
            CallRequest.Kind.STOP_SCREEN -> stopScreen()
            CallRequest.Kind.RETURN -> routeSurface(false)
            CallRequest.Kind.PRESENT_VIDEO -> {
                // The flag is raised before returning to the app, so whoever handles PresentVideo
                // can read it through takePresentVideo.
                presentVideoPending = true
                routeSurface(false)
                _events.tryEmit(CallEvent.PresentVideo)
            }
            CallRequest.Kind.RECORDING -> setRecording(r.on)
            CallRequest.Kind.STILL_HERE -> stillHere()
            CallRequest.Kind.INVITE -> shareLink()
            CallRequest.Kind.RECONNECT -> reconnectNow()
        }
    }

    /** Tears down the local session and the host's seat, then shows [key] if given. */
    private suspend fun dropLocal(s: CallSession, key: ToastKey?) {
        // Unlike finish, this sends no server leave and sets no rejoin, and it also resets
        // joinedAt.
        trace("drop-local toast=$key phase=${s.phase} gen=${s.connectionGeneration}")
        stopTimers()
        _session.value = null
        _audioOwned.value = false
        wantCamera = false
        resumeCamera = false
        host.leave()
        hostGeneration = null
        joinedAt = 0L
        key?.let { _events.tryEmit(CallEvent.Toast(it)) }
    }
}

/**
 * Maps the server's RTC grant onto a [CallGrant]: the user id falls back to
 * [RtcGrant.uid], the signature falls back to the RTC token, and an empty
 * private map key becomes null.
 */
internal fun RtcGrant.toCallGrant(area: String? = null): CallGrant {
    // A missing or non-primitive appId becomes an empty string.
    val nativeApp = (appId as? JsonPrimitive)?.content.orEmpty()
    // The connection generation is widened to a Long, and the given area is carried through
    // unchanged.
    return CallGrant(
        provider = provider,
        appId = nativeApp, room = room, user = userId.ifEmpty { (uid as? JsonPrimitive)?.content.orEmpty() },
        token = userSig.ifEmpty { rtcToken }, privateMapKey = privateMapKey.ifEmpty { null },
        expiresAt = expiresAt, connectionGeneration = connectionGeneration.toLong(), area = area,
    )
}

/** A nudge is due once the server clock passes the warn time and at most one
 *  participant is left in the call. */
internal fun aloneDue(call: CallSnapshot): Boolean {
    // Without a warn time, no nudge is ever due.
    val duesAt = call.aloneWarnAt ?: return false
    // For example, a server time of 1000 and a warn time of 900 with one person in the call gives
    // true. With two people it gives false.
    return call.serverTime >= duesAt && call.inCall.size <= 1
}

/** How long before a call counts as stuck, in milliseconds. */
internal const val STUCK_MS = 120_000L
