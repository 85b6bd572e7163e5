package video.pose.app.camera

/**
 * Watchdog that stops capture only when the gate and capture source both observe idle.
 */
internal class CaptureIdleWatchdog(
    private val gate: CaptureForegroundGate,
    private val minLifetimeMs: Long,
    private val nowMs: () -> Long,
    private val observeIdle: suspend () -> Boolean,
    private val stop: () -> Unit,
) {
    /**
     * The gate snapshot is taken before the suspending observeIdle, so stopIfIdle judges against
     * gate state from before the observation.
     */
    suspend fun poll(): Boolean {
        val snapshot = gate.idleSnapshot()
        val idle = observeIdle()
        if (!gate.stopIfIdle(snapshot, idle, nowMs(), minLifetimeMs)) return false
        stop()
        return true
    }
}
