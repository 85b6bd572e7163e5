package video.pose.app.album

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part 3 of 9 of the WatchRoom class. This part holds the code that ends a
// session, suspends and resumes it, and brings a live session back into its loops.
// Members used here but declared in other parts of the class:
//   fun getClock(): ClockOffset
//   fun adoptWritten(scene: WatchScene, rev: Long, nav: WatchNav)
//   fun abandon(reason: String = "left")
//   private fun enqueueAway(held: Triple<String, Long, Long>, scene: WatchScene?, gen: Long)
//   private fun pausedScene(scene: WatchScene): WatchScene
//   private fun releasePresentationFor(reason: String)
//   private fun releasePresentation()
//   private fun startPresenterLoops(gen: Long, id: String)
//   private fun startFollowerLoops(gen: Long, id: String)
//   fun finish(gen: Long, reason: String)
//   fun current(gen: Long): Boolean
//   fun lifeOk(): Boolean
//   private fun launch(gen: Long, block: suspend CoroutineScope.() -> Unit)
//   private fun cancelJobs()
//   class SceneEdit
class WatchRoom(
    internal val remote: WatchRemote,
    private val scope: CoroutineScope,
    private val cleanup: CoroutineScope,
    internal val backoffStartMs: Long,
    internal val backoffMaxMs: Long,
    internal val localClock: () -> Long,
    private val quiet: () -> Boolean,
    internal val report: (String) -> Unit,
    internal val lifetime: () -> WatchLifetime,
    private val onMarks: () -> Unit,
) {
    internal val state = MutableStateFlow(WatchRoomView())

    /** Bumped on every session change, so a late answer from an older
     * generation becomes a no-op. */
    internal val generation = AtomicLong()

    /** Guards every state write together with its generation check. */
    internal val lock = Any()

    /** The lifetime the session was bound to. */
    internal var lifetimeBound: WatchLifetime? = null

    /** The transport a follower used before taking over as presenter, keyed by session id. */
    internal var lastTransport: Pair<String?, WatchSync>? = null

    /** Pending presenter edit, if any. */
    internal var sceneEdit: SceneEdit? = null

    private var lastWriteAtMs: Long? = null          // local clock
    /**
     * Used as the kept scene at suspend when no intent is known.
     */
    private var written: WatchScene? = null
    /** Locally remembered presenter intent; only meaningful when [intentKnown]. */
    private var intent: WatchScene? = null
    private var intentKnown: Boolean = false
    /**
     * Scene a follower with a pending claim kept at suspend; it becomes the intent if the resume
     * makes this device presenter, and every committed resume clears it.
     */
    private var resumeRetained: WatchScene? = null
    /** A create payload that was rejected. */
    private var rejectedPayload: String? = null

    companion object

    /**
     * Ends the session on the server when this device presents it. The remote
     * call runs on [cleanup], not [scope], and is bounded so an unreachable
     * server cannot keep it running.
     */
    fun end(): Boolean {
        val s = state.value
        val id = s.id ?: return false
        if (!s.owns || s.role != WatchRole.PRESENTER) return false
        val epoch = s.presenterEpoch
        // Captured once, so the end request carries the lifetime the session was bound to.
        val life = lifetimeBound
        val gen = synchronized(lock) {
            sceneEdit = null
            lastTransport = null
            // The bump and job cancel happen under the same lock as the ENDED write, so no job of
            // the old generation can publish after it.
            val g = generation.incrementAndGet()
            cancelJobs()
            if (s.owns)
                state.value = s.copy(
                    phase = WatchPhase.ENDED,
                    howEnded = "left",
                    generation = g,
                )
            g
        }
        releasePresentation()
        cleanup.launch {
            // A timeout only stops this process from waiting on the request forever.
            runCatching {
                // The request carries the new generation. A failure or 5 s timeout is dropped; the
                // local state is already ENDED and end() has already returned true.
                withTimeoutOrNull(5_000) { remote.end(id, epoch, gen, life) }
            }
        }
        return true
    }

    /**
     * Stops the session from advancing while the surface is away. A session
     * that is still starting is abandoned instead.
     */
    fun suspendSession() {
        var away: Pair<Triple<String, Long, Long>, WatchScene?>? = null
        var gen = 0L
        var starting: Boolean
        synchronized(lock) {
            val value = state.value
            // Only the JOINING/LIVE/RESUMING branch clears this, so a STARTING session falls
            // through to abandon below, outside the lock.
            starting = true
            when (value.phase) {
                WatchPhase.STARTING -> {}
                WatchPhase.JOINING, WatchPhase.LIVE, WatchPhase.RESUMING -> {
                    gen = generation.incrementAndGet()
                    cancelJobs()
                    // Only an edit without a selection is carried over.
                    val edit = sceneEdit?.takeIf { it.selection == null }
                    if (value.phase == WatchPhase.LIVE && value.role == WatchRole.PRESENTER &&
                        value.id != null
                    ) {
                        if (edit != null) {
                            intent = edit.latest
                            intentKnown = true
                        }
                        val kept = if (intentKnown) intent else written
                        // The kept scene is stored back as intent in its paused form, so a later
                        // resume or suspend sees the paused scene.
                        if (intentKnown) intent = kept?.let { pausedScene(it) }
                        away = Triple(value.id, value.presenterEpoch, value.contentEpoch) to
                            kept?.let { pausedScene(it) }
                    }
                    // A follower with a pending claim keeps its latest scene for the resume.
                    resumeRetained = edit
                        ?.takeIf { value.claimPending && value.role == WatchRole.FOLLOWER }
                        ?.latest
                        ?.let { pausedScene(it) }
                    // Any edit not carried into intent or resumeRetained is dropped here.
                    sceneEdit = null
                    state.value = value.copy(
                        phase = WatchPhase.SUSPENDED,
                        claimPending = false,
                        generation = gen,
                    )
                    starting = false
                }
                else -> return
            }
        }
        if (starting) {
            abandon("stopped")
            return
        }
        releasePresentationFor("stopped")
        away?.let { (held, scene) -> enqueueAway(held, scene, gen) }
    }

    /**
     * Resumes a suspended session. [visible] is checked before the probe and
     * again after it returns, since the answer can change while the call is
     * in flight.
     */
    fun resumeSession(visible: () -> Boolean): Boolean {
        val myGen: Long
        val st: WatchRoomView
        synchronized(lock) {
            st = state.value
            // A resume needs the surface visible and quiet() true; otherwise the session stays
            // suspended.
            if (st.phase != WatchPhase.SUSPENDED || st.id == null || !visible() || !quiet()) return false
            myGen = generation.incrementAndGet()
            state.value = st.copy(generation = myGen, phase = WatchPhase.RESUMING)
        }
        val id = st.id ?: return false
        launch(myGen) {
            var backoff = backoffStartMs
            while (current(myGen) && lifeOk()) {
                val answer = remote.probe(id)
                // A suspend, abandon or newer resume during the probe bumps the generation, so the
                // answer is dropped.
                if (!current(myGen) || !lifeOk()) return@launch
                if (!quiet()) {
                    abandon("capture")
                    return@launch
                }
                if (!visible()) {
                    // From RESUMING this moves the session back to SUSPENDED under a new
                    // generation, which ends this loop.
                    suspendSession()
                    return@launch
                }
                when (answer) {
                    is WatchAnswer.Ok -> {
                        clock.sample(answer.sentLocalMs, answer.receivedLocalMs, answer.serverNowMs)
                        val s = answer.value.session
                        if (s.ended) {
                            finish(myGen, s.endReason ?: "ended"); break
                        }
                        if (!resumeLive(myGen, id, st, s)) return@launch
                        // Marks are signalled only after the live state is committed; a throwing
                        // callback does not escape the probe job.
                        if (answer.value.marks) runCatching { onMarks() }
                        return@launch
                    }

                    // A conflict may still carry the session; only without one
                    // is the probe retried after the current backoff.
                    is WatchAnswer.Conflict -> {
                        val s = answer.value?.session
                        if (s != null) {
                            if (s.ended) {
                                finish(myGen, s.endReason ?: "ended"); break
                            }; resumeLive(myGen, id, st, s); break
                        }
                        // A conflict without a session waits the current backoff but does not
                        // double it.
                        delay(backoff)
                    }

                    is WatchAnswer.Terminal -> {
                        finish(myGen, answer.code); break
                    }

                    is WatchAnswer.Rejected -> {
                        finish(myGen, answer.code); break
                    }

                    WatchAnswer.Failed -> {
                        // Retries after a failed probe double the wait up to backoffMaxMs: with a
                        // start of 500 and a max of 8000 the waits are 500, 1000, 2000, 4000,
                        // 8000, 8000.
                        delay(backoff); backoff = (backoff * 2).coerceAtMost(backoffMaxMs)
                    }
                }
                if (!current(myGen)) return@launch
            }
        }
        return true
    }

    /** Enters the live loops from [wire]. Returns false when the generation
     * changed since the probe began. */
    private fun resumeLive(myGen: Long, id: String, st: WatchRoomView, wire: WatchSessionWire): Boolean {
        // This device presents only when the server names its owner as leader.
        val myRole =
            if (wire.leader == lifetimeBound?.owner) WatchRole.PRESENTER
            else
                WatchRole.FOLLOWER

        val committed = synchronized(lock) {
            // A restart or another resume since the probe began owns the state now.
            if (state.value.generation != myGen) {
                return@synchronized false
            }
            if (myRole == WatchRole.PRESENTER) {
                // Taking over from a follower: keep its transport and the scene
                // retained at suspend.
                if (st.role != WatchRole.PRESENTER) {
                    st.sync.sync?.let { lastTransport = st.id to it }
                    intentKnown = true
                    // resumeRetained may be null here; intentKnown is still set, so a later
                    // suspend keeps the null intent instead of falling back to written.
                    intent = resumeRetained
                    rejectedPayload = null
                    lastWriteAtMs = localClock()
                }
                // Every presenter resume adopts the server's target, revision and nav as the
                // written scene.
                adoptWritten(wire.target, wire.rev, wire.nav)
            }
            resumeRetained = null
            // Fields the wire does not carry keep the values from st, the snapshot taken when the
            // resume began.
            state.value = st.copy(
                generation = myGen, phase = WatchPhase.LIVE,
                role = myRole, group = wire.group, leader = wire.leader,
                presenterEpoch = wire.presenterEpoch, contentEpoch = wire.contentEpoch,
                revision = wire.rev, target = wire.target, nav = wire.nav,
                status = wire.contentStatus, away = wire.away, sync = wire.syncView,
            )
            true
        }
        if (!committed) return false
        // Loops start outside the lock and only after the state commit, so they never run for a
        // generation that lost the race.
        if (myRole == WatchRole.PRESENTER) startPresenterLoops(myGen, id)
        else startFollowerLoops(myGen, id)
        if (myRole == WatchRole.PRESENTER && st.role != WatchRole.PRESENTER)
            report("event=watch resume leads")
        return true
    }

    /** The account was lost: the session is abandoned locally rather than ended. */
    fun lifetimeLost() = abandon("account")
}
