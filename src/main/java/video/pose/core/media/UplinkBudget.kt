/*
 * Holds one scheduler snapshot of the uplink split, and construction fails with
 * IllegalArgumentException if its bitrates, goodputs or pause state break the rules below.
 */
package video.pose.core.media

/**
 * One scheduler observation of how the uplink is split between live and sync traffic.
 */
data class UplinkBudget(
    val observedAtElapsedMs: Long,
    val sourceBitrateBps: Long,
    val liveState: LivePublisherState,
    /** Measured live goodput; null = not yet measured. */
    val liveGoodputBps: Long?,
    val syncGoodputBps: Long?,
    val liveBudgetBps: Long,
    val syncBudgetBps: Long,
    val syncPaused: Boolean,
    val syncPausedReason: String?,
    val controlInFlight: Int,
) {
    init {
        require(observedAtElapsedMs >= 0L && sourceBitrateBps > 0L && controlInFlight >= 0) { "invalid budget" }
        // An unmeasured (null) goodput counts as zero here, so it always passes.
        require((liveGoodputBps ?: 0L) >= 0L && (syncGoodputBps ?: 0L) >= 0L) { "negative goodput" }
        require(liveBudgetBps in 0L..sourceBitrateBps) { "live budget exceeds source bitrate" }
        // Once live goodput is measured it also caps the live budget; source 4,000,000 with
        // goodput 2,500,000 allows at most 2,500,000.
        require(liveGoodputBps == null || liveBudgetBps <= liveGoodputBps) {
            "live budget exceeds measured goodput"
        }
        require(syncBudgetBps >= 0L) { "negative sync budget" }
        // With the next check, a reason is present exactly when sync is paused, and pausing forces
        // a zero sync budget.
        require(!syncPaused || (syncBudgetBps == 0L && !syncPausedReason.isNullOrBlank())) {
            "paused sync needs zero budget and a reason"
        }
        require(syncPaused || syncPausedReason == null) { "reason without pause" }
    }
}
