package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CallController(
    private val remote: CallsRemote,
    private val store: CallsStore,
    private val host: CallHost,
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val trace: (String) -> Unit = {},
) {
    private val _session = MutableStateFlow<CallSession?>(null)
    private val _events = MutableSharedFlow<CallEvent>()
    private val _remote = MutableStateFlow<List<RemoteAudio>>(emptyList())

    /** Host generation this controller tracks; cleared when the host releases or fails. */
    private var hostGeneration: Long? = null
    /** Whether the app is in the foreground. */
    private var appVisible = false
    /** Time of the first connect, taken from [now]; 0 until then. */
    private var joinedAt = 0L
    /** Camera state last sent; "off" when none. */
    private var lastCamera = "off"
    /** Screen-share state last sent; "off" when none. */
    private var lastScreen = "off"
    private var lastCamShape: String? = null
    /** Camera is to be turned on after the next connect. */
    private var wantCamera = false
    /** Camera is to be turned on once the call is visible again. */
    private var resumeCamera = false
    /** Most recent join failure; reported with each `connecting` update. */
    private var lastError: ConnectError? = null
    private var autoPresent: PresentAutofull =
        PresentAutofull.Present
    /** Present route last sent, if any. */
    private var routedPresent: String? = null
    // When set, the next host state with a generation reconciles present routing.
    private var pendingRtcSurface: Boolean? = null
    /** Set while a not yet connected session waits; cleared on resume or connect. */
    private var parked = false
    /** Whether a join attempt is running. */
    private var attemptInFlight = false
    /** Pending rejoin retry. */
    private var retryJob: Job? = null
    /** Periodic `connecting` report while the session is not connected. */
    private var ticker: Job? = null
    /** Network state, fed by [setOnline]; gates resuming. */
    private var online = true

    // Reconnect resume.

    /**
     * Restarts joining a parked or retrying session that is not connected.
     * Offline it does so only when [force] is set.
     */
    private fun resume(force: Boolean) {
        val s = _session.value ?: return
        if (s.callId.isEmpty() || s.phase == SessionPhase.CONNECTED || attemptInFlight) return
        // Resumes only a parked session or a pending retry; a joining session is left alone.
        if (!parked && retryJob?.isActive != true) return
        if (!online && !force) return
        trace("resume force=$force")
        // Cancelled so the pending retry cannot start a second attempt next to this one.
        retryJob?.cancel()
        parked = false
        startTicker()
        // A resumed join starts counting attempts from 0 again.
        scope.launch { attemptJoin(0) }
    }

    /**
     * Network edge. Online restarts the ticker of a reconnecting call and
     * resumes joining; offline parks a session that is not connected yet.
     */
    fun setOnline(on: Boolean) {
        online = on
        if (on) {
            // An offline reconnect starts no ticker, so it is started here when the network
            // returns.
            if (_session.value?.phase == SessionPhase.RECONNECTING &&
                ticker?.isActive != true) {
                startTicker()
            }
            resume(false)
        } else {
            val s = _session.value ?: return
            if (s.callId.isNotEmpty() && s.phase != SessionPhase.CONNECTED) park()
        }
    }

    // Forces a rejoin even while offline.
    fun reconnectNow() {
        resume(true)
    }

    // Connecting ticker.

    /** Reports `connecting` every 20 s while the session is not connected. */
    private fun startTicker() {
        // Only one ticker runs at a time.
        ticker?.cancel()
        ticker = scope.launch {
            while (true) {
                delay(20_000L)
                // The ticker ends once there is no session.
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
        _remote.value = if (h.generation != null) h.remote else emptyList()
        // The host session ended while the camera was on.
        val tileDied = h.generation == null && lastCamera != "off"
        // Must run after tileDied is taken, or the camera check would always see "off".
        if (h.generation == null) {
            lastCamera = "off"
            lastScreen = "off"
            lastCamShape = null
        }
        val s = _session.value ?: return
        if (tileDied) {
            // Turn the camera back on after the next connect.
            wantCamera = true
            remote.patchVideo(s.callId, s.connectionGeneration, false, null, null)
        }
        // Routing is reconciled only while the host has a session, and only when a surface change
        // is pending or an auto-present key has no route yet.
        if (h.generation != null && (pendingRtcSurface != null ||
                (autoPresent.key != null && routedPresent == null))) {
            reconcilePresent(s)
            _session.value?.let { sendRoster(it) }
        }
        // With no tracked generation, only the mirroring above applies.
        val g = hostGeneration ?: return
        if (h.generation == g) mediaTransitions(s, h)
        if (h.generation == null) {
            // Released: retry the join unless the host is blocked.
            hostGeneration = null
            // While the host is blocked, a released session is not retried.
            if (host.poseBlock() == null) {
                lastError = ConnectError(h.error ?: "released", "join")
                scheduleRetry(s.attempt + 1)
            }
            return
        }
        // A state from another host generation still mirrors remote audio and camera loss, but
        // never drives the connection.
        if (h.generation != g) return

        if (h.error == "token_expiring") renewGrant(s)

        when (h.connection) {
            "connected" -> {
                // A repeated "connected" still stops the retry and ticker, but reports and updates
                // the session only once.
                val first = s.phase != SessionPhase.CONNECTED
                if (first) trace("connected gen=${s.connectionGeneration}")
                retryJob?.cancel()
                ticker?.cancel()
                parked = false
                if (!first) return
                // Keeps the first connect time across reconnects.
                if (joinedAt == 0L) joinedAt = now()
                // The mic stays on only if the session wants it and the host reports it.
                val micOn = s.micOn && h.mic
                _session.value = s.copy(
                    phase = SessionPhase.CONNECTED,
                    micOn = micOn,
                    reconnectingSince = 0L,
                    attempt = 0,
                )
                // Report the first connect.
                when (val r = remote.connected(s.callId, s.connectionGeneration)) {
                    is CallReply.Ok -> {
                        store.apply(r.value); refresh(r.value); autoRecord(r.value)
                    }
                    else -> {}
                }
                remote.patchMedia(s.callId, s.connectionGeneration, micOn)
                // Turn a wanted camera on now if the call is visible, otherwise once it is.
                if (wantCamera) {
                    wantCamera = false
                    val s2 = s.snapshot
                    // Without a snapshot that allows video, the wanted camera is dropped.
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
                _session.value = s.copy(phase = SessionPhase.RECONNECTING, reconnectingSince = now())
                if (online) startTicker()
            }
            "failed" -> {
                // Leave the host session and retry the join.
                lastError = ConnectError(h.error ?: "failed", "join")
                // Cleared before leave() so the release that leave() reports finds no tracked
                // generation and does not schedule a second retry.
                hostGeneration = null
                host.leave()
                scheduleRetry(s.attempt + 1)
            }
            else -> {}
        }
    }
}
