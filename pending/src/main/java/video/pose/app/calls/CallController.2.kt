package video.pose.app.calls

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CallController(
    private val store: CallsStore,
    private val remote: CallsRemote,
    private val host: CallHost,
    private val groupName: (String) -> String,
    private val now: () -> Long,
) {
    private var entries = 0L
    private var foldKey: String? = null
    private var lastError: ConnectError? = null
    private var pendingRtcSurface: Boolean? = null
    private var presentVideoPending = false
    private var priorRtcSurface = false
    private var reported = false
    private var returnToAppSeq = 0L
    private var routedPresent: String? = null
    private var rtcSurface = false
    private var wantCamera = false

    private val _camerasCollapsed = MutableStateFlow(false)
    private val _session = MutableStateFlow<CallSession?>(null)
    val session: StateFlow<CallSession?> = _session.asStateFlow()
    /**
     * tryEmit succeeds while fewer than 16 events wait for collectors; past that, further events
     * are dropped.
     */
    private val _events = MutableSharedFlow<CallEvent>(extraBufferCapacity = 16)
    private val _audioOwned = MutableStateFlow(false)
    private val _rejoin = MutableStateFlow<String?>(null)
    private var wantMic = false
    private var autoPresent = PresentAutofull()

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
        // A blocked start returns before audio is claimed or a session is published, so observers
        // keep whatever session was already there.
        if (host.poseBlock() != null) {
            wantCamera = false
            _events.tryEmit(CallEvent.Toast(ToastKey.BLOCKED_RECORDING))
            return
        }
        _audioOwned.value = true
        entries += 1L
        val entry = entries
        // A link join leaves the group, generation and name blank because no group is known yet.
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
        // Per-call state is reset before the new session is published, so observers never see the
        // new session alongside the previous call's state.
        autoPresent = PresentAutofull()
        foldKey = null
        _camerasCollapsed.value = false
        routedPresent = null
        rtcSurface = false
        priorRtcSurface = false
        returnToAppSeq = 0L
        pendingRtcSurface = null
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
                    lastError = ConnectError(outcome.code, "join")
                    // The counter is bumped before the delay, so the first retry waits
                    // backoffMs(1), the first table step.
                    _session.value = _session.value?.copy(attemptNo = ++attemptNo)
                    delay(backoffMs(attemptNo))
                }
            }
        }
    }

    private suspend fun beginChannel(group: String, generation: Long): Begin {
        val live = store.state.value.liveIn(group)
        val reply = if (live != null) {
            // Joining a call that is already live never asks for the camera; only a fresh start
            // can be video.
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
                // Only a known live call can be rejoined; otherwise "already_connected" goes
                // through the normal refusal handling.
                if (reply.code == "already_connected" && live != null) {
                    // Join the live call again, replacing the existing connection.
                    when (val again = remote.join(live.call.callId, true)) {
                        is CallReply.Ok -> Begin.Entered(again.value)
                        else -> definitive(again) ?: Begin.Retry("join_refused")
                    }
                } else {
                    // Refusals that definitive does not settle are retried under their own code.
                    definitive(reply) ?: Begin.Retry(reply.code)
                }
            }
            // Being offline is never final; the loop keeps retrying until the session is cleared.
            CallReply.Offline -> Begin.Retry("offline")
        }
    }

    companion object {
        // A call joins camera-on when it was started as video and video is enabled.
        fun wantsCameraOnJoin(call: CallSnapshot): Boolean =
            call.initialMode == "video" && call.videoEnabled

        // Delay before the given retry attempt, holding at the last step once the table runs out.
        fun backoffMs(attempt: Int): Long =
            BACKOFF_MS[(attempt - 1).coerceIn(0, BACKOFF_MS.lastIndex)]
    }
}
