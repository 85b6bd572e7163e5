/*
 * Runs a two-thread camera-to-screen pipeline with test controls for starving input and blocking
 * output. start brings up the input GL context and then the output one, and binds and output
 * offers are refused until both succeed. Each accepted bind creates a Session. Its surface
 * requests lazily create one camera on the input thread. Frame callbacks queue drain, which copies
 * the frame into a ring slot and wakes the output thread. renderOutput first retires any revoked
 * Lease, then creates the output lazily, pins a slot, and presents it. Binding and lease slots are
 * shared under lock, while counters are atomic so status can read them from any thread.
 */
package video.pose.app.media.proof

import android.graphics.SurfaceTexture
import video.pose.app.media.EncoderSurfaceRequest
import video.pose.app.media.ViewfinderInputFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Spike renderer: camera frames are copied into a [SpikeRing] on the input thread and presented to
 * a leased output on the output thread. Test controls can starve the input or block the output.
 *
 * A binding is a [Session] with its own camera. A session's camera is released only once every
 * surface it provided has reported a result; until then the session is kept as `retiring` and new
 * bindings are refused.
 *
 * The output is held as a [Lease]. A revoked lease is retired on the output thread, and a waiting
 * [Candidate] is admitted only after the retired output was destroyed.
 */
class ViewfinderSpikeRenderer(
    private val gl: SpikeGl,
    private val inputPost: (() -> Unit) -> Unit,
    private val outputPost: (() -> Unit) -> Unit,
    private val mainExecutor: Executor,
    private val nowNs: () -> Long,
    private val inputPostDelayed: (Long, () -> Unit) -> Unit,
    private val diagnostics: (event: String, fields: Map<String, Any?>) -> Unit = { _, _ -> },
    private val ring: SpikeRing = SpikeRing(),
) {
    // NONE lasts until the first start call and STARTING until both contexts are up. The state
    // then stays STARTED or FAILED, since nothing here resets it.
    private enum class Start { NONE, STARTING, STARTED, FAILED }

    // LEASED means the texture is the active lease at once. PENDING means it is held as the single
    // candidate, and a later offer overwrites it. REFUSED is counted and recorded in lastRefusal.
    enum class Offer { LEASED, PENDING, REFUSED }

    // One Session is created per accepted bind, and its bindGeneration is stamped on every slot it
    // publishes.
    private class Session(val bindGeneration: Long) {
        /**
         * Incremented for each accepted request in onRequest and decremented for each result in
         * onResult; reaching zero closes the session and posts its camera release.
         */
        var outstanding = 0
        var closing = false
        var released = false
        var cleanupFailure: String? = null
        /**
         * Set on the input thread before release, so a drain already queued returns without
         * touching the camera.
         */
        @Volatile var dead = false
        @Volatile var failure: String? = null

        /** Set when a copy failed; the camera is then left unreleased. */
        @Volatile var inputGpuUnproved = false

        /** Latest rotation reported for this session's camera. */
        @Volatile var rotation = 0
        /**
         * Created by the first request on the input thread and reused by later requests of the
         * same session; nulled only after a successful release.
         */
        @Volatile var camera: SpikeGl.Camera? = null

        /** At most one drain queued per session. */
        val drainPending = AtomicBoolean(false)
    }

    // At most one lease is active and one retired at a time; the generation is matched by
    // revokeOutput.
    private class Lease(val generation: Long, val texture: SurfaceTexture) {
        /** Created lazily on the output thread. */
        var output: SpikeGl.Output? = null

        /** Set on the output thread: an output that died poisons the lease, not the renderer. */
        @Volatile var failure: String? = null

        /** Set when present failed; the output is then not destroyed on retire. */
        @Volatile var gpuUnproved = false
        /** Why retiring this lease failed; such a lease is never retried. */
        var cleanupFailure: String? = null
    }

    // Holds no GL object; finishRetired turns it into a fresh Lease once both lease slots are
    // empty.
    private class Candidate(val generation: Long, val texture: SurfaceTexture)

    /** A pending block on the next present, released by [unblockOutput] or after [ms]. */
    private class Gate(val latch: CountDownLatch, val ms: Long)

    // inputFor returns null on refusal, so the factory hands out no request handler for that bind.
    val factory = ViewfinderInputFactory { bindGeneration -> inputFor(bindGeneration) }

    // Also guards Session.released and cleanupFailure, which inputFor reads while choosing whether
    // to refuse.
    private val lock = Any()

    // Guarded by [lock].
    private var startState = Start.NONE

    // The latest accepted session; onRequest refuses requests for any other session.
    private var current: Session? = null
    // Stored so later start calls get the same failure without retrying.
    private var startFailure: String? = null
    private var lastRefusal: String? = null
    // A previous session whose camera is not yet released; while set, every new bind is refused.
    private var retiring: Session? = null
    private var active: Lease? = null
    private var candidate: Candidate? = null
    private var retired: Lease? = null
    // Callers waiting on an in-flight start, each called once with the shared result.
    private val startWaiters = ArrayList<(String?) -> Unit>()
    // Coalesces wakes so at most one renderOutput is queued; renderOutput clears it first, so a
    // wake during a render queues another.
    private val outputPending = AtomicBoolean(false)
    // Source of generations handed to offerOutput and revokeOutput callers.
    private val outputGenerations = AtomicLong(0L)

    // Read and cleared by renderOutput before a present; set by blockOutput on any thread.
    @Volatile private var gate: Gate? = null

    // Keeps at most one delayed starve check queued on the input thread.
    private val starveTimerArmed = AtomicBoolean(false)

    // Zero means not starving; any other value is the deadline in nowNs units.
    @Volatile private var starveUntilNs = 0L
    // Set only when a window opens from zero, so extending the window keeps the original start and
    // lastStarveMs covers the whole span.
    @Volatile private var starveBeganNs = 0L

    /** What the last starve actually cost, not what was asked for — so looseness is visible. */
    @Volatile private var lastStarveMs: Long? = null

    // Indexed by ring slot and written before publish, so the output thread reads the rotation of
    // the frame it pinned.
    private val slotRotation = IntArray(ring.size)
    private val slotBinding = LongArray(ring.size)

    // Monotonic counters read only by status.
    private val framesAvailable = AtomicLong()
    private val drains = AtomicLong()
    private val copied = AtomicLong()
    private val consumedOnly = AtomicLong()
    private val starved = AtomicLong()
    private val inputErrors = AtomicLong()
    private val presented = AtomicLong()
    private val swapFailures = AtomicLong()
    private val outputErrors = AtomicLong()
    private val outputsRefused = AtomicLong()
    private val outputsDeferred = AtomicLong()
    private val outputsAdmitted = AtomicLong()
    private val outputsRetired = AtomicLong()
    private val bindsRefused = AtomicLong()
    private val camerasReleased = AtomicLong()
    private val lateRequestsRefused = AtomicLong()
    // maxCopyNs is written only in drain and maxPresentNs only in renderOutput, each on its own
    // thread.
    @Volatile private var maxCopyNs = 0L
    @Volatile private var maxPresentNs = 0L
    @Volatile private var lastFrameNs = 0L
    // True only while renderOutput waits on a gate.
    @Volatile private var outputBlocked = false

    // ---- start ------------------------------------------------------------

    /**
     * Starts the input context, then the output context, and reports the first failure (or null)
     * to every waiter. Later calls get the stored result; too many concurrent waiters are refused.
     */
    fun start(onResult: (String?) -> Unit) {
        // Only the call that moves NONE to STARTING runs startup. fast holds a reply that is
        // invoked after the lock is released.
        var ready = false
        var fast: (() -> Unit)? = null
        synchronized(lock) {
            when (startState) {
                Start.STARTED -> fast = { onResult(null) }
                Start.FAILED -> {
                    val reason = startFailure
                    fast = { onResult(reason) }
                }
                Start.STARTING -> {
                    // With 8 waiters queued, a ninth concurrent call gets start_busy at once, and
                    // that result is not stored.
                    if (startWaiters.size >= MAX_START_WAITERS) {
                        fast = { onResult("start_busy") }
                    } else startWaiters.add(onResult)
                }
                Start.NONE -> {
                    startState = Start.STARTING
                    startWaiters.add(onResult)
                    ready = true
                }
            }
        }
        fast?.invoke()
        if (!ready) return
        // The input context starts on the input thread, then work hops to the output thread. An
        // input failure skips startOutput and is reported unchanged.
        inputPost {
            val reason = try {
                gl.startInput()
                null
            } catch (e: Exception) {
                "input_context_failed"
            }
            outputPost {
                val outputReason = if (reason != null) reason else {
                    try {
                        gl.startOutput()
                        null
                    } catch (e: Exception) {
                        "output_context_failed"
                    }
                }
                // The state is published and the waiters taken under lock, then called outside it.
                // Any start call after this point takes the fast path.
                val waiters = synchronized(lock) {
                    startState = if (outputReason == null) Start.STARTED else Start.FAILED
                    startFailure = outputReason
                    val w = startWaiters.toList()
                    startWaiters.clear()
                    w
                }
                diagnostics("vf_spike_start", mapOf("failure" to outputReason))
                // Every waiter receives the same reason, null on success.
                for (waiter in waiters) waiter(outputReason)
            }
        }
    }

    // ---- bindings ----------------------------------------------------------

    private fun inputFor(bindGeneration: Long): ((EncoderSurfaceRequest) -> Unit)? {
        // Refusal reasons are checked in order, so a cleanup failure is reported before plain
        // busyness.
        val bound = synchronized(lock) {
            // A previous binding whose camera is not yet released blocks a new one.
            val unavailable = when {
                startState != Start.STARTED -> "not_started"
                retiring?.cleanupFailure != null -> "previous_binding_cleanup_failed"
                retiring != null -> "previous_binding_busy"
                else -> null
            }
            if (unavailable != null) {
                lastRefusal = unavailable
                bindsRefused.incrementAndGet()
                null
            } else {
                // An unreleased current session becomes the retiring one.
                current?.takeIf { !it.released && (it.outstanding > 0 || it.closing) }?.also { retiring = it }
                // The new session replaces current even when the old one was just kept as
                // retiring.
                Session(bindGeneration).also { current = it }
            }
        }
        diagnostics(
            "vf_spike_bind",
            mapOf("bindGeneration" to bindGeneration, "accepted" to (bound != null)),
        )
        // The closure captures this session, so later requests route to the session they were made
        // for even after a newer bind.
        return bound?.let { session -> { request -> onRequest(session, request) } }
    }

    private fun onRequest(session: Session, request: EncoderSurfaceRequest) {
        // Requests for a closing or superseded session get no camera.
        val alive = !session.closing && synchronized(lock) { current === session }
        if (!alive) {
            lateRequestsRefused.incrementAndGet()
            diagnostics(
                "vf_spike_request_refused",
                mapOf("bindGeneration" to session.bindGeneration, "closing" to session.closing),
            )
            request.willNotProvideSurface()
            return
        }
        // Counted before posting, so a result can never land before the request that owes it.
        session.outstanding++
        inputPost {
            // The camera is created only if this session has none yet; a second request reuses the
            // first one's camera.
            val camera = session.camera ?: run {
                try {
                    // The frame callback is bound to this session, so frames drive only its own
                    // drains.
                    val created = gl.createCamera(request.width, request.height) { onFrameAvailable(session) }
                    session.camera = created
                    created
                } catch (e: Exception) {
                    session.failure = "camera_create_failed"
                    inputErrors.incrementAndGet()
                    null
                }
            }
            // Results are delivered on the main executor. On creation failure, -1 goes through
            // onResult, so outstanding still drops and release still runs.
            mainExecutor.execute {
                if (camera == null) {
                    request.willNotProvideSurface()
                    onResult(session, -1)
                } else {
                    request.provideSurface(camera.surface, mainExecutor) { code ->
                        onResult(session, code)
                    }
                    // Rotation is only stored here; drain copies it into slotRotation for each
                    // published frame.
                    request.onTransformation(mainExecutor) { rotation ->
                        session.rotation = rotation
                    }
                }
            }
        }
    }

    private fun onResult(session: Session, resultCode: Int) {
        // The logged outstanding is the value after this result's decrement.
        diagnostics(
            "vf_spike_camera_result",
            mapOf(
                "bindGeneration" to session.bindGeneration,
                "resultCode" to resultCode,
                "outstanding" to session.outstanding - 1,
            ),
        )
        // With two requests, the first result leaves 1 and returns; the second reaches 0 and
        // closes the session.
        session.outstanding--
        if (session.outstanding > 0) return
        // From here onRequest refuses new requests for this session, even while it is still
        // current.
        session.closing = true
        // Release runs on the input thread, which also creates cameras and drains, so no copy
        // overlaps it.
        inputPost {
            session.dead = true
            val camera = session.camera
            // Null when the camera was never created.
            val cleanupFailure = if (camera == null) null else when {
                // A camera whose copy failed is not released. The failure stays on the session,
                // and once it is retiring every later bind is refused with
                // previous_binding_cleanup_failed.
                session.inputGpuUnproved -> "camera_gpu_unproved"
                else -> try {
                    gl.releaseCamera(camera)
                    null
                } catch (e: Exception) {
                    "camera_release_failed"
                }
            }
            if (cleanupFailure == null) {
                session.camera = null
                if (camera != null) camerasReleased.incrementAndGet()
            } else {
                inputErrors.incrementAndGet()
            }
            synchronized(lock) {
                // Setting released under lock lets inputFor see it. Clearing retiring unblocks new
                // binds.
                if (cleanupFailure == null) {
                    session.released = true
                    if (retiring === session) retiring = null
                } else session.cleanupFailure = cleanupFailure
            }
            diagnostics(
                "vf_spike_camera_released",
                mapOf("bindGeneration" to session.bindGeneration, "failure" to cleanupFailure),
            )
        }
    }

    // ---- input ---------------------------------------------------------------

    private fun onFrameAvailable(session: Session) {
        // drainPending collapses bursts of frames arriving before the drain runs into one drain.
        framesAvailable.incrementAndGet()
        if (session.drainPending.compareAndSet(false, true)) inputPost { drain(session) }
    }

    private fun drain(session: Session) {
        // Cleared first, so a frame arriving during this copy queues another drain.
        session.drainPending.set(false)
        if (session.dead) return
        val camera = session.camera ?: return
        // While starving, frames are left unconsumed rather than the thread being put to sleep.
        val starveUntil = starveUntilNs
        // The first drain after the deadline ends the starve and carries on copying.
        if (starveUntil != 0L) {
            if (nowNs() < starveUntil) {
                starved.incrementAndGet(); return
            }
            endStarve()
        }
        drains.incrementAndGet()
        // A null slot means the ring has no writable slot.
        val slot = ring.acquireWrite()
        if (slot == null) {
            // No free slot: consume the frame without copying so the producer keeps producing.
            try {
                gl.consume(camera)
                consumedOnly.incrementAndGet()
            } catch (e: Exception) {
                session.failure = "consume_failed"; inputErrors.incrementAndGet()
            }
            return
        }
        val began = nowNs()
        try {
            gl.copy(camera, slot)
        } catch (e: Exception) {
            // The failed slot is quarantined and the session marked, so onResult later leaves the
            // camera unreleased.
            ring.quarantine(slot)
            session.inputGpuUnproved = true
            session.failure = "copy_failed"; inputErrors.incrementAndGet()
            return
        }
        // Metadata goes in before publish, so a reader of the published slot sees matching values.
        slotRotation[slot] = session.rotation
        slotBinding[slot] = session.bindGeneration
        ring.publish(slot)
        maxCopyNs = maxOf(maxCopyNs, nowNs() - began)
        lastFrameNs = nowNs()
        copied.incrementAndGet()
        // Each successful copy wakes the output thread; wakes are coalesced by outputPending.
        wakeOutput()
    }

    // ---- output leases -------------------------------------------------------

    fun nextOutputGeneration(): Long = outputGenerations.incrementAndGet()

    /**
     * Leases the output to [texture] when none is active or retiring; otherwise keeps it as the
     * candidate to admit once the previous output is retired.
     */
    fun offerOutput(generation: Long, texture: SurfaceTexture): Offer {
        var offer: Offer
        var reason: String? = null
        synchronized(lock) {
            offer = when {
                startState != Start.STARTED -> {
                    reason = "not_started"
                    Offer.REFUSED
                }
                // One failed retire refuses every later offer, since that retired lease is never
                // cleared.
                retired?.cleanupFailure != null -> {
                    reason = "retire_failed"
                    Offer.REFUSED
                }
                // Only the latest pending offer survives; an overwritten candidate is not counted
                // as refused.
                retired != null || active != null -> {
                    reason = if (retired != null) "retire_pending" else "output_active"
                    candidate = Candidate(generation, texture)
                    Offer.PENDING
                }
                else -> {
                    active = Lease(generation, texture)
                    Offer.LEASED
                }
            }
            if (offer == Offer.REFUSED) lastRefusal = reason
        }
        diagnostics(
            "vf_spike_output_offer",
            mapOf("generation" to generation, "offer" to offer.name, "reason" to reason),
        )
        when (offer) {
            // Waking the output thread lets it create the new output and present.
            Offer.LEASED -> wakeOutput()
            Offer.PENDING -> outputsDeferred.incrementAndGet()
            Offer.REFUSED -> outputsRefused.incrementAndGet()
        }
        return offer
    }

    /**
     * Withdraws a matching candidate and moves a matching active lease to retired. Nothing here
     * touches GL; the output thread destroys the retired output.
     */
    fun revokeOutput(generation: Long): Boolean {
        var transferred = false
        var withdrawn = false
        synchronized(lock) {
            // The candidate and the active lease are checked independently against the generation.
            if (candidate?.generation == generation) {
                candidate = null
                withdrawn = true
            }
            active?.takeIf { it.generation == generation }?.let {
                active = null
                retired = it
                transferred = true
            }
        }
        diagnostics(
            "vf_spike_output_revoke",
            mapOf("generation" to generation, "transferred" to transferred, "withdrawn" to withdrawn),
        )
        // Waking the output thread lets finishRetired destroy the revoked output.
        if (transferred) wakeOutput()
        // True only when an active lease moved; withdrawing a candidate alone returns false.
        return transferred
    }

    private fun wakeOutput() {
        if (outputPending.compareAndSet(false, true)) outputPost { renderOutput() }
    }

    /** Runs on the output thread. */
    private fun renderOutput() {
        outputPending.set(false)
        // Retiring first means a revoked output is destroyed before drawing, and an admitted
        // candidate is already active when read below.
        finishRetired()
        val lease = synchronized(lock) { active } ?: return
        // A failed lease stays active but draws nothing until it is revoked.
        if (lease.failure != null) return
        val out = lease.output ?: try {
            gl.createOutput(lease.texture).also { made -> lease.output = made }
        } catch (e: Exception) {
            lease.failure = "output_create_failed"
            outputErrors.incrementAndGet()
            return
        }
        // Null means no frame is available, so nothing is presented.
        val slot = ring.pin() ?: return
        // The gate applies once, while the pinned slot is held.
        gate?.let { g ->
            outputBlocked = true
            try {
                // Returns after ms even if unblockOutput is never called.
                g.latch.await(g.ms, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            } finally {
                outputBlocked = false
                gate = null
            }
        }
        val began = nowNs()
        val swapped = try {
            gl.present(out, slot, slotRotation[slot])
        } catch (e: Exception) {
            // The slot is quarantined, not unpinned, and the lease is marked, so its later retire
            // records output_gpu_unproved instead of destroying.
            ring.quarantine(slot)
            lease.gpuUnproved = true
            lease.failure = "present_failed"
            outputErrors.incrementAndGet()
            // Handles a revoke that arrived during the failed present.
            finishRetired()
            return
        }
        // Unpinned for both swap outcomes.
        ring.unpin(slot)
        (if (swapped) presented else swapFailures).incrementAndGet()
        maxPresentNs = maxOf(maxPresentNs, nowNs() - began)
        // Handles a revoke that arrived during the present.
        finishRetired()
    }

    /** Output thread. Destroys a retired output, then admits a waiting candidate. */
    private fun finishRetired() {
        // A lease whose retire already failed is skipped, so each retire is attempted once.
        val doomed = synchronized(lock) { retired?.takeIf { it.cleanupFailure == null } } ?: return
        // The output may be in an unknown GPU state, so it is left undestroyed and the retired
        // slot stays blocked.
        if (doomed.gpuUnproved) {
            synchronized(lock) {
                doomed.cleanupFailure = "output_gpu_unproved"
                // The waiting candidate can never be admitted, so it is dropped and counted as
                // refused.
                dropCandidate("retire_failed")
            }
            diagnostics("vf_spike_output_retire_failed", mapOf("generation" to doomed.generation, "reason" to "output_gpu_unproved"))
            return
        }
        try {
            // The output is null when the lease never drew; it is passed as is with its texture.
            gl.destroyOutput(doomed.output, doomed.texture)
        } catch (e: Exception) {
            synchronized(lock) {
                doomed.cleanupFailure = "output_destroy_failed"
                dropCandidate("retire_failed")
            }
            outputErrors.incrementAndGet()
            diagnostics("vf_spike_output_retire_failed", mapOf("generation" to doomed.generation))
            return
        }
        // retired is cleared only when it is still the lease just destroyed.
        val admitted = synchronized(lock) {
            if (retired === doomed) retired = null
            // A candidate is admitted only when both slots are empty, and it becomes a fresh Lease
            // with no output.
            if (retired == null && active == null) {
                candidate?.also { candidate = null }
                    ?.let { Lease(it.generation, it.texture).also { lease -> active = lease } }
            } else null
        }
        outputsRetired.incrementAndGet()
        diagnostics("vf_spike_output_retired", mapOf("generation" to doomed.generation))
        admitted?.let {
            outputsAdmitted.incrementAndGet()
            diagnostics("vf_spike_output_admitted", mapOf("generation" to it.generation))
            // The wake makes the admitted lease get its output created.
            wakeOutput()
        }
    }

    // Caller holds [lock].
    private fun dropCandidate(reason: String) {
        // Does nothing when no candidate waits, so refusal counters move only for a dropped offer.
        if (candidate == null) return
        candidate = null
        lastRefusal = reason
        outputsRefused.incrementAndGet()
    }

    // ---- control -----------------------------------------------------------

    fun starveInput(ms: Long) {
        // 0 ends the window early; 1..10000 starts or extends it.
        require(ms in 0..MAX_STARVE_MS) { "ms $ms outside 0..$MAX_STARVE_MS" }
        if (ms == 0L) endStarve() else {
            // starveInput(500) followed by starveInput(300) 100 ms later moves the deadline to 400
            // ms after the first call and keeps the start.
            if (starveUntilNs == 0L) starveBeganNs = nowNs()
            starveUntilNs = nowNs() + ms * 1_000_000
        }
        diagnostics("vf_spike_starve_input", mapOf("ms" to ms))
        // Ending posts a resume so frames left unconsumed during the window get drained.
        if (ms == 0L) inputPost { resumeDrain() } else armStarveTimer(ms)
    }

    private fun armStarveTimer(ms: Long) {
        // Only one timer at a time; if the window was extended, it re-arms for the remainder.
        if (!starveTimerArmed.compareAndSet(false, true)) return
        inputPostDelayed(ms) {
            starveTimerArmed.set(false)
            val until = starveUntilNs
            // With 250.4 ms left, this gives 250, and the re-arm uses 251, so the next check lands
            // after the deadline.
            val remainingMs = (until - nowNs()) / 1_000_000
            // Zero means the starve already ended elsewhere, so this timer does nothing.
            if (until != 0L) {
                if (nowNs() < until) armStarveTimer(1 + remainingMs) else resumeDrain()
            }
        }
    }

    private fun endStarve() {
        if (starveUntilNs == 0L) return
        starveUntilNs = 0L
        // The actual elapsed time is recorded, not the requested one.
        lastStarveMs = (nowNs() - starveBeganNs) / 1_000_000
    }

    private fun resumeDrain() {
        if (nowNs() < starveUntilNs) return  // a repeat moved the window: that timer owns the end
        endStarve()
        // Called on the input thread; only the current session is resumed.
        val session = synchronized(lock) { current }
        // Claims drainPending as onFrameAvailable does, so a queued drain and this one don't both
        // run.
        if (session?.camera != null && session.drainPending.compareAndSet(false, true)) drain(session)
    }

    fun blockOutput(ms: Long) {
        // The gate applies only at the next present that finds a pinned frame.
        require(ms in 1..MAX_BLOCK_MS) { "ms $ms outside 1..$MAX_BLOCK_MS" }
        // A later call replaces the gate.
        gate = Gate(CountDownLatch(1), ms)
        diagnostics("vf_spike_block_output", mapOf("ms" to ms))
    }

    fun unblockOutput() {
        // No-op without a gate. Before renderOutput reaches the gate, the latch is already zero
        // and the wait returns at once.
        gate?.latch?.countDown()
        diagnostics("vf_spike_unblock_output", emptyMap())
    }

    // ---- snapshot ------------------------------------------------------------

    fun status(): Map<String, Any?> {
        // One timestamp serves both starving and lastFrameAgeMs.
        val now = nowNs()
        // Lock-guarded fields are read together for a consistent view. Counters are read
        // afterwards without the lock and may be slightly ahead.
        val binding = synchronized(lock) {
            buildMap<String, Any?> {
                this["started"] = startState == Start.STARTED
                this["start"] = startState.name
                this["startFailure"] = startFailure
                this["lastRefusal"] = lastRefusal
                this["binding"] = current?.let {
                    buildMap<String, Any?> {
                        this["bindGeneration"] = it.bindGeneration
                        this["released"] = it.released
                        this["failure"] = it.failure
                        this["cleanupFailure"] = it.cleanupFailure
                        this["rotation"] = it.rotation
                    }
                }
                this["previousBindingPending"] = retiring != null
                this["previousBindingCleanupFailure"] = retiring?.cleanupFailure
                this["output"] = active?.generation
                this["outputFailure"] = active?.failure
                this["retiredOutputPending"] = retired?.generation
                this["retiredOutputCleanupFailure"] = retired?.cleanupFailure
                this["candidateOutput"] = candidate?.generation
            }
        }
        return binding + buildMap<String, Any?> {
            this["ring"] = ring.snapshot().map { it.name }
            this["outputBlocked"] = outputBlocked
            this["starving"] = now < starveUntilNs
            this["framesAvailable"] = framesAvailable.get()
            this["drains"] = drains.get()
            this["copied"] = copied.get()
            this["consumedOnly"] = consumedOnly.get()
            this["starvedSignals"] = starved.get()
            this["inputErrors"] = inputErrors.get()
            this["presented"] = presented.get()
            this["swapFailures"] = swapFailures.get()
            this["outputErrors"] = outputErrors.get()
            this["outputsRefused"] = outputsRefused.get()
            this["outputsRetired"] = outputsRetired.get()
            this["outputsDeferred"] = outputsDeferred.get()
            this["outputsAdmitted"] = outputsAdmitted.get()
            this["bindsRefused"] = bindsRefused.get()
            this["camerasReleased"] = camerasReleased.get()
            this["lateRequestsRefused"] = lateRequestsRefused.get()
            this["starveTimerPending"] = starveTimerArmed.get()
            this["lastStarveActualMs"] = lastStarveMs
            // Nanoseconds become fractional milliseconds, so 1_500_000 gives 1.5.
            this["maxCopyMs"] = maxCopyNs / 1_000_000.0
            this["maxPresentMs"] = maxPresentNs / 1_000_000.0
            // Null until the first copy; otherwise whole milliseconds since it.
            this["lastFrameAgeMs"] = if (lastFrameNs == 0L) null else (now - lastFrameNs) / 1_000_000
            this["resources"] = gl.resources()
        }.toMap()
    }

    companion object {
        /**
         * Starve windows range from 0 to 10000 ms, blocks from 1 to 30000 ms, and at most 8 start
         * waiters are queued.
         */
        const val MAX_STARVE_MS = 10_000L
        const val MAX_BLOCK_MS = 30_000L
        const val MAX_START_WAITERS = 8
    }
}
