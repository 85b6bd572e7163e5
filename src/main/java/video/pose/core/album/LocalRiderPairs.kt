package video.pose.core.album

/**
 * Builds local-only pairs for the run page the repository just served, each plan
 * keyed by its own run cursor.
 *
 * [CameraUnknown] yields nothing.
 */
internal class LocalRiderPairs(
    private val query: AlbumRunQuery,
    private val repository: RiderAlbumRepository,
    private val me: String,
) {
    suspend operator fun invoke(
        after: AlbumRunCursor?,
        limit: Int,
    ): List<Pair<AlbumRunCursor, LocalRiderPlan>> {
        // Returns before the repository read, so an unknown camera never queries plans.
        if (query is AlbumRunQuery.CameraUnknown) return emptyList()

        val grouped = repository.plans.plans(me, after, limit, query)
        // Each cursor is derived from its own plan.
        return grouped.map { run -> AlbumRunCursor.of(run) to run }
    }
}
