package video.pose.app.media.proof

import video.pose.core.media.ImmutableAssetWriter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * **Proof-only** writer seam. Wraps the production [ImmutableAssetWriter] and lets the driver
 * hold one video part write, matched to a bound stream id, before or after the durable write.
 *
 * [arm] only registers the armed placement and its gate, and [bind] supplies the execution id and
 * the exact stream id before work begins. A write with no bound identity passes through untouched.
 */
class ProofWriteHold(
    private val delegate: ImmutableAssetWriter,
    /** Monotonic clock (`System.nanoTime`) for the held-wall-ms measurement. */
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val diagnostics: (String, Map<String, Any?>) -> Unit,
) : ImmutableAssetWriter {

    // Guards `armed` and every mutable field of Arm.
    private val lock = Any()
    private var armed: Arm? = null

    /** Registers exactly one armed placement (or clears it with null). */
    internal fun arm(hold: StagedHold?) = synchronized(lock) {
        // A pending, bound or done arm may be replaced or cleared. Only an arm whose write is
        // currently held is protected.
        check(armed?.phase != Phase.IN_USE) {
            "a staged hold is in use; it cannot be re-armed or changed"
        }
        armed = hold?.let { Arm(it) }
    }

    /**
     * Binds the execution and stream identity the armed placement will match — only while still
     * pending, so an in-use or consumed arm is never rebound.
     */
    internal fun bind(executionId: Long, streamId: String) = synchronized(lock) {
        // Does nothing when no arm is registered or the arm is past PENDING.
        armed?.takeIf { it.phase == Phase.PENDING }?.apply {
            this.executionId = executionId
            this.streamId = streamId
            phase = Phase.BOUND
        }
    }

    /** Opens the armed gate so the held write may complete. */
    fun release() {
        // Counts down outside the lock. A release before the hold starts lets the later await
        // return at once as "released".
        synchronized(lock) { armed }?.gate?.countDown()
    }

    /** Observable armed-hold state. */
    fun status(): Map<String, Any?>? = synchronized(lock) {
        armed?.let {
            mapOf(
                "point" to it.hold.point.arg,
                "waitMs" to it.hold.waitMs,
                "phase" to it.phase.name.lowercase(),
                "executionId" to it.executionId,
                "streamId" to it.streamId,
                "holding" to it.holding,
                "relativePath" to it.relativePath,
                "outcome" to it.outcome,
            )
        }
    }

    override fun writeAtomically(path: String, bytes: ByteArray) {
        // claim() marks the arm IN_USE under the lock, so only one write takes it and concurrent
        // writes pass through.
        val arm = claim(path)
        if (arm == null) {
            delegate.writeAtomically(path, bytes)
            return
        }
        try {
            // If this hold throws, the delegate write is never performed. AFTER_DURABLE_WRITE
            // holds only once the write has completed.
            if (arm.hold.point == StagedHoldPoint.BEFORE_WRITE) {
                hold(arm, path)
            }
            delegate.writeAtomically(path, bytes)
            if (arm.hold.point == StagedHoldPoint.AFTER_DURABLE_WRITE) {
                hold(arm, path)
            }
        } finally {
            // Runs even if the delegate throws, so the arm never stays IN_USE and can be re-armed.
            // A DONE arm is never claimed again.
            synchronized(lock) { arm.phase = Phase.DONE }
        }
    }

    override fun deleteIfPresent(path: String) = delegate.deleteIfPresent(path)

    /**
     * Claims the bound arm only when [path] is a video part path whose stream directory is
     * exactly the bound stream id.
     */
    private fun claim(path: String): Arm? = synchronized(lock) {
        val arm = armed?.takeIf { it.phase == Phase.BOUND } ?: return null
        // The match is against the whole path. With stream id "s1", "s1/parts/12.m4s" is claimed,
        // while "s1/init.mp4" and "x/s1/parts/1.m4s" are not. A non-matching write leaves the arm
        // BOUND.
        if (!VIDEO_PART.matches(path) || path.substringBefore('/') != arm.streamId) return null
        arm.phase = Phase.IN_USE
        arm.relativePath = path
        arm
    }

    private fun hold(arm: Arm, relativePath: String) {
        // Snapshots the fields under the lock, but calls diagnostics outside it, so a slow sink
        // never blocks status() or release().
        val base = synchronized(lock) {
            arm.holding = true
            mapOf(
                "point" to arm.hold.point.arg,
                "executionId" to arm.executionId,
                "streamId" to arm.streamId,
                "relativePath" to relativePath,
                "waitMs" to arm.hold.waitMs,
            )
        }
        // heldMs truncates to whole milliseconds. For example, 2,500,000 ns is reported as 2 ms.
        val start = nanoTime()
        var outcome = "interrupted" // a wait that throws never reaches a timeout or release
        try {
            diagnostics("staged_hold_enter", base)
            // InterruptedException propagates from here, leaving the outcome "interrupted".
            outcome = if (arm.gate.await(arm.hold.waitMs, TimeUnit.MILLISECONDS)) {
                "released"
            } else {
                "timeout"
            }
        } finally {
            synchronized(lock) {
                arm.outcome = outcome
                arm.holding = false
            }
            // Held wall time: the enter diagnostic plus the gate wait.
            diagnostics(
                if (outcome == "timeout") "staged_hold_timeout" else "staged_hold_exit",
                base + mapOf("outcome" to outcome, "heldMs" to (nanoTime() - start) / 1_000_000),
            )
        }
    }

    internal class Arm(val hold: StagedHold) {
        /**
         * One countDown opens the latch permanently, so each hold needs a fresh Arm.
         */
        val gate = CountDownLatch(1)
        var executionId: Long? = null
        var streamId: String? = null
        var phase = Phase.PENDING
        var holding = false
        var outcome: String? = null
        var relativePath: String? = null
    }

    // PENDING → BOUND by bind(), → IN_USE by claim(), → DONE when the write ends.
    internal enum class Phase { PENDING, BOUND, IN_USE, DONE }

    private companion object {
        // `<streamId>/parts/<n>.m4s` — the leading segment is the stream directory the arm is
        // bound to; any other path is passed through.
        val VIDEO_PART = Regex("[^/]+/parts/[0-9]+\\.m4s")
    }
}
