package video.pose.app.calls

import android.os.ParcelFileDescriptor
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Host of call media, backed by a [CallProcessLink] to the call process.
 *
 * Camera, mic and screen are only used after a capability grant from the
 * [MediaArbiter] ([join], [setCamera], [setMic], [startScreen] all acquire
 * through the arbiter). [CallHostState] is tied to the live call
 * generation: each incoming snapshot carries the generation it belongs to
 * and is applied only when it matches the currently held call, so a stale
 * snapshot from a torn-down generation is dropped.
 *
 * Leave is staged: [leave] releases the call at the process, waits (bounded
 * by [releaseBoundMs]) for [CallProcessLink.Listener.onReleased] or death,
 * and only when that doesn't arrive inside the bound sends
 * [CallProcessLink.kill] and waits another [killWaitMs] before releasing
 * the arbiter lease. A process death takes the same cleanup path: arbiter
 * cleanup, then the call state is cleared.
 *
 * Listener callbacks that carry a generation ([CallProcessLink.Listener.onCaption],
 * [CallProcessLink.Listener.onRequest], [CallProcessLink.Listener.onScreenWanted],
 * [CallProcessLink.Listener.onScreenEnded]) are forwarded only for the
 * currently held call's generation.
 */
class DefaultCallHost(
    private val arbiter: MediaArbiter,
    private val link: CallProcessLink,
    private val scope: CoroutineScope,
    /** Live read of this participant's own publishable media. */
    private val poseFacts: () -> PoseMediaFacts?,
    /**
     * How long [leave] waits for `onReleased` before escalating to the
     * process-level kill.
     */
    private val releaseBoundMs: Long = RELEASE_BOUND_MS,
    /**
     * The last resort's own bound, after [CallProcessLink.kill] was sent
     * and before the lease is released without confirmed death.
     */
    private val killWaitMs: Long = KILL_WAIT_MS,
) : CallHost {

    /**
     * This lock guards only the releases map. The state is updated through
     * MutableStateFlow.update.
     */
    private val lock = Any()

    private val _state = MutableStateFlow(CallHostState())
    override val state: StateFlow<CallHostState> = _state

    private val _events = MutableSharedFlow<CallHostEvent>(extraBufferCapacity = 8)
    override val events: SharedFlow<CallHostEvent> = _events

    /** generation → the [leave] waiting on that generation's `onReleased`/death. */
    private val releases = HashMap<Long, CompletableDeferred<Unit>>()

    /**
     * Pulses carry no data, so extras beyond the 2-slot buffer are simply dropped.
     */
    private val _pulse = MutableSharedFlow<Unit>(extraBufferCapacity = 2)
    override val pulse: SharedFlow<Unit> = _pulse

    private val _captions = MutableSharedFlow<ByteArray>(extraBufferCapacity = 16)
    override val captions: SharedFlow<ByteArray> = _captions

    // Any failure while reading the facts counts as "no block".
    override fun poseBlock(): PoseBlock? =
        runCatching { poseFacts()?.block() }.getOrNull()

    private val listener = object : CallProcessLink.Listener {
        override fun onSnapshot(snapshot: CallProcessSnapshot) =
            _state.update { s ->
                if (s.generation != null && s.generation == snapshot.generation) {
                    s.copy(
                        connection = snapshot.connection,
                        mic = snapshot.mic,
                        remoteUsers = snapshot.remoteUsers,
                        remote = snapshot.remote,
                        error = snapshot.error,
                        camera = snapshot.camera,
                        cameraFront = snapshot.cameraFront,
                        cameraPortrait = snapshot.cameraPortrait,
                        cameraNote = snapshot.cameraNote,
                        screen = snapshot.screen,
                        screenNote = snapshot.screenNote,
                        video = snapshot.video,
                    )
                } else s
            }

        override fun onPulse() {
            _pulse.tryEmit(Unit)
        }

        override fun onCaption(generation: Long, data: ByteArray) {
            // Captions go out with tryEmit and are dropped when the 16-slot buffer is full.
            if (_state.value.generation == generation) _captions.tryEmit(data)
        }

        // This is not gated by generation. The arbiter is always told, but finished clears state
        // only if this generation is still current.
        override fun onReleased(generation: Long) {
            arbiter.onCallReleased(generation)
            finished(generation)
        }

        override fun onCapabilityReleased(
            generation: Long,
            capability: Capability,
            revision: Long,
        ) {
            arbiter.onCapabilityReleased(generation, capability, revision)
        }

        override fun onRequest(generation: Long, request: CallRequest) {
            if (_state.value.generation == generation) {
                _events.tryEmit(CallHostEvent.Request(generation, request))
            }
        }

        override fun onScreenWanted(generation: Long) {
            if (_state.value.generation == generation) {
                _events.tryEmit(CallHostEvent.ScreenWanted(generation))
            }
        }

        override fun onScreenEnded(generation: Long, revision: Long, note: String) {
            if (_state.value.generation == generation) {
                _events.tryEmit(CallHostEvent.ScreenEnded(generation, revision, note))
            }
        }

        override fun onDied() {
            // The state is read before the arbiter cleanup because that cleanup can clear the host
            // state through the arbiter state collector. Reading it first keeps the callId for the
            // ProcessDied event.
            val held = _state.value
            arbiter.onCallProcessDied()
            held.generation?.let { gen ->
                finished(gen)
                _events.tryEmit(CallHostEvent.ProcessDied(gen, held.callId))
            }
        }
    }

    private val tapIds = AtomicInteger()

    init {
        // A preemption of the held call marks it as releasing and is
        // reported to the client with the call's id.
        scope.launch {
            arbiter.preemptions.collect { p ->
                val current = _state.value
                // This is null when the preempted generation is not the held one. The event is
                // still emitted.
                val held = current.generation.takeIf { g -> g == p.generation }?.let { current.callId }
                _state.update { s ->
                    if (s.generation == p.generation) s.copy(phase = MediaArbiter.Phase.RELEASING) else s
                }
                // emit suspends rather than dropping, so a preemption is not lost when the 8-slot
                // event buffer is full. The tryEmit calls elsewhere drop their event in that case.
                _events.emit(CallHostEvent.Preempted(p.generation, held, p.kind))
            }
        }
        // Mirrors the arbiter's capability leases for the held call. When
        // the arbiter no longer holds our generation, the host clears its
        // own state and completes any leave waiting on that generation.
        scope.launch {
            arbiter.state.collect { s ->
                val held = _state.value.generation
                // Both the collected value and the arbiter's current value must show another
                // generation. A stale emission alone must not clear a call the arbiter still
                // holds.
                if (held != null && s.generation != held && arbiter.state.value.generation != held) {
                    finished(held)
                } else if (held != null && s.generation == held) {
                    _state.update { st ->
                        if (st.generation == held) st.copy(capabilities = s.capabilities) else st
                    }
                }
            }
        }
    }

    override fun setCaptionBot(uid: Int) {
        val generation = _state.value.generation ?: return
        link.setCaptionBot(generation, uid)
    }

    override suspend fun join(
        callId: String,
        grant: CallGrant,
        mic: Boolean,
    ): CallJoinResult {
        val gen = arbiter.nextGeneration()
        val admission = arbiter.tryAcquireCall(gen)
        if (admission is CallAdmission.Refused) return CallJoinResult.Refused(admission)
        // The waiter is registered before the state names this generation. A leave that finds the
        // generation always finds its waiter; without one, leave only clears local state.
        synchronized(lock) { releases[gen] = CompletableDeferred() }
        // The mic revision is acquired up front and handed over with the join.
        val micRev = if (mic) (arbiter.acquireCapability(gen, Capability.MIC) as? CapabilityAnswer.Granted)?.revision ?: 0L else 0L
        _state.value = CallHostState(
            generation = gen,
            callId = callId,
            phase = MediaArbiter.Phase.HELD,
            connection = "joining",
            mic = micRev > 0L,
        )
        link.connect(listener)
        // Confirm the arbiter still holds this generation before joining.
        val live = arbiter.state.value
        val held = live.generation == gen && live.phase == MediaArbiter.Phase.HELD
        if (!held) {
            arbiter.onCallReleased(gen)
            finished(gen)
            return CallJoinResult.Refused(CallAdmission.Refused(poseBlock() ?: PoseBlock.RECORDING))
        }
        link.join(gen, grant, micRev)
        return CallJoinResult.Joined(gen)
    }

    override fun setMic(on: Boolean): Boolean {
        val gen = _state.value.generation ?: return false
        if (!on) {
            link.setMic(gen, false, 0L)
            return true
        }
        val rev = grant(gen, Capability.MIC) ?: return false
        link.setMic(gen, true, rev)
        return true
    }

    override fun openMicTap(): InputStream? {
        val s = _state.value
        val gen = s.generation ?: return null
        // A tap is opened only while the mic is on, the call is connected and the lease is HELD.
        // Otherwise the caller gets null.
        if (!s.mic || s.connection != "connected" || s.phase != MediaArbiter.Phase.HELD) return null
        val pipe = runCatching { ParcelFileDescriptor.createPipe() }.getOrNull() ?: return null
        val id = tapIds.incrementAndGet()
        val input = ParcelFileDescriptor.AutoCloseInputStream(pipe[0])
        link.micTap(gen, id, pipe[1]) // hands the write end to the call process
        return object : FilterInputStream(input) {
            private val closed = AtomicBoolean(false)
            override fun close() {
                // close is idempotent, so the stop message reaches the process at most once per
                // tap.
                if (!closed.compareAndSet(false, true)) return
                // The process is told to stop writing before the read end is closed.
                link.micTap(gen, id, null) // tells the process to stop this tap
                super.close()
            }
        }
    }

    override fun setCamera(on: Boolean): Boolean {
        val s = _state.value
        val gen = s.generation ?: return false
        if (!on) {
            // Turning capture off needs no grant, so it is sent with revision 0.
            link.setCamera(gen, false, 0L, s.cameraFront)
            return true
        }
        val rev = grant(gen, Capability.CAMERA) ?: return false
        link.setCamera(gen, true, rev, s.cameraFront)
        return true
    }

    override fun switchCamera() {
        val gen = _state.value.generation ?: return
        link.switchCamera(gen)
    }

    override fun cameraControl(kind: Int, x: Float, y: Float) {
        val gen = _state.value.generation ?: return
        link.cameraControl(gen, kind, x, y)
    }

    override fun setBudget(maxVideo: Int, big: Int?) {
        val gen = _state.value.generation ?: return
        link.budget(gen, maxVideo, big)
    }

    override fun renderTarget(generation: Long, target: CallRenderTarget) {
        if (_state.value.generation == generation) link.renderTarget(generation, target)
    }

    override fun roster(roster: CallRoster) {
        // Same generation gate as renderTarget: a roster built against
        // generation N must never reach generation N+1's process.
        if (roster.generation != _state.value.generation) return
        link.roster(roster)
    }

    override fun acquireScreen(): CapabilityAnswer {
        // Refused(null) means no call is held. No CaptureRefused event is emitted then, unlike an
        // arbiter refusal.
        val gen = _state.value.generation ?: return CapabilityAnswer.Refused(null)
        val answer = arbiter.acquireCapability(gen, Capability.SCREEN)
        // A refusal is surfaced as an event carrying the arbiter's reason.
        if (answer is CapabilityAnswer.Refused) {
            _events.tryEmit(CallHostEvent.CaptureRefused(gen, Capability.SCREEN, answer.block))
        }
        return answer
    }

    override fun startScreen(revision: Long, grant: CallGrant): Boolean {
        val gen = _state.value.generation ?: return false
        // The granted revision must still own the screen lease; anything
        // else would capture under a stale token.
        if (!arbiter.holds(gen, Capability.SCREEN, revision)) return false
        link.screenStart(gen, revision, grant)
        return true
    }

    override fun renewScreen(revision: Long, grant: CallGrant) {
        val gen = _state.value.generation ?: return
        // Same discipline as startScreen: a renew for a capture that is no
        // longer the live lease must never reach the process.
        if (arbiter.holds(gen, Capability.SCREEN, revision)) link.screenRenew(gen, revision, grant)
    }

    override fun abandonScreen(revision: Long) {
        val gen = _state.value.generation ?: return
        // The screen lease goes back to the arbiter directly. Nothing is sent to the call process.
        arbiter.onCapabilityReleased(gen, Capability.SCREEN, revision)
    }

    override fun stopScreen() {
        val s = _state.value
        val gen = s.generation ?: return
        // 0 when no screen lease is recorded for the held call.
        val rev = s.capabilities[Capability.SCREEN] ?: 0L
        link.screenStop(gen, rev)
    }

    override fun renew(grant: CallGrant) {
        val gen = _state.value.generation ?: return
        // Renewal is sent only while the arbiter holds this generation as HELD. A call marked
        // RELEASING by preemption is not renewed.
        val held = arbiter.state.value.let { it.generation == gen && it.phase == MediaArbiter.Phase.HELD }
        if (held) link.renew(gen, grant)
    }

    override suspend fun leave() {
        val gen = _state.value.generation ?: return
        val waiter = synchronized(lock) { releases[gen] }
        if (waiter == null) {
            finished(gen)
            return
        }
        link.release(gen)
        // A non-null result means the waiter completed within releaseBoundMs.
        if (withTimeoutOrNull(releaseBoundMs) { waiter.await() } != null) {
            // onReleased/onDied cleaned up via arbiter + [finished].
            return
        }
        // Past the bound: kill the process and wait for its death.
        link.kill()
        // The result is ignored. The lease is released whether or not death was confirmed.
        withTimeoutOrNull(killWaitMs) { waiter.await() }
        // Reached after the death was confirmed or killWaitMs elapsed.
        arbiter.releaseCall(gen)
        finished(gen)
    }

    /** Acquire one capability revision, or null after surfacing why it was refused. */
    private fun grant(generation: Long, capability: Capability): Long? =
        when (val a = arbiter.acquireCapability(generation, capability)) {
            is CapabilityAnswer.Granted -> a.revision
            is CapabilityAnswer.Refused -> {
                _events.tryEmit(CallHostEvent.CaptureRefused(generation, capability, a.block))
                null
            }
        }

    /**
     * The call for [generation] is over: completes its leave waiter and
     * clears the state if that generation is still the current one; only
     * then is the link disconnected.
     */
    private fun finished(generation: Long) {
        // The waiter is removed under the lock, so only the first finished call for a generation
        // completes it. Later calls find null.
        val waiter = synchronized(lock) { releases.remove(generation) }
        var wasCurrent = false
        _state.update { s ->
            if (s.generation == generation) {
                wasCurrent = true
                CallHostState()
            } else s
        }
        // The waiter is completed only after the state is cleared, so a resumed leave sees no held
        // call.
        waiter?.complete(Unit)
        // The link is disconnected only when this call replaced the current generation with an
        // empty state. Finishing a stale generation leaves the live call's link connected.
        if (wasCurrent) link.disconnect()
    }

    private companion object {
        /**
         * In the worst case, leave waits 1000 + 500 = 1500 ms before the arbiter lease is
         * released.
         */
        const val RELEASE_BOUND_MS = 1_000L
        const val KILL_WAIT_MS = 500L
    }
}
