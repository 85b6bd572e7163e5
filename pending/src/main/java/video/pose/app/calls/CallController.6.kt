package video.pose.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CallController(
    private val remote: CallsRemote,
    private val store: CallsStore,
    private val host: CallHost,
    private val scope: CoroutineScope,
) {
    private val _session = MutableStateFlow<CallSession?>(null)
    val session: StateFlow<CallSession?> = _session

    /**
     * With no replay and DROP_OLDEST, tryEmit never fails: past 32 undelivered events the oldest
     * is dropped, and events emitted with no collector are lost.
     */
    private val _events = MutableSharedFlow<CallEvent>(
        extraBufferCapacity = 32,
        onBufferOverflow = DROP_OLDEST,
    )

    private var screenJob: Job? = null
    private var lastCamera: String? = null
    private var lastScreen: String? = null

    private var lastCamShape: String? = null

    /** Screen sharing for a connected session with screen sharing enabled.
     *  Takes the local screen grant first, then reserves the shared screen
     *  slot (`screen_busy` emits `ScreenBusy(displayName)` unless `replace`
     *  force-takes it), fetches the slot's screen credentials and starts
     *  capture. Any failure abandons the grant, stops local capture and
     *  releases the slot. */
    private fun shareScreen(replace: Boolean = false) {
        val s = _session.value ?: return
        if (s.snapshot?.screenEnabled != true ||
            s.phase != SessionPhase.CONNECTED
        ) {
            host.stopScreen()
            return
        }
        screenJob?.cancel()
        screenJob = scope.launch {
            val grant = host.acquireScreen() as? CapabilityAnswer.Granted ?: return@launch
            val holdRevision = grant.revision
            val expected = _session.value?.snapshot?.screenRevision ?: 0L
            // Uses the session captured before launch, so a reservation for a call that has since
            // been replaced still targets the original callId and generation.
            val slot = when (val reply = remote.screen(s.callId, s.connectionGeneration, "reserve", expected, replace)) {
                is CallReply.Ok -> (reply.value as ScreenAnswer).screen
                is CallReply.Refused -> {
                    // A refusal's snapshot is applied before the busy check, so the owner lookup
                    // below reads the same state the store now holds.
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
                        // No slot was reserved here, so only the grant is abandoned and nothing is
                        // released.
                        host.abandonScreen(holdRevision)
                        return@launch
                    }
                    null
                }
                CallReply.Offline -> null
            }
            if (slot == null) {
                host.abandonScreen(holdRevision)
                host.stopScreen()
                return@launch
            }
            // Recorded before the credentials call suspends, so releaseSlot and screenEnded can
            // find the slot in the meantime.
            _session.value = _session.value?.copy(screenSlot = slot)
            // Screen credentials for this slot; without them the host
            // stops local capture.
            val snapshot = remote.screenCredentials(s.callId, s.connectionGeneration, slot)
                .let { (it as? CallReply.Ok)?.value?.toCallGrant() }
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
        val slot = _session.value?.screenSlot ?: return
        _session.value = _session.value?.copy(screenSlot = null)
        // Withdraw exposure FIRST, then release the slot.
        remote.patchVideo(s.callId, s.connectionGeneration, cameraEnabled = null, screenEnabled = false, screenSlot = slot)
        releaseSlot(s, slot)
    }

    private suspend fun releaseSlot(s: CallSession, slot: ScreenSlot?) {
        // Cleared only if it is still the same slot, so a slot reserved later is kept.
        if (_session.value?.screenSlot == slot) _session.value = _session.value?.copy(screenSlot = null)
        val rev = _session.value?.snapshot?.screenRevision ?: 0L
        remote.screen(s.callId, s.connectionGeneration, "release", rev, false, slot)
    }

    /** Reports host-reported camera and screen transitions: camera on/off
     *  and camera shape changes, screen enabling for the held slot, and
     *  renews the screen grant when its token is about to expire. */
    private suspend fun mediaTransitions(s: CallSession, h: CallHostState) {
        if (h.camera != lastCamera) {
            val previous = lastCamera
            lastCamera = h.camera
            when (h.camera) {
                "on" -> {
                    // Null when orientation is unknown; the next known shape is then sent as a
                    // change.
                    lastCamShape = camShapeOf(h)
                    remote.patchVideo(
                        s.callId, s.connectionGeneration,
                        cameraEnabled = true, screenEnabled = null, screenSlot = null, shape = lastCamShape,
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
                            cameraEnabled = false, screenEnabled = null, screenSlot = null,
                        )
                    }
                }
            }
        } else if (h.camera == "on") {
            val shape = camShapeOf(h)
            // An unknown shape never overwrites the last sent one, so no patch is sent for it.
            if (shape != null && shape != lastCamShape) {
                lastCamShape = shape
                remote.patchVideo(
                    s.callId, s.connectionGeneration,
                    cameraEnabled = true, screenEnabled = null, screenSlot = null, shape = shape,
                )
            }
        }
        if (h.screen != lastScreen) {
            // Updated even without a slot, so taking a slot later does not report "on" until the
            // host screen state changes again.
            lastScreen = h.screen
            val slot = s.screenSlot
            if (h.screen == "on" && slot != null) {
                remote.patchVideo(s.callId, s.connectionGeneration, cameraEnabled = null, screenEnabled = true, screenSlot = slot)
            }
        }
        // Checked on every call, so renewal repeats for as long as the host keeps reporting this
        // error.
        if (h.error == "screen_token_expiring") renewScreenGrant(s)
    }

    private fun camShapeOf(h: CallHostState): String? =
        h.cameraPortrait?.let { if (it) "portrait" else "landscape" }

}
