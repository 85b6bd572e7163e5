package video.pose.core.album

/** The read boundary for local rider plans. */
public interface AlbumLocalPlanPort {
    /** One plan, or null if there is none. */
    public suspend fun plan(self: String, sessionId: String, runId: String): LocalRiderPlan?

    /** Up to [limit] plans after [after], matching [query]. */
    public suspend fun plans(
        self: String,
        after: AlbumRunCursor?,
        limit: Int,
        query: AlbumRunQuery = AlbumRunQuery.All,
    ): List<LocalRiderPlan>

    /** A content token for the rider's local rows. */
    public suspend fun revision(self: String): Long
}
