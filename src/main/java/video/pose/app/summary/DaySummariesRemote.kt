/*
 * Declares the suspend calls of the day-summaries backend, each wrapping its result type in
 * DaySummariesFetch so that a failure arrives as one of that type's outcomes.
 */
package video.pose.app.summary

import java.time.LocalDate

// The day-summaries backend calls; each resolves to exactly one DaySummariesFetch outcome.
interface DaySummariesRemote {
    suspend fun settings(
        group: String,
        auto: Boolean,
        timeZone: String?,
    ): DaySummariesFetch<DaySummaryDays>

    /**
     * Shares the DaySummaryDays result type with settings, but takes explicit dates instead of the
     * auto flag.
     */
    suspend fun days(
        group: String,
        days: List<LocalDate>,
        timeZone: String?,
    ): DaySummariesFetch<DaySummaryDays>

    /**
     * Has no default for limit, so every caller must pass it.
     */
    suspend fun list(
        group: String,
        lang: String?,
        before: Long?,
        limit: Int,
        timeZone: String?,
    ): DaySummariesFetch<DaySummaryList>

    /**
     * Callers may omit baseVersion, which then stays null.
     */
    suspend fun generate(
        group: String,
        day: SummaryDay,
        lang: String?,
        baseVersion: Long? = null,
    ): DaySummariesFetch<DaySummariesAnswer>

    suspend fun query(
        group: String,
        day: SummaryDay,
        lang: String?,
    ): DaySummariesFetch<DaySummariesAnswer>

    /** Deleting is rejected unless an implementation supports it. */
    suspend fun delete(
        group: String,
        dayStartMs: Long,
    ): DaySummariesFetch<Boolean> = DaySummariesFetch.Rejected
}
