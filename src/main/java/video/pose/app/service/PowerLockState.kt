package video.pose.app.service

import kotlin.math.max

/**
 * Immutable snapshot of process-local wake/network lock ownership. State is
 * changed only by assembling a new value and posting it through [PowerLocks].
 */
data class PowerLockState(
    val wifiLockHeld: Boolean = false,
    val syncWakeLockHeld: Boolean = false,
    val captureWakeLockHeld: Boolean = false,
    val reason: String = "nothing pending",
    val serveWifiLockHeld: Boolean = false,
    val serveWakeLockHeld: Boolean = false,
    val serveNetworkRequested: Boolean = false,
    val serveReason: String = "no rider here",
    val changedAt: Long = 0L,

    // Whether the armed wake lock is held, and the reason for its last change.
    val armedWakeLockHeld: Boolean = false,
    val armedReason: String = "not armed",

    // Cumulative time the armed lock is actually kept. armedSinceElapsedMs is the
    // elapsed-clock time the current hold began (null when not held);
    // armedHeldBeforeMs is the banked total from completed holds. Live held time
    // is derived at read time via [armedHeldMs].
    val armedSinceElapsedMs: Long? = null,
    val armedHeldBeforeMs: Long = 0L,
) {
    /** Total ms the armed lock has been kept: banked total + the in-flight hold. */
    fun armedHeldMs(nowElapsedMs: Long): Long = armedHeldBeforeMs +
        (armedSinceElapsedMs?.let { max(0L, nowElapsedMs - it) } ?: 0L)
}
