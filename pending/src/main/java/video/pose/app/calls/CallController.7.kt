package video.pose.app.calls

import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CallController internal constructor(
    internal val remote: CallsRemote,
    internal val store: CallsStore,
    private val host: CallHost,
    private val scope: CoroutineScope,
    private val groupName: (String) -> String,
    private val displayName: () -> String
) {

    private var appVisible = false
    private var autoRecordCall: String? = null
    private var autoRecordedCall: String? = null
    private var hostGeneration: Long? = null
    private var returnToAppSeq = 0L
    private val _camerasCollapsed = MutableStateFlow(false)
    private val _dataSaver = MutableStateFlow(false)
    private val _cameraCorner = MutableStateFlow("bottom_end")
    internal val _session = MutableStateFlow<CallSession?>(null)

    private fun renewScreenGrant(s: CallSession) {
        val slot = s.screenSlot ?: return
        // The revision is read before the request, so the renewal carries the revision seen when
        // it started.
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
        // Nothing is pushed until the host has reported a generation, and the roster echoes it
        // back.
        val generation = hostGeneration ?: return
        val call = s.snapshot ?: return
        // Only push a roster that contains us.
        if (call.participants.none { it.participantId == s.participantId }) return
        val roster =
            call.inCall.mapNotNull { p ->
                // Only positive uids are usable.
                val uid = p.rtcUid?.toInt()?.takeIf { it > 0 } ?: return@mapNotNull null
                CallRoster.Person(
                    uid = uid,
                    displayName = p.displayName,
                    micOn = p.mic == "on",
                    camOn = p.cam == "on",
                    isMe = p.participantId == s.participantId,
                )
            }
        var screen = call.screen
        val presenterUid = screen?.let {
            // The presenter's uid comes from the full participant list rather than inCall. A
            // missing participant or uid gives null.
            call.participants.firstOrNull { t -> t.participantId == it.participantId }
                ?.rtcUid?.toInt()
        }
        // Recording counts as active while starting as well as on.
        val recording = call.recording
        host.roster(
            CallRoster(
                generation = generation,
                callId = call.callId,
                groupName = s.groupName,
                people = roster,
                videoEnabled = call.videoEnabled,
                screenEnabled = call.screenEnabled,
                screenUid = screen?.rtcUid?.toInt(),
                presenterUid = presenterUid,
                micOn = s.micOn,
                recording = (recording.state == "on" || recording.state == "starting"),
                recordingDesired = recording.desiredEnabled,
                recordingState = recording.state,
                aloneAt = aloneDue(call),
                groupScope = s.group.isNotEmpty(),
                viewingTheirScreen = viewedPresent(call, s.participantId),
                returnToAppSeq = returnToAppSeq,
                pipAuto = appVisible && (!s.minimized) &&
                    (call.watchRoom != null || call.videoEnabled),
                pipWanted = s.minimized,
                cameraEnlarged = _camerasCollapsed.value,
                cameraCorner = _cameraCorner.value,
                dataSaver = _dataSaver.value

            )
        )
    }

    fun openMicTap(): InputStream = host.openMicTap()

    fun setMic(on: Boolean) {
        val s = _session.value ?: return
        val accepted = host.setMic(on)
        // Muting goes ahead even if the host refused; unmuting a mic we don't have must not
        // claim a change it can't deliver.
        if (accepted || !on) {
            _session.value = s.copy(micOn = on)
            // The server is told only when the local state changed.
            scope.launch { remote.patchMedia(s.callId, s.connectionGeneration, on) }
        }
    }

    private fun autoRecord(call: CallSnapshot) {
        // Fires once per call.
        if (autoRecordCall != call.callId || autoRecordedCall == call.callId) return
        // This is marked before the state check, so a call whose recording is already on or wanted
        // is never auto-started later.
        autoRecordedCall = call.callId
        if (!call.recording.desiredEnabled && call.recording.state == "off") toggleRecording()
    }

    // Refuses while a stop is in flight.
    fun toggleRecording() {
        val s = _session.value ?: return
        val rec = s.recording
        if (rec.state == "stopping") return
        // Start or stop is chosen from the state seen at tap time. A reply that is not Ok leaves
        // the snapshot as it was.
        scope.launch {
            val reply =
                if (rec.state == "on" || rec.state == "starting") {
                    remote.stopRecording(s.callId, s.connectionGeneration)
                } else {
                    remote.startRecording(s.callId, s.connectionGeneration)
                }
            (reply as? CallReply.Ok)?.let {
                refresh(it.value)
            }
        }
    }

    fun stillHere() {
        val s = _session.value ?: return
        // Hide the prompt right away; the server's answer refreshes the snapshot.
        _session.value = s.copy(snapshot = s.snapshot?.copy(stillHerePrompt = null))
        scope.launch {
            (remote.stillHere(s.callId) as? CallReply.Ok)?.let {
                // The store is updated before the session so both hold the same snapshot.
                store.apply(it.value)
                refresh(it.value)
            }
        }
    }

    fun decline(item: CallInboxItem) {
        val ring = item.ring ?: return
        scope.launch {
            remote.decline(item.call.callId, ring.ringId)
            // The decline reply is ignored and the hint is sent either way.
            store.hint()
        }
    }

    // -- inbox automation ----------------------------------------------------

    // Follows the inbox entry of the current call.
    internal fun onInbox(state: CallsState) {
        val s = _session.value ?: return
        val item = state.byId(s.callId)
        scope.launch {
            // A call missing from the inbox changes nothing. refresh re-reads the session, so one
            // that ended meanwhile is skipped.
            item?.let { refresh(it.call) }
        }
    }

    internal suspend fun refresh(call: CallSnapshot) {
        val s = _session.value ?: return
        // A snapshot of another call is ignored, so a late reply that arrives after switching
        // calls changes nothing.
        if (s.callId != call.callId) return
        val me = call.participants.firstOrNull { it.participantId == s.participantId }
        // An ended call closes the session before any participant check.
        if (!call.live) return endedByServer(s)
        // A higher connection generation for us on the server means another connection took our
        // place, so the local session is dropped. Absence or an equal or lower generation only
        // stores the snapshot.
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
                _session.value = s.copy(snapshot = call)
            }
        } else dropLocal(s, ToastKey.MOVED_ELSEWHERE)
    }
}
