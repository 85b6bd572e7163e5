package video.pose.app.calls

import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** In-app call lifecycle: session state, host media and the remote leave/link calls. */
class CallController(
    private val remote: CallsRemote,
    private val store: CallsStore,
    private val host: CallHost,
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Structured trace of lifecycle decisions. */
    private val trace: (String) -> Unit = {},
) {
    private val _session = MutableStateFlow<CallSession?>(null)

    // tryEmit never suspends. With collectors present, up to 8 events buffer and further ones are
    // dropped. With none, events are discarded.
    private val _events = MutableSharedFlow<CallEvent>(extraBufferCapacity = 8)

    private val _audioOwned = MutableStateFlow(false)

    private val _rejoin = MutableStateFlow<String?>(null)

    private var screenJob: Job? = null
    private var retryJob: Job? = null
    private var ticker: Job? = null
    private var appVisible = false
    private var wantCamera = false
    private var hostGeneration: Long? = null
    private var parked = false
    private var online = true

    /** Camera to turn back on when the call is restored; cleared on call end. */
    private var resumeCamera = false
    private var priorRtcSurface = false
    private var pendingRtcSurface: Boolean? = null
    private var routedPresent: String? = null
    private var returnToAppSeq = 0L
    private var rtcSurface = false

    @Volatile
    private var ownPresentVideo: String? = null

    /** Last anyPresent value, fed back into cameraFoldStep. */
    private var foldKey: String? = null
    private var autoPresent = PresentAutofull(uiOpen = { appVisible })
    private var joinedAt = 0L

    private suspend fun finish(
        s: CallSession,
        reason: String,
        toast: ToastKey?,
        rejoin: Boolean,
    ) {
        // A second finish, or a finish after abort, finds no session and stops here, so the remote
        // leave is sent at most once.
        if (_session.value == null) return
        trace("leave reason=$reason phase=${s.phase} attempt=${s.attempt}")
        stopTimers()
        // The session is cleared before host.leave and the suspending remote leave, so observers
        // see the call end without waiting on the network.
        _session.value = null
        _audioOwned.value = false
        wantCamera = false
        resumeCamera = false
        host.leave()
        hostGeneration = null

        if (rejoin) _rejoin.value = s.group
        toast?.let { _events.tryEmit(CallEvent.Toast(it)) }
        // Without a call id there is nothing to leave remotely; local teardown is already done.
        if (s.callId.isEmpty()) return
        (remote.leave(s.callId, s.connectionGeneration, reason) as? CallReply.Ok)?.value?.let { store.apply(it) }
        if (joinedAt > 0L) now() - joinedAt
        joinedAt = 0L
    }

    private fun stopTimers() {
        retryJob?.cancel()
        ticker?.cancel()
        screenJob?.cancel()
        parked = false
        online = true
    }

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
        // The remote leave goes only when asked for and the prior session had a call id. Unlike
        // finish, the local teardown runs even with no session.
        if (leaveRemote && was != null && was.callId.isNotEmpty())
            remote.leave(was.callId, was.connectionGeneration, reason)
    }

    /** Asks for the camera again, once, when the call comes back into view. */
    private fun resumeCameraOnRestore() {
        if (!resumeCamera) return
        // Cleared before emitting, so one restore asks for the camera once.
        resumeCamera = false
        _events.tryEmit(CallEvent.CameraWanted(on = true))
    }

    fun minimize(on: Boolean) {
        pendingRtcSurface = null
        autoPresent.userChanged()
        val was = _session.value?.minimized
        _session.value = _session.value?.copy(minimized = on)
        // was is null without a session; the roster goes out only on a real change.
        if (was != on) _session.value?.let(::sendRoster)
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
        if (visible) resume()
    }

    private fun routeSurface(rtc: Boolean): Boolean {
        if (rtc) {
            // With no host generation nothing changes and false is returned, so callers keep their
            // pending routing for the next reconcile.
            val generation = host.state.value.generation ?: return false
            rtcSurface = true
            _events.tryEmit(CallEvent.OpenCallScreen(generation, returnToGeneration = returnToAppSeq))
        } else {
            rtcSurface = false
            // Each return to the app bumps the sequence; the next OpenCallScreen carries it.
            returnToAppSeq++
            _events.tryEmit(CallEvent.ReturnToCall)
        }
        return true
    }

    internal fun reconcilePresent(s: CallSession) {
        if (s.participantId.isEmpty() || s.phase == SessionPhase.ENDED) return
        val key = s.snapshot.viewedPresent(s.participantId)
        val wasAuto = autoPresent.key
        // True while an automatic presentation view is active and the user has not changed it.
        val hadUser = wasAuto != null && !autoPresent.changed
        if (key != wasAuto && key != null) {
            pendingRtcSurface = null
            // Keeps the surface already saved for the running automatic view; otherwise saves the
            // current one to restore later.
            priorRtcSurface = if (hadUser) priorRtcSurface else rtcSurface
        }
        // 2 stands for minimized and 0 for open, the levels PresentAutofull.update works in.
        val userMin = if (s.minimized) 2 else 0
        val step = cameraFoldStep(foldKey, s.snapshot.anyPresent())
        // Must follow cameraFoldStep, which compares the previous value with the new one.
        foldKey = s.snapshot.anyPresent()
        if (step != CameraFold.NONE) setCamerasCollapsed(step == CameraFold.FOLD)
        // If only our own presentation is viewed, the automatic minimize change is dropped.
        val ownOnly = key != null && s.snapshot.viewedPresent(s.participantId, ownPresentVideo) == null
        val auto = autoPresent.update(key, userMin).let { if (ownOnly && it != userMin) userMin else it }
        if (auto != userMin) {
            _session.value = s.copy(minimized = auto == 2)
            if (auto != 2) resumeCameraOnRestore()
        }
        if (key == null) {
            routedPresent = null
            // Puts back the pre-presentation surface only if the user left the automatic view
            // alone.
            if (wasAuto != null && hadUser && rtcSurface != priorRtcSurface) {
                pendingRtcSurface = priorRtcSurface
            }
            pendingRtcSurface?.let { if (it == rtcSurface || routeSurface(it)) pendingRtcSurface = null }
        } else {
            // Each presentation key is routed once.
            if (key == routedPresent) return
            val desired = s.snapshot?.watchRoom == null
            if (desired == rtcSurface || routeSurface(desired)) routedPresent = key
        }
    }

    val videoCall get() = _session.value?.snapshot?.videoEnabled == true

    /** Opens the in-call screen for a video call; [cameraOn] is passed on to the screen. */
    fun openCallScreen(cameraOn: Boolean = false) {
        if (!videoCall) return
        rtcSurface = true
        pendingRtcSurface = null
        if (autoPresent.key != null) priorRtcSurface = true
        val generation = host.state.value.generation ?: return
        _events.tryEmit(CallEvent.OpenCallScreen(generation, cameraOn))
    }

    /** Toggles recording only when its desired state differs from [on]. */
    fun setRecording(on: Boolean) {
        val rec = _session.value?.recording ?: return
        if (rec.desiredEnabled != on) {
            toggleRecording()
        }
    }

    fun shareLink() {
        val s = _session.value ?: return
        if (s.group.isEmpty()) return
        scope.launch {
            val url = (remote.putLink(s.group, s.generation, "ensure", null) as? CallReply.Ok)
                ?.value?.url
            if (url != null) _events.tryEmit(CallEvent.ShareLink(url))
            else _events.tryEmit(CallEvent.Toast(ToastKey.FAILED))
        }
    }

    /** User camera intent; outgoing capture itself lives in CallHost. */
    fun setCamera(
        on: Boolean,
    ) {
        val cur = _session.value ?: return
        // Turning the camera off is always allowed; on needs a connected video call.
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
        if (_session.value != null) shareScreen(replace = true)
    }
}
