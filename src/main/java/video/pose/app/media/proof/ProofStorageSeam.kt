package video.pose.app.media.proof

import video.pose.core.media.MediaStorageProbe
import video.pose.core.media.StorageObservation
import video.pose.core.media.StorageReservePolicy
import java.util.concurrent.atomic.AtomicLong

/**
 * **Proof-only** storage instrument. Wraps the production [MediaStorageProbe] and lets the
 * driver do two things:
 *
 *  1. [raise] the reserve's guaranteed floor above the production default.
 *  2. [holdNext] block the next observation for a bounded time.
 *
 * With no override applied it forwards straight to [delegate].
 */
class ProofStorageSeam(
    private val delegate: MediaStorageProbe,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val diagnostics: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) : MediaStorageProbe {

    /** The guaranteed floor currently in force: the production default, or a driver-raised one. */
    @Volatile
    var baseBytes: Long = 1024L * 1024 * 1024
        // Only raise() writes this. The field is volatile so that threads calling policy() see the
        // latest floor.
        private set

    /** True once the driver has raised the reserve off the production default. */
    val raised: Boolean get() = baseBytes != 1024L * 1024 * 1024

    // One-shot: holds exactly the *next* observation, then returns to passthrough.
    private val holdMs = AtomicLong(0)

    /** The policy the seam currently admits against. */
    fun policy(): StorageReservePolicy = StorageReservePolicy(baseBytes)

    /**
     * Sets the guaranteed floor to [bytes], which must lie between the production default and
     * `MAX_BASE_BYTES`; `0` restores the default. **Only ever raises the requirement.**
     * Returns the resulting `baseBytes`.
     */
    fun raise(bytes: Long): Long {
        // Accepts 0 or 1,073,741,824..1,125,899,906,842,624 bytes (1 GiB..2^50). Negative values
        // and anything below the default are rejected, so the floor can never drop.
        require(bytes == 0L || bytes in 1024L * 1024 * 1024..MAX_BASE_BYTES) {
            "baseBytes $bytes outside ${1024L * 1024 * 1024}..$MAX_BASE_BYTES " +
                "(0 restores the default); the reserve can only be raised"
        }
        baseBytes = if (bytes == 0L) 1024L * 1024 * 1024 else bytes
        // Reports the resulting floor, so a reset with 0 logs the default and raised=false.
        diagnostics("storage_reserve_set", mapOf("baseBytes" to baseBytes, "raised" to raised))
        return baseBytes
    }

    companion object {
        // 2^50 bytes: the highest floor the driver may set.
        const val MAX_BASE_BYTES: Long = 1L shl 50

        /** The longest one hold may block an observation. */
        const val MAX_HOLD_MS: Long = 30_000
    }

    /** Parks the next observation for [ms] (`0..MAX_HOLD_MS`). */
    fun holdNext(ms: Long): Long {
        require(ms in 0..MAX_HOLD_MS) { "ms $ms outside 0..$MAX_HOLD_MS" }
        // Replaces any unconsumed hold rather than adding to it. A value of 0 cancels a pending
        // hold.
        holdMs.set(ms)
        diagnostics("storage_probe_hold_set", mapOf("ms" to ms))
        return ms
    }

    /** The hold the next [observe] will consume, without consuming it. */
    val pendingHoldMs: Long get() = holdMs.get()

    override fun observe(): StorageObservation? {
        // getAndSet consumes the hold atomically, so concurrent observations never both sleep on
        // it. It is cleared before sleeping, so a holdNext made during the sleep applies to the
        // following observation.
        val ms = holdMs.getAndSet(0)
        if (ms > 0) {
            diagnostics("storage_probe_hold_begin", mapOf("ms" to ms))
            try {
                sleep(ms)
            } finally {
                diagnostics("storage_probe_hold_end", mapOf("ms" to ms))
            }
        }
        return delegate.observe()
    }
}
