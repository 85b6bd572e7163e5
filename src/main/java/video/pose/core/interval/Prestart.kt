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
