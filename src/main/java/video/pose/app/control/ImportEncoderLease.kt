/*
 * Allows one holder of a shared encoder at a time through a compare-and-set on a single state
 * reference, and lets any thread revoke that holder. A revoke stamps a timestamp that refuses new
 * grants for one second, and marks the holder so its callback runs once. Quarantine permanently
 * refuses grants. A holder gives the lease back through Hold.release, which clears the state only
 * if it still refers to that holder's own grant.
 */
package video.pose.app.control

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-scoped arbiter of the shared encoder. A lease is acquired only once
 * the caller's own blocking predicate reports the resource free, and is revoked
 * on request. New acquisitions are refused for a cooldown after a revoke so
 * back-to-back revoke/acquire bounces cannot livelock.
 *
 * Ordering is caller-supplied: a consumer enters only when tryAcquire's
 * `blocked` predicate says nothing else holds or waits on the resource. The
 * cooldown guards the residual race, it is not the ordering mechanism.
 */
class ImportEncoderLease(private val nowMs: () -> Long) {
    /**
     * Optional hook fired on every revoke() call, before the quarantine and
     * state checks and before the holder's callback, on the revoking thread.
     */
    @Volatile
    var onSignal: ((String) -> Unit)? = null

    /**
     * Per-grant record: `revoked` guards the one-time callback, and the first revoke's time and
     * reason are kept through later revokes.
     */
    private class Active(val onRevoke: () -> Unit) {
        val revoked = AtomicBoolean(false)
        val firstRevokeAtMs = AtomicLong(-1L)
        val firstRevokeReason = AtomicReference<String?>(null)
    }

    /** Release handle. Idempotent; exposes the instant of the first revoke. */
    class Hold(
        private val retire: () -> Unit,
        private val firstRevoke: () -> Long,
    ) {
        private val done = AtomicBoolean(false)

        fun release() {
            if (done.compareAndSet(false, true)) retire()
        }

        /**
         * Returns -1 until this holder has been revoked.
         */
        fun firstRevokeAtMs(): Long = firstRevoke()
    }

    private val state = AtomicReference<Active?>(null)
    /**
     * With nowMs() at 0 or later, starting at -1001 makes now minus this at least 1001, above the
     * 1000 ms cooldown, so the first acquire is not refused.
     */
    private val revokedAtMs = AtomicLong(-1_001L)

    /**
     * Sticky irreversible stop. Once true, every acquire is refused for the
     * rest of the process, regardless of blocked()/state/cooldown.
     */
    private val quarantinedFlag = AtomicBoolean(false)
    private val quarantineUpdates = MutableStateFlow(false)

    /** Latest sticky quarantine state for controllers that cannot poll. */
    val quarantineState: StateFlow<Boolean> = quarantineUpdates

    /** True once the shared encoder has been permanently retired. */
    val quarantined: Boolean get() = quarantinedFlag.get()

    /**
     * Permanently retires shared-encoder reuse for this process.
     */
    fun quarantine(reason: String) {
        // Only the first call publishes and logs; the reasons of later calls are not logged.
        if (quarantinedFlag.compareAndSet(false, true)) {
            quarantineUpdates.value = true
            Log.i("PoseImport", "encoder lease quarantined: $reason")
        }
    }

    val held: Boolean get() = state.get() != null

    /**
     * Claims the lease iff nothing is held AND [blocked] reports the resource is
     * actually free. Returns a [Hold] on success, null if quarantined, held,
     * blocked, or the cooldown has not yet cleared. The claim is atomic and
     * double-checked so `blocked` becoming true between check and act cannot
     * strand a held lease.
     */
    fun tryAcquire(blocked: () -> Boolean, onRevoke: () -> Unit): Hold? {
        if (quarantinedFlag.get()) return null
        if (blocked() || withinGrace()) return null
        val mine = Active(onRevoke)
        if (!state.compareAndSet(null, mine)) return null
        // Second check after claiming: if blocked turned true or a revoke landed in between, only
        // this claim is undone.
        if (blocked() || withinGrace()) {
            state.compareAndSet(mine, null)
            return null
        }
        // Retire clears the state only while it still holds this grant, so a stale Hold cannot
        // release a later holder's lease.
        return Hold(retire = { state.compareAndSet(mine, null) }, firstRevoke = { mine.firstRevokeAtMs.get() })
    }

    /**
     * Revokes the current holder. Sets the cooldown immediately and fires the
     * holder's callback exactly once so its producer can be stopped non-blockingly.
     */
    fun revoke(reason: String) {
        onSignal?.let { hook ->
            try {
                hook(reason)
            } catch (e: Exception) {
            }
        }
        // Once quarantined, a revoke runs only the hook, leaving the cooldown and the holder's
        // callback untouched.
        if (quarantinedFlag.get()) return
        val at = nowMs()
        // The cooldown starts even when nothing is held. Example: after a revoke at 5000,
        // tryAcquire at 5999 gives 999 < 1000 and is refused; at 6000 it proceeds.
        revokedAtMs.set(at)
        val current = state.get() ?: return
        // A repeated revoke of the same holder renews the cooldown but keeps the first time and
        // reason, and does not call onRevoke again.
        if (current.revoked.compareAndSet(false, true)) {
            current.firstRevokeAtMs.set(at)
            current.firstRevokeReason.set(reason)
            Log.i("PoseImport", "encoder lease revoked: $reason")
            try {
                current.onRevoke()
            } catch (failure: Exception) {
                Log.i("PoseImport", "encoder lease revoke callback failed: ${failure.javaClass.simpleName}")
            }
        }
    }

    private fun withinGrace(): Boolean = nowMs() - revokedAtMs.get() < COOLDOWN_MS

    private companion object {
        const val COOLDOWN_MS = 1_000L
    }
}
