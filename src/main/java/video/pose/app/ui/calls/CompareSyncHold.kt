package video.pose.app.ui.calls

import android.os.SystemClock

/**
 * Remembers the last held [epoch] and when it was held; [holding] is true for that same epoch for
 * three seconds after [hold].
 */
class CompareSyncHold(
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private var epoch: Long? = null
    private var at = 0L

    fun hold(epoch: Long) {
        this.epoch = epoch
        at = now()
    }

    // Holding another epoch ends the earlier hold at once, and holding the same epoch again
    // restarts the three-second window.
    fun holding(epoch: Long) = this.epoch == epoch && now() - at < 3000L
}
