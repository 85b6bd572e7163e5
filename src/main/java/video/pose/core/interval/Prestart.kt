package video.pose.core.interval

/** Timing of when capture opens ahead of a planned start. */
object Prestart {
    /** Longest lead before the planned start. */
    const val LEAD_MS: Long = 2_000L

    /** Lead before the planned start, capped by [LEAD_MS] and the countdown length. */
    fun leadMs(plan: RunPlan): Long =
        minOf(LEAD_MS, plan.countdownSeconds.toLong() * 1000).coerceAtLeast(0L)

    /** Planned start minus the larger of uncertainty and lead, saturating at [Long.MIN_VALUE]. */
    fun opensAtMs(
        plan: RunPlan,
        plannedStartMs: Long,
        uncertaintyMs: Long,
    ): Long {
        val before = maxOf(uncertaintyMs, leadMs(plan))
        // before is never negative, so before + Long.MIN_VALUE cannot overflow. Planned 10_000 ms,
        // uncertainty 500 ms and a 1 s countdown give 9_000.
        return if (plannedStartMs >= before + Long.MIN_VALUE) plannedStartMs - before else Long.MIN_VALUE
    }
}

/**
 * Time at which capture should open for this execution, or null without a planned
 * start or a boundary uncertainty.
 */
fun IntervalExecution.demandOpensAtMs(): Long? {
    val plannedStartMs = plannedStartMs ?: return null
    // A missing uncertainty yields null here, while startBoundMs treats it as zero.
    return Prestart.opensAtMs(
        plan,
        plannedStartMs,
        boundaryUncertaintyMs ?: return null,
    )
}

/**
 * Latest instant the start can fall at (planned start plus boundary uncertainty), or
 * null without a planned start.
 */
fun IntervalExecution.startBoundMs(): Long? {
    val plannedStartMs = plannedStartMs ?: return null
    return checkedAdd(plannedStartMs, boundaryUncertaintyMs ?: 0L)
}

/**
 * Whether all valid frames so far lie at or before the start bound and no start is
 * missing.
 */
fun IntervalExecution.startUndecided(): Boolean {
    val first = firstValidFrameMs ?: return false
    val bound = startBoundMs() ?: return false
    if (hasMissingStart) return false
    // Without a last frame, the first frame alone is checked against the bound.
    val last = lastValidFrameMs ?: first
    return maxOf(first, last) <= bound
}

/**
 * Whether a frame at [frameMs] falls after the start bound while the start is still
 * undecided.
 */
fun IntervalExecution.crossesStart(frameMs: Long): Boolean =
    startUndecided() && frameMs > startBoundMs()!!
