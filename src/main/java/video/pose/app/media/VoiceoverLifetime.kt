package video.pose.app.media

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Owns the lifecycle of a voiceover session, recording or playback, and the resources attached to it.
 *
 *  - Every start is fenced by a generation, so a stale start or release cannot act on a newer session.
 *  - Release confirmation is bounded by [releaseTimeoutMs]; an answer that does not arrive in time
 *    is reported through [quarantine].
 *  - A release that cannot be confirmed does not silently re-enable start.
 */
class VoiceoverLifetime(
    /** Whether the host still admits a voiceover session. */
    private val admitted: () -> Boolean,
    private val scope: CoroutineScope,
    /** Reports a release that failed or was not confirmed in time. */
    private val quarantine: (String) -> Unit,
    /** How long a release may go unanswered before it is declared uncertain. */
    private val releaseTimeoutMs: Long = RELEASE_TIMEOUT_MS,
    private val log: (String) -> Unit = {},
    /** Called with each newly claimed generation, before any of its resources are attached. */
    private val onBegin: (generation: Long) -> Unit = {},
) {

    enum class Kind { RECORDING, PLAYING }

    enum class Phase { IDLE, STARTING, RECORDING, PLAYING, FINISHING, LOST }

    data class Snapshot(
        val generation: Long,
        val kind: Kind?,
        val phase: Phase,
        val reason: String? = null,
    ) {
        /**
         * IDLE and LOST are the only phases that leave the floor free.
         */
        val busy: Boolean get() = phase == Phase.STARTING || phase == Phase.RECORDING ||
            phase == Phase.PLAYING || phase == Phase.FINISHING
    }

    /** Something that must be released exactly once but may never be told it worked. */
    fun interface Resource {
        /**
         * Release and report whether it was actually confirmed. A failed release MUST invoke
         * [onReleased] with `false`.
         */
        fun release(onReleased: (released: Boolean) -> Unit)

        /** True when this resource's release is owned elsewhere and surfaces its own result. */
        val isolated: Boolean get() = false

        /** Surface an uncertain release outcome. Only isolated resources are asked. */
        fun quarantine(reason: String) {}
    }

    // Generation 0 is never handed out; the first begin returns 1.
    private var current = Snapshot(0, null, Phase.IDLE)
    private val resources = ArrayList<Resource>()
    /**
     * Releases that were neither confirmed nor refused. While this is nonzero the owner of that
     * resource may still be alive, so a new session would race it: [exitSettled] and [begin] refuse
     * until every one of them has answered.
     */
    private var unconfirmed = 0
    private var releaseUncertain = false
    private val lock = Any()

    private val published = MutableStateFlow(current)
    val state: StateFlow<Snapshot> = published

    /** A direct read that does not wait for the published state to be subscribed to. */
    val snapshot: Snapshot get() = synchronized(lock) { current }

    /**
     * True once no resource the host has handed over is still alive: nothing is running, nothing is
     * being torn down, and no release has gone unconfirmed.
     */
    val exitSettled: Boolean
        get() = synchronized(lock) { !current.busy && unconfirmed == 0 && !releaseUncertain }

    fun admits(): Boolean = try {
        admitted()
    } catch (_: Throwable) {
        // An undeterminable host is a surface that is gone: fail closed, not open.
        false
    }

    /**
     * Claim the floor. Null when another session owns it, when an unconfirmed release is still
     * outstanding, or when the host can no longer admit it.
     */
    fun begin(kind: Kind): Long? {
        if (!admits()) return null
        val fresh = synchronized(lock) {
            // LOST is not busy, so a new session may start after a loss. Only releases still
            // awaiting an answer hold it back.
            if (current.busy || unconfirmed > 0) return null
            Snapshot(current.generation + 1, kind, Phase.STARTING).also { set(it) }
        }
        // A throwing callback does not undo the claim.
        try {
            // Runs outside the lock, after STARTING is published, so the callback can call back
            // into this lifetime.
            onBegin(fresh.generation)
        } catch (t: Throwable) {
            log("voiceover begin callback failed for generation ${fresh.generation}: $t")
        }
        return fresh.generation
    }

    /** Whether [generation] is still the live, not yet finishing session and the host admits it. */
    fun check(generation: Long): Boolean {
        val live = synchronized(lock) {
            current.generation == generation && (
                current.phase == Phase.STARTING ||
                    current.phase == Phase.RECORDING ||
                    current.phase == Phase.PLAYING
                )
        }
        // The host callback runs outside the lock, so it cannot hold up other callers of the
        // lifetime.
        return live && admits()
    }

    /** Mark [generation] running. False when the floor moved while the start was preparing. */
    fun running(generation: Long, kind: Kind): Boolean {
        if (!check(generation)) return false
        synchronized(lock) {
            // The check above released the lock, so a finish or loss may have landed since.
            // Re-test under the lock before moving STARTING to running.
            if (current.generation != generation || current.phase != Phase.STARTING) return false
            set(current.copy(phase = if (kind == Kind.RECORDING) Phase.RECORDING else Phase.PLAYING))
        }
        return true
    }

    /**
     * Hand an owned resource to the lifecycle. False when [generation] no longer owns a busy floor.
     */
    fun attach(generation: Long, resource: Resource): Boolean {
        val owned = synchronized(lock) {
            // FINISHING counts as busy, so a resource handed over during teardown is still
            // registered and cleared by done.
            val match = current.generation == generation && current.busy
            if (match) resources.add(resource)
            match
        }
        // A fenced resource was never registered, so teardown could never reach it. Release it
        // in place instead of stranding it behind a stale generation.
        if (!owned) teardown(listOf(resource), "fenced")
        return owned
    }

    /** Unregister without releasing, for a resource being released explicitly by its owner. */
    fun detach(resource: Resource) {
        synchronized(lock) { resources.remove(resource) }
    }

    /** Enter teardown. Exactly once per generation; false for anything else. */
    fun finish(generation: Long): Boolean {
        synchronized(lock) {
            // A second finish for the same generation finds FINISHING and returns false.
            if (current.generation != generation || !current.busy || current.phase == Phase.FINISHING)
                return false
            set(current.copy(phase = Phase.FINISHING))
        }
        return true
    }

    /** Return to idle once [generation] has ended, unless it is the generation a loss moved to. */
    fun done(generation: Long) {
        synchronized(lock) {
            // After lose(), current already holds the next generation in LOST. For example, losing
            // generation 3 leaves 4/LOST, so done(3) is ignored and the next begin yields 5.
            if (current.generation != generation || current.phase == Phase.LOST) return
            resources.clear()
            set(Snapshot(generation, null, Phase.IDLE))
        }
    }

    /**
     * Take the floor from whoever holds it: advance the generation, mark it lost, and tear down
     * every registered resource.
     */
    fun lose(reason: String) {
        val orphaned = synchronized(lock) {
            if (!current.busy) return
            set(
                Snapshot(
                    generation = current.generation + 1,
                    kind = current.kind,
                    phase = Phase.LOST,
                    reason = reason,
                ),
            )
            // Copy and clear under the lock, then release outside it, since the confirmation
            // callbacks take the lock again.
            resources.toList().also { resources.clear() }
        }
        log("voiceover lost: $reason")
        teardown(orphaned, reason)
    }

    /** A loss reported by the capture pipeline; always recorded as [LOST_CAPTURE]. */
    fun signal(reason: String) = lose(LOST_CAPTURE)

    /**
     * A bounded confirmation for a release. Releases of non-isolated resources are counted until
     * they are confirmed or refused.
     */
    fun releasing(resource: Resource? = null): (Boolean) -> Unit {
        // An isolated resource's release is confirmed to its own owner, never through this
        // lifetime. Counting it would wedge the accounting on a result nobody is waiting for.
        if (resource != null && resource.isolated) {
            val settled = AtomicBoolean(false)
            // Isolated releases never touch unconfirmed or releaseUncertain. Their timeout and
            // failure go only to the resource itself.
            val watchdog = scope.launch {
                delay(releaseTimeoutMs)
                if (settled.compareAndSet(false, true)) resource.quarantine("face release timeout")
            }
            return { confirmed ->
                if (settled.compareAndSet(false, true)) {
                    watchdog.cancel()
                    if (!confirmed) resource.quarantine("face release failed")
                }
            }
        }
        // Counted before the release is launched, so begin refuses from this point on, not only
        // once the release starts.
        synchronized(lock) { unconfirmed++ }
        val settled = AtomicBoolean(false)
        val watchdog = scope.launch {
            delay(releaseTimeoutMs)
            // The watchdog and the callback race for the same flag, so only the first of them
            // settles this release.
            if (settled.compareAndSet(false, true)) {
                synchronized(lock) { releaseUncertain = true }
                quarantine("voiceover release not confirmed in ${releaseTimeoutMs}ms")
            }
        }
        // A refusal that arrives after the timeout leaves the count raised, so begin keeps
        // refusing.
        return { confirmed ->
            if (settled.compareAndSet(false, true)) {
                watchdog.cancel()
                if (!confirmed) {
                    synchronized(lock) { releaseUncertain = true }
                    quarantine("voiceover release failed")
                }
                // A refused release has still answered, so it leaves the count. releaseUncertain
                // stays set.
                synchronized(lock) { unconfirmed-- }
            } else if (confirmed) {
                // The watchdog already declared this uncertain; a late confirmation still settles the count.
                synchronized(lock) { unconfirmed-- }
            }
        }
    }

    /** Launch the release of each given resource, each with its own bounded confirmation. */
    private fun teardown(orphaned: List<Resource>, reason: String) {
        for (resource in orphaned) {
            val confirm = releasing(resource)
            // Each release runs in its own coroutine, so one slow or hanging resource does not
            // delay the others.
            scope.launch {
                try {
                    resource.release(confirm)
                } catch (t: Throwable) {
                    // A resource that throws during release is a resource we could not confirm.
                    confirm(false)
                }
            }
        }
        if (orphaned.isNotEmpty()) {
            log("voiceover teardown: ${orphaned.size} resource(s), $reason")
        }
    }

    // Callers hold the lock, so published values follow the same order as current.
    private fun set(next: Snapshot) {
        current = next
        published.value = next
    }

    companion object {
        /** Long enough for a slow release, short enough that a lost one is seen at all. */
        const val RELEASE_TIMEOUT_MS = 5000L

        const val LOST_CAPTURE = "capture"
        const val LOST_FOLLOWING = "following"
        const val LOST_BACKGROUND = "background"
    }
}
