package video.pose.core.net

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Lets upload work yield to control-plane traffic. [control] counts the
 * control operations in flight; [yieldToControl] waits until none are left,
 * bounded by [maxYieldMs].
 */
class UplinkPriority(
    private val maxYieldMs: Long = 15_000L,
) {
    /** When false, [yieldToControl] returns immediately without waiting. */
    @Volatile
    var enabled: Boolean = true

    /** Whether upload connections should get a bounded send buffer. */
    @Volatile
    var boundUploadSendBuffer: Boolean = true

    private val active = MutableStateFlow(0)
    val inFlight: Int get() = active.value

    /** Runs [block] while counting it as an in-flight control operation. */
    suspend fun <T> control(block: suspend () -> T): T {
        // Incremented before the block and decremented in finally, so an exception or cancellation
        // in block never leaves the count raised.
        active.update { it + 1 }
        return try {
            block()
        } finally {
            active.update { it - 1 }
        }
    }

    /**
     * Waits until no control operation is in flight, bounded by
     * [maxYieldMs] so a stuck control operation can never freeze the uplink.
     * Returns the wait in ms (0 when disabled or nothing is in flight).
     */
    suspend fun yieldToControl(): Long {
        if (!enabled || active.value == 0) return 0L
        val t = System.nanoTime()
        // A timeout yields null and is ignored, so the elapsed time is returned either way. A
        // count that reached zero after the check above returns at once.
        withTimeoutOrNull(maxYieldMs) { active.first { it == 0 } }
        return (System.nanoTime() - t) / 1_000_000L
    }
}
