package video.pose.app.summary

/**
 * Remote calls for sharing a day's summary.
 */
interface SummaryShareRemote {
    /**
     * Shares the summary of the day starting at dayStartMs in group, or returns NoSummary when
     * there is none.
     */
    suspend fun share(group: String, dayStartMs: Long): SummaryShareFetch<SummaryShareLink>

    /** Whether a day still has a shared page. */
    suspend fun status(group: String, dayStartMs: Long): SummaryShareFetch<SummaryShareStatus>

    /** Takes a day's shared page down. */
    suspend fun stop(group: String, dayStartMs: Long): SummaryShareFetch<Boolean>
}
