package video.pose.app.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object PowerLocks {
    private val _state = MutableStateFlow(PowerLockState())
    val state: StateFlow<PowerLockState> = _state

    internal fun publish(next: PowerLockState) {
        val current = _state.value
        // Only lock flags and reasons are compared, so a next that differs only in changedAt or
        // armed* fields is dropped and changedAt keeps its old stamp.
        if (current.wifiLockHeld == next.wifiLockHeld &&
            current.syncWakeLockHeld == next.syncWakeLockHeld &&
            current.captureWakeLockHeld == next.captureWakeLockHeld &&
            current.reason == next.reason &&
            current.serveWifiLockHeld == next.serveWifiLockHeld &&
            current.serveWakeLockHeld == next.serveWakeLockHeld &&
            current.serveNetworkRequested == next.serveNetworkRequested &&
            current.serveReason == next.serveReason
        ) return
        // Stamp the wall-clock time whenever a lock's held state or reason changes.
        // The armed* fields are owned by the dedicated arm/disarm hook below,
        // not by this general publish() path: carry forward whatever that
        // hook last recorded so an unrelated sync/capture edit here doesn't wipe
        // the hold accounting.
        _state.value = next.copy(
            changedAt = System.currentTimeMillis(),
            armedWakeLockHeld = current.armedWakeLockHeld,
            armedReason = current.armedReason,
            armedSinceElapsedMs = current.armedSinceElapsedMs,
            armedHeldBeforeMs = current.armedHeldBeforeMs,
        )
    }

    /**
     * Arm/disarm hook: the armed wake lock was acquired ([held] = true) or
     * released. Records the held flag plus the cumulative-hold accounting:
     * starting a hold stamps [nowElapsedMs] as the current hold's start;
     * releasing banks the finished hold into
     * [PowerLockState.armedHeldBeforeMs] and clears the start. If the held
     * state is unchanged, only the reason is updated.
     *
     * [nowElapsedMs] must come from the elapsed-realtime clock.
     */
    internal fun armed(held: Boolean, reason: String, nowElapsedMs: Long) {
        val current = _state.value
        // A repeated acquire or release keeps the current hold start and banked total, so a double
        // acquire never restarts the hold clock.
        if (current.armedWakeLockHeld == held) {
            _state.value = current.copy(armedReason = reason)
            return
        }
        // Example: banked 500, hold started at 1000, released at 4000, so the banked total becomes
        // 3500 and the start is cleared.
        _state.value = current.copy(
            changedAt = System.currentTimeMillis(),
            armedWakeLockHeld = held,
            armedReason = reason,
            armedSinceElapsedMs = if (held) nowElapsedMs else null,
            armedHeldBeforeMs = if (held) {
                // Starting a hold: keep the banked total from completed holds.
                current.armedHeldBeforeMs
            } else {
                // Ending a hold: bank the finished hold's duration into the total.
                current.armedHeldMs(nowElapsedMs)
            },
        )
    }

    internal fun clear() {
        val current = _state.value
        // Sync, capture and serve fields go back to their defaults, while the armed accounting is
        // carried over unchanged.
        _state.value = PowerLockState(
            changedAt = System.currentTimeMillis(),
            armedWakeLockHeld = current.armedWakeLockHeld,
            armedReason = current.armedReason,
            armedSinceElapsedMs = current.armedSinceElapsedMs,
            armedHeldBeforeMs = current.armedHeldBeforeMs,
        )
    }
}
