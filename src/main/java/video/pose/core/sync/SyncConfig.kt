package video.pose.core.sync

/** Tunable parameters for the fairness/priority scheduler. */
data class SyncConfig(
    // Concurrency
    val maxActiveTransfers: Int = 2,
    val maxActivePerPeer: Int = 1,
    // Aging
    val agingBonusPerMinute: Double = 2.0,
    val agingCap: Double = 20.0,
    // Client fairness
    val fairnessWindowMs: Long = 60_000L,
    val fairnessPenaltyPerMiB: Double = 0.5,
    val fairnessPenaltyCap: Double = 30.0,
    // Recency
    val recencyHorizonRuns: Int = 10,
    val recencyPerRun: Double = 3.0,
    val activeRunBonus: Double = 25.0,
    // User intent
    val userRequestedBonus: Double = 40.0,
    // Continuation
    val progressBonusMax: Double = 10.0,
    // Original starvation guard
    val starvationShareMultiplier: Double = 3.0,
)
