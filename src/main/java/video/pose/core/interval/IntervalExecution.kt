package video.pose.core.interval

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Durable interval state. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class IntervalExecution(
    val key: RunKey,
    val cameraId: String,
    val plan: RunPlan,
    val acceptedPlanRevision: Long,
    val mappedBootId: String?,
    val plannedStartMs: Long?,
    val plannedEndMs: Long?,
    val desiredEndMs: Long?,
    val boundaryUncertaintyMs: Long?,
    val status: IntervalStatus,
    val endReason: IntervalEndReason? = null,
    val firstValidFrameMs: Long? = null,
    val lastValidFrameMs: Long? = null,
    val hasMissingStart: Boolean = false,
    val boundaryPending: Boolean = false,
    val timeMappingPending: Boolean = false,
    val recoveryAttempts: Int = 0,
    val recoveryRestartPending: Boolean = false,
    val recoveryGapPending: Boolean = false,
    val priorMappedWindows: List<CameraWindow> = emptyList(),
    val segments: List<StreamSegment> = emptyList(),
    /** Execution ids whose terminal file membership is still unknown. */
    val unreconciledExecutions: List<Long> = emptyList(),
    /**
     * Each starting execution's validation time, or [MEMBERSHIP_UNKNOWN].
     * Indexed as [unreconciledExecutions].
     */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val unreconciledSinceMs: List<Long> = emptyList(),
    val coverageOverflow: Boolean = false,
    val revision: Long,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val failure: String? = null,
    /** The boot whose lack of a time started this wait. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val pendingBootId: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val pendingSinceMs: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val outputGroup: CaptureOutputGroup? = null,
) {
    init {
        failure?.let { require(FailureToken.valid(it)) { "failure is not a token" } }
        // A wait carries its boot and start time together or not at all, and the start is never
        // negative.
        require((pendingBootId == null) == (pendingSinceMs == null) &&
            (pendingSinceMs == null || pendingSinceMs >= 0)
        ) { "a wait has a boot and a time" }
        // Execution ids are positive, and neither list exceeds MAX_SEGMENTS.
        require(segments.size <= MAX_SEGMENTS &&
            unreconciledExecutions.size <= MAX_SEGMENTS &&
            unreconciledExecutions.all { it > 0 }
        )
        // unreconciledSinceMs may be empty even when executions exist; otherwise it runs parallel
        // to unreconciledExecutions, and each value is a time or MEMBERSHIP_UNKNOWN (-1).
        require(
            unreconciledSinceMs.isEmpty() ||
                unreconciledSinceMs.size == unreconciledExecutions.size &&
                unreconciledSinceMs.all { it >= MEMBERSHIP_UNKNOWN }
        ) { "membership starts do not match the executions they are of" }
    }

    /** True while this run lacks any checkpoint with which to time its deadline. */
    val waitingForClock: Boolean
        get() = status == IntervalStatus.PENDING_TIME &&
            firstValidFrameMs == null && segments.isEmpty() &&
            unreconciledExecutions.isEmpty()

    /** When (on the current boot's elapsed clock) a waiting run becomes final. */
    fun pendingExpiryDueAt(now: CameraInstant): Long? {
        if (!waitingForClock) return null
        // A waiting run with no deadline on this boot (another boot started the wait, or none did)
        // is due at once.
        return pendingExpiresAtMs(now.bootId) ?: now.elapsedMs
    }

    /**
     * Absolute expiry on the clock that started it. `null` means no deadline exists on
     * this boot.
     */
    fun pendingExpiresAtMs(bootId: String): Long? {
        // Elapsed times are only comparable on the boot that recorded them, so another boot gets
        // no deadline.
        if (status != IntervalStatus.PENDING_TIME ||
            pendingBootId != bootId || pendingSinceMs == null
        ) return null
        // Countdown 10 s and max duration 60 s give 70_000 ms; with the margin the wait expires at
        // pendingSinceMs + 85_000.
        val quietBudget = (plan.countdownSeconds.toLong() + plan.maxDurationSeconds) * 1_000L
        return checkedAdd(pendingSinceMs, quietBudget + PENDING_START_MARGIN_MS)
    }

    companion object {
        const val MAX_PRIOR_WINDOWS = 2

        const val MAX_SEGMENTS = 3

        /** Start time of an execution recovered rather than handled. */
        const val MEMBERSHIP_UNKNOWN = -1L

        /** Grace added to a wait's deadline. */
        const val PENDING_START_MARGIN_MS = 15_000L
    }
}
