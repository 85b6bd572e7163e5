package video.pose.app.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Single owner of the call's media.
 *
 * Admits the call over a generation, grants per-capability revisions while the lease
 * is HELD, and preempts the call when the pose side asks for the media back.
 */
class MediaArbiter(
    private val pose: () -> PoseMediaFacts?,
    private val calls: CallProcessPort,
    private val scope: CoroutineScope,
    private val previewReleaseTimeoutMs: Long = PREVIEW_RELEASE_TIMEOUT_MS,
    private val releaseBoundMs: Long = RELEASE_BOUND_MS,
    private val killWaitMs: Long = KILL_WAIT_MS,
    private val releaseUnproved: (generation: Long) -> Unit = {},
) {
    enum class Phase { IDLE, ADMITTING, HELD, RELEASING }

    data class Snapshot(
        val phase: Phase = Phase.IDLE,
        val generation: Long? = null,
        val capabilities: Map<Capability, Long> = emptyMap(),
    )

    /** Emitted on [preemptions] when a pose request preempts a held call. */
    data class Preempted(val generation: Long, val kind: PoseRequestKind)

    private class Lease(val generation: Long) {
        var phase = Phase.ADMITTING
        val admitted = CompletableDeferred<Boolean>()
        val released = CompletableDeferred<Boolean>()
        val capabilities = hashMapOf<Capability, Long>()
        var watchdog: Job? = null
        var abortedByPose = false
    }

    private val lock = Any()

    /** Generation high-water mark. */
    private var newestGeneration = 0L

    private var lease: Lease? = null

    /** Monotone, process-local, allocated under [lock]. */
    private var capabilityRevision = 0L

    private val _state = MutableStateFlow(Snapshot())
    val state: StateFlow<Snapshot> = _state

    private val _preemptions = MutableSharedFlow<Preempted>(extraBufferCapacity = 8)
    val preemptions: SharedFlow<Preempted> = _preemptions

    /** Set as soon as the live lease exists (pre-HELD). */
    @Volatile
    var callHoldsMedia: Boolean = false
        private set

    /** Allocates the next generation. */
    fun nextGeneration(): Long = synchronized(lock) {
        newestGeneration += 1
        newestGeneration
    }

    /**
     * Grant the call's media group. The generation is INPUT — a grant over a stale or
     * unknown generation is refused as [CallAdmission.Refused.staleGeneration].
     *
     * If the viewfinder holds the camera the lease stays ADMITTING (camera absent)
     * until [PoseMediaFacts.awaitPreviewReleased] proves release; on timeout the lease
     * is rolled back and the camera returned, with no capabilities ever granted.
     */
    suspend fun tryAcquireCall(generation: Long): CallAdmission {
        val facts = pose()
        val current: Lease
        synchronized(lock) {
            // Any live lease refuses other generations. The same generation already HELD is
            // answered Granted again, but while still ADMITTING it is refused as stale.
            lease?.let { existing ->
                return if (existing.generation == generation && existing.phase == Phase.HELD) {
                    CallAdmission.Granted(generation)
                } else {
                    CallAdmission.Refused(
                        facts?.block(),
                        busy = true,
                    )
                }
            }
            // Generations must be positive and not older than the high-water mark. An equal
            // generation is allowed, so a value from nextGeneration() admits once, and the mark
            // then moves up to it.
            if (generation <= 0 || generation < newestGeneration) {
                return CallAdmission.Refused(null, staleGeneration = true)
            }
            newestGeneration = generation
            facts?.block()?.let {
                return CallAdmission.Refused(it)
            }
            current = Lease(generation).also { lease = it }
            // This is set before HELD, so it is already true while the camera hand-off is pending.
            callHoldsMedia = true
            if (facts == null || !facts.previewHoldsCamera()) {
                current.phase = Phase.HELD
            }
            publish()
            if (current.phase == Phase.HELD) return CallAdmission.Granted(generation)
        }

        // A failing yield is ignored. The timeout below still bounds the wait.
        runCatching { facts?.yieldViewfinder() }

        // Only this job completes admitted with true. Every other completion is false.
        val watchdog = scope.launch {
            val released = withTimeoutOrNull(previewReleaseTimeoutMs) {
                facts?.awaitPreviewReleased()
                true
            } ?: false
            current.admitted.complete(released)
        }
        val released = try {
            current.admitted.await()
        } catch (t: CancellationException) {
            synchronized(lock) { if (lease === current) clear(current) }
            runCatching { facts?.resumeViewfinder() }
            watchdog.cancel()
            throw t
        } catch (t: Throwable) {
            watchdog.cancel()
            throw t
        }
        watchdog.cancel()

        val granted = synchronized(lock) {
            // The checks run again under the lock because the wait could have been ended by
            // releaseCall or a pose request, which clear the lease. A pose block may also have
            // appeared meanwhile.
            if (released && lease === current && current.phase == Phase.ADMITTING &&
                facts?.block() == null
            ) {
                current.phase = Phase.HELD
                publish()
                true
            } else {
                if (lease === current) clear(current)
                false
            }
        }
        if (granted) return CallAdmission.Granted(generation)

        runCatching { facts?.resumeViewfinder() }
        val block = facts?.block()
        // A pose abort that left no block is still reported as a block, with RECORDING, so it is
        // never taken as a timeout.
        return if (!current.abortedByPose && block == null) {
            CallAdmission.Refused(null, previewTimeout = true)
        } else {
            CallAdmission.Refused(
                block ?: PoseBlock.RECORDING,
            )
        }
    }

    fun acquireCapability(generation: Long, capability: Capability): CapabilityAnswer {
        val facts = pose()
        return synchronized(lock) {
            val current = lease?.takeIf { it.generation == generation && it.phase == Phase.HELD }
                ?: return CapabilityAnswer.Refused(null)
            facts?.block()?.let { return CapabilityAnswer.Refused(it) }
            // Revisions are never reused across leases, so a grant from an earlier generation can
            // never match a later lease in holds().
            val revision = ++capabilityRevision
            current.capabilities[capability] = revision
            publish()
            CapabilityAnswer.Granted(generation, capability, revision)
        }
    }

    /** A participant may USE hardware only while it still holds this exact grant. */
    fun holds(generation: Long, capability: Capability, revision: Long): Boolean =
        synchronized(lock) {
            lease?.let {
                it.generation == generation && it.phase == Phase.HELD &&
                    it.capabilities[capability] == revision
            } ?: false
        }

    /** Participant-initiated mid-call release. Never retires a newer grant. */
    fun onCapabilityReleased(generation: Long, capability: Capability, revision: Long) {
        synchronized(lock) {
            lease?.let {
                // The phase is not checked, so a release during RELEASING is accepted.
                // Capabilities are already empty by then, though.
                if (it.generation == generation &&
                    it.capabilities[capability] == revision
                ) {
                    it.capabilities.remove(capability)
                    publish()
                }
            }
        }
    }

    fun releaseCall(generation: Long) {
        val released = synchronized(lock) {
            lease?.let {
                if (it.generation != generation) return@synchronized false
                // This wakes an admission still waiting. It then finds the lease gone and refuses.
                it.admitted.complete(false)
                it.released.complete(true)
                clear(it)
                true
            } ?: false
        }
        if (released) runCatching { pose()?.resumeViewfinder() }
    }

    fun onCallReleased(generation: Long) = releaseCall(generation)

    /** Drops a held or releasing lease; an admitting lease is left to its admission. */
    fun onCallProcessDied() {
        synchronized(lock) {
            val current = lease ?: return
            // Process death during admission is left to the waiting admission. Its timeout or a
            // later release settles it.
            if (current.phase == Phase.ADMITTING) return
            current.released.complete(true)
            clear(current)
        }
        runCatching { pose()?.resumeViewfinder() }
    }

    /**
     * The pose side asks the active call to release media. Answers without waiting:
     * a held call is preempted and a watchdog is armed that forces release even if
     * the call process never answers.
     */
    fun onPoseRequest(kind: PoseRequestKind): PoseRequestAnswer {
        var preempted: Preempted? = null
        var release: Long? = null
        val answer: PoseRequestAnswer = synchronized(lock) {
            val current = lease ?: return PoseRequestAnswer.None
            when (current.phase) {
                Phase.ADMITTING -> {
                    current.abortedByPose = true
                    current.admitted.complete(false)
                    clear(current)
                    PoseRequestAnswer.None
                }
                Phase.HELD -> {
                    current.phase = Phase.RELEASING
                    // Grants are dropped at once on preemption, so holds() turns false before the
                    // call process answers.
                    current.capabilities.clear()
                    publish()
                    preempted = Preempted(current.generation, kind)
                    release = current.generation
                    // Armed before leaving the lock; it kills the call process if
                    // release is not proved in time.
                    current.watchdog = scope.launch { watchdog(current) }
                    // The caller's wait covers both watchdog delays: 1000 + 500 = 1500 ms by
                    // default.
                    PoseRequestAnswer.PreemptCall(
                        current.released,
                        releaseBoundMs + killWaitMs,
                    )
                }
                Phase.RELEASING -> PoseRequestAnswer.PreemptCall(
                    current.released,
                    releaseBoundMs + killWaitMs,
                )
                Phase.IDLE -> PoseRequestAnswer.None
            }
        }
        // The release request and the event are sent outside the lock. tryEmit drops the event
        // when subscribers leave the 8-slot buffer full.
        release?.let { runCatching { calls.release(it) } }
        preempted?.let { _preemptions.tryEmit(it) }
        return answer
    }

    /** Kills the call process if it has not released in time, then retires the lease as unproved. */
    private suspend fun watchdog(current: Lease) {
        delay(releaseBoundMs)
        if (current.released.isCompleted) return
        runCatching { calls.kill() }
        delay(killWaitMs)
        // Whoever completes released first wins. If releaseCall or onCallProcessDied proved
        // release during the waits, this watchdog does nothing more.
        if (!current.released.complete(false)) return
        // The slot may already hold a newer lease, so only our own lease is cleared.
        // releaseUnproved still fires either way.
        val ownsSlot = synchronized(lock) {
            val owned = lease === current
            if (owned) clear(current)
            owned
        }
        runCatching { releaseUnproved(current.generation) }
        if (ownsSlot) runCatching { pose()?.resumeViewfinder() }
    }

    // Every path that ends a lease runs through here, so state, the flag and the watchdog stay in
    // step.
    private fun clear(current: Lease) {
        current.watchdog?.cancel()
        current.capabilities.clear()
        lease = null
        callHoldsMedia = false
        publish()
    }

    // IDLE is never a lease phase. It is published only when no lease exists.
    private fun publish() {
        val current = lease
        _state.value = Snapshot(
            phase = current?.phase ?: Phase.IDLE,
            generation = current?.generation,
            capabilities = current?.capabilities?.toMap() ?: emptyMap(),
        )
    }

    companion object {
        const val PREVIEW_RELEASE_TIMEOUT_MS = 2_000L
        const val RELEASE_BOUND_MS = 1_000L
        const val KILL_WAIT_MS = 500L
    }
}
