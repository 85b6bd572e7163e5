package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Owns the state of the current call session. */
class CallController internal constructor(
    private val remote: CallsRemote,
    private val store: CallsStore,
    private val host: CallHost,
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val groupName: (String) -> String,
    private val displayName: () -> String,
    private val trace: (String) -> Unit = {},
) {
    private val _session = MutableStateFlow<CallSession?>(null)
    private val session: StateFlow<CallSession?> = _session

    private var retryJob: Job? = null
    private var ticker: Job? = null
    private var hostGeneration: Long? = null
    private var parked = false
    private var online = false

    /** Call id to record automatically; set only when this client created the call. */
    private var autoRecordCall: String? = null

    /** Requested mic and camera state for joining. */
    private var wantMic = false
    private var wantCamera = false
    private var linkName: String? = null
    private var lastError: ConnectError? = null

    /** The link-entry round: enters a call by link token and fills in the session's group. */
    private suspend fun beginLink(token: String): Begin =
        when (val e = remote.linkEntry(token, linkName ?: displayName(), wantMic, wantCamera = wantCamera)) {
            is CallReply.Ok -> {
                _session.value = _session.value?.copy(groupId = e.value.group, generation = e.value.generation, groupName = groupName(e.value.group))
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
        val s = this.session.value ?: return
        store.apply(a.call)
        // Once true, wantCamera stays true whatever the snapshot says.
        wantCamera = wantCamera || wantsCameraOnJoin(a.call)
        // Only the client that created the call owns recording.
        if (a.created) autoRecordCall = a.call.callId
        // If this participant is not in the snapshot, the connection generation falls back to 0.
        val me = a.call.participants.firstOrNull { it.participantId == a.participantId }
        _session.value = s.copy(
            callId = a.call.callId,
            participantId = a.participantId,
            connectionGeneration = me?.connectionGeneration ?: 0,
            phase = SessionPhase.JOINING,
            snapshot = a.call,
            firstMediaAt = a.call.firstMediaAt ?: a.call.createdAt,
        )
        startTicker()
        attemptJoin(0)
    }

    /** At most one attempt is ever live. */
    private var attemptInFlight = false

    /** Runs one join attempt unless another is already held behind [attemptInFlight]. */
    private suspend fun attemptJoin(attempt: Int) {
        // A call made while another attempt is suspended returns at once and is dropped, not
        // queued, so overlapping triggers never run two joins.
        if (attemptInFlight) return
        attemptInFlight = true
        try {
            attemptJoinOnce(attempt)
        } finally {
            // Cleared in finally so a thrown or cancelled attempt cannot leave later attempts
            // locked out forever.
            attemptInFlight = false
        }
    }

    private suspend fun attemptJoinOnce(attempt: Int) {
        val s = this.session.value ?: return
        parked = false
        // The field is cleared before leave() so the previous host connection is left once and the
        // new join starts with no generation recorded.
        if (hostGeneration != null) {
            val old = hostGeneration
            hostGeneration = null
            old?.let { host.leave() }
        }
        _session.value = session.value?.copy(attempt = attempt)

        val creds = remote.credentials(s.callId, s.connectionGeneration)
        // An ended call is final, so it ends the session instead of scheduling another retry.
        if ((creds as? CallReply.Refused)?.code == "call_ended") {
            endedByServer(s)
            return
        }
        // A refusal with any other code, or an offline reply, leaves grant null and takes the
        // retry path.
        val grant = (creds as? CallReply.Ok)?.value?.let { it.toCallGrant(s.snapshot?.rtcArea) }
        if (grant == null) {
            lastError = ConnectError("credentials", "credentials")
            scheduleRetry(attempt + 1)
            return
        }
        // The live session's mic state wins; wantMic applies only when the session has no value.
        when (val j = host.join(s.callId, grant, this.session.value?.micOn ?: wantMic)) {
            is CallJoinResult.Joined -> {
                hostGeneration = j.generation
                onHostState(host.state.value)
            }
            is CallJoinResult.Refused -> abort(ToastKey.BLOCKED_RECORDING, leaveRemote = true, reason = "pose_recording")
        }
    }

    private fun scheduleRetry(attempt: Int) {
        trace("retry attempt=$attempt err=${lastError?.stage}/${lastError?.code}")
        retryJob?.cancel()
        // tryingSince keeps the time of the first failure in a run; 0 means no run has started
        // yet.
        _session.value = this.session.value?.let { s ->
            s.copy(
                phase = if (s.phase == SessionPhase.CONNECTED) SessionPhase.RECONNECTING else s.phase,
                tryingSince = if (s.tryingSince == 0L) now() else s.tryingSince,
                attempt = attempt,
            )
        }
        // Retry with backoff while online, up to 8 attempts; otherwise park.
        if (!online || attempt > 8) {
            park()
            return
        }
        // The pending retry was cancelled above, so at most one delayed attempt is ever scheduled.
        retryJob = scope.launch { delay(backoffMs(attempt)); attemptJoin(attempt) }
    }

    /** Stop connecting: cancels the pending retry and the ticker. */
    private fun park() {
        trace("park online=$online")
        parked = true
        retryJob?.cancel()
        ticker?.cancel()
    }

    companion object {
        /** The camera starts on only for a video call with video enabled. */
        fun wantsCameraOnJoin(call: CallSnapshot): Boolean = call.initialMode == "video" && call.videoEnabled

        /**
         * Attempt 1 uses the first entry; attempt 0 or below also uses the first, and any attempt
         * past the table's end reuses its last entry.
         */
        fun backoffMs(attempt: Int): Long =
            BACKOFF_MS[(attempt - 1).coerceIn(0, BACKOFF_MS.lastIndex)]
    }
}
