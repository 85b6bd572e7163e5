package video.pose.core.media

/**
 * A versioned bundle of sensor clock timing budgets and per-session bounds.
 *
 * @property version the bundle version.
 * @property probePeriodMs sensor probe period.
 * @property rendezvousWaitNs wait budget for the rendezvous.
 * @property finalisationNs wait budget for the finalisation pass.
 * @property maxPendingSamples hard cap on pending samples.
 * @property maxPendingBytes hard byte cap on pending samples.
 * @property maxFrames / maxForgottenRanges / maxFailureDetails / maxDropDetails per-session
 *   intermediate-state bounds.
 */
data class SensorClockPolicy(
    val version: Int,
    val probePeriodMs: Long,
    val rendezvousWaitNs: Long,
    val finalisationNs: Long,
    val maxPendingSamples: Int,
    val maxPendingBytes: Long,
    val maxFrames: Int = 512,
    val maxForgottenRanges: Int = 64,
    val maxFailureDetails: Int = 8,
    val maxDropDetails: Int = 16,
) {
    init {
        // Zero wait budgets are allowed; only the probe period must be positive.
        require(probePeriodMs > 0 && rendezvousWaitNs >= 0 && finalisationNs >= 0) { "policy times" }
        // Detail caps may be zero; pending and frame caps need at least one.
        require(
            maxPendingSamples > 0 && maxPendingBytes > 0 && maxFrames > 0 &&
                maxForgottenRanges > 0 && maxFailureDetails >= 0 && maxDropDetails >= 0,
        ) { "policy bounds" }
    }

    /** True when this policy equals one of the [CANONICAL] bundles. */
    val isCanonical: Boolean get() = CANONICAL.any { it == this }

    fun describe(): String {
        // isCanonical uses data-class equality, so changing any field, even a default bound, marks
        // the version unsupported.
        val claim = if (isCanonical) "policy=" else "policy=unsupported claimedVersion="
        // Budgets truncate to whole milliseconds: V1's 1_000_000_000 ns prints waitMs=1000, and
        // anything under 1 ms prints 0.
        return claim + version + " probeMs=" + probePeriodMs + " waitMs=" + rendezvousWaitNs / 1_000_000L +
            " finalMs=" + finalisationNs / 1_000_000L +
            " maxPending=" + maxPendingSamples + "/" + maxPendingBytes
    }

    /**
     * V1 must stay above V2 and CANONICAL, since both read V1 during companion initialization and
     * would otherwise see it uninitialized.
     */
    companion object {
        /** The version 1 bundle. */
        val V1 = SensorClockPolicy(
            version = 1,
            probePeriodMs = 250L,
            rendezvousWaitNs = 1_000_000_000L,
            finalisationNs = 500_000_000L,
            maxPendingSamples = 192,
            maxPendingBytes = 8L * 1024L * 1024L,
        )

        /** The version 2 bundle: a 100 ms probe period, other values taken from [V1]. */
        val V2 = SensorClockPolicy(
            version = 2,
            probePeriodMs = 100L,
            rendezvousWaitNs = V1.rendezvousWaitNs,
            finalisationNs = V1.finalisationNs,
            maxPendingSamples = V1.maxPendingSamples,
            maxPendingBytes = V1.maxPendingBytes,
        )

        /** Every bundle this build can honor. */
        val CANONICAL: List<SensorClockPolicy> = listOf(V1, V2)

        /** The bundle used by default. */
        val DEFAULT: SensorClockPolicy = V2
    }
}
