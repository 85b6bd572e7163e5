package video.pose.app.control

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Orders recording-critical work ahead of optional imports.
 *
 * A recording/start path raises an **intent** and holds it while the start is in
 * progress. Raising an intent revokes every live encoder seat in [encoderLease].
 *
 * Separately, the **start-pending** observation reports that a start has been
 * requested and not yet locked/canceled, extended by a short post-ingress hold
 * window.
 *
 * The clock defaults to [SystemClock.elapsedRealtime] and is injectable so the
 * policy is testable off device.
 */
class RecordingPriority(
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
) {
    /** Encoder seats optional work may hold; raised intents revoke them. */
    val encoderLease = ImportEncoderLease(nowMs)

    private val intents = AtomicInteger()
    private val startPendingFlag = AtomicBoolean()

    /** True while any recording-critical hold is outstanding. */
    val intentPending: Boolean
        get() = intents.get() > 0

    /**
     * Raise a recording-critical intent and revoke all live encoder seats. The
     * intent stays raised until the returned token is released; releasing it more
     * than once has no further effect.
     */
    fun raiseIntent(reason: String): IntentToken {
        // The count is raised before revoking, so intentPending is already true when seats are
        // revoked.
        intents.incrementAndGet()
        encoderLease.revoke(reason)
        return IntentToken { intents.decrementAndGet() }
    }

    /**
     * Raise one more intent and lower it once [handoff] completes. The hold is
     * backed by the handoff's completion, not by a fixed delay; after [boundMs] a
     * still-held intent is only logged, it is not lowered.
     */
    fun extendIntent(handoff: Job, scope: CoroutineScope, boundMs: Long = INTENT_HANDOFF_MS) {
        intents.incrementAndGet()
        val lowered = AtomicBoolean(false)
        // If handoff has already completed, this handler runs at once and the intent is lowered
        // immediately; the flag keeps the decrement single.
        handoff.invokeOnCompletion {
            if (lowered.compareAndSet(false, true)) {
                intents.decrementAndGet()
            }
        }
        // This timer only logs; it never lowers the intent.
        scope.launch {
            delay(boundMs)
            if (!lowered.get()) {
                Log.i(TAG, "recording intent still held after ${boundMs}ms: local handoff pending")
            }
        }
    }

    /**
     * True while a recording start is outstanding, or while the last post-ingress
     * settle arm is younger than [POST_INGRESS_HOLD_MS].
     */
    val startPending: Boolean
        get() {
            if (startPendingFlag.get()) return true
            val arm = postIngress.get() ?: return false
            // Inclusive bound: armed at 1000 ms, still pending at 11000 ms, not at 11001 ms.
            return nowMs() - arm.atMs <= POST_INGRESS_HOLD_MS
        }

    /**
     * Identity of the CURRENT ingress-settle arm, or 0 when none is armed. Callers
     * capture it and hand it back to [startPending], so a result that belongs to a
     * superseded arm can never clear the live one.
     */
    fun settleToken(): Long = postIngress.get()?.token ?: 0L

    /**
     * Record a start-pending transition. On activation every live encoder seat is
     * revoked.
     *
     * @param token the [settleToken] observed earlier. The post-ingress settle arm
     *  is cleared ONLY if that arm is still the current one.
     */
    fun startPending(value: Boolean, token: Long) {
        // getAndSet returns the previous flag, so seats are revoked only on a false-to-true edge;
        // repeated true calls revoke nothing more.
        val previous = startPendingFlag.getAndSet(value)
        val arm = postIngress.get()
        // Serials start at 1, so a token of 0 never matches an arm and clears nothing.
        if (arm != null && arm.token == token) {
            // compareAndSet leaves a newer arm in place if ingressSettled replaced this one after
            // the read above.
            postIngress.compareAndSet(arm, null)
        }
        if (value && !previous) {
            encoderLease.revoke("start_pending")
        }
    }

    /**
     * The observer stopped: clears the start-pending flag but leaves the
     * post-ingress arm untouched.
     */
    fun observerStopped() {
        // A recent arm can still keep startPending true until its hold window ends.
        startPendingFlag.set(false)
    }

    /**
     * Camera-ingress (re)bind settled. Arms the post-ingress start hold
     * unconditionally and revokes live seats.
     */
    fun ingressSettled(reason: String) {
        // The serial is incremented before use, so arm tokens are never 0, the "none armed" value.
        postIngress.set(Arm(settleSerial.incrementAndGet(), nowMs()))
        encoderLease.revoke(reason)
    }

    /** One post-ingress settle window, identified by a monotonic serial. */
    private class Arm(val token: Long, val atMs: Long)

    private val postIngress = AtomicReference<Arm?>(null)
    private val settleSerial = AtomicLong(0)

    /** Lowers one recording intent exactly once. */
    class IntentToken(private val lower: () -> Unit) {
        private val done = AtomicBoolean(false)

        fun release() {
            // The flag makes later releases no-ops, so a token lowers the count at most once.
            if (done.compareAndSet(false, true)) lower()
        }
    }

    companion object {
        const val TAG = "PoseImport"

        const val HANDOVER_GRACE_MS = 1000L

        /**
         * Default bound for [extendIntent]. Its expiry is observability only; the
         * real hold is the handoff's lifetime.
         */
        const val INTENT_HANDOFF_MS = 5000L

        /**
         * Window after the last post-ingress settle during which [startPending]
         * still reports a pending start. Longer than [HANDOVER_GRACE_MS].
         */
        const val POST_INGRESS_HOLD_MS = 10_000L
    }
}
