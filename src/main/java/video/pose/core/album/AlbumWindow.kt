/*
 * Describes one page request over album rows: a cursor to resume after, a checked row limit, a
 * query, and two counters that start() zeroes along with the cursor.
 */
package video.pose.core.album

data class AlbumWindow(
    val after: AlbumRunCursor? = null,
    val limit: Int = DEFAULT_LIMIT,
    val query: AlbumRunQuery = AlbumRunQuery.All,
    val generation: Long = 0,
    val planRevision: Long = 0,
) {
    init {
        // Limits outside 1 to 1000 throw IllegalArgumentException, so empty or oversized pages
        // fail at construction.
        require(limit in 1..MAX_LIMIT) { "window limit" }
    }

    /** Restarts from the first row, keeping only the limit and the query. */
    fun start(): AlbumWindow = AlbumWindow(limit = limit, query = query, generation = 0, planRevision = 0)

    companion object {
        const val DEFAULT_LIMIT: Int = 50
        const val MAX_LIMIT: Int = 1000
        const val UNRESOLVED_LIMIT: Int = 20
        const val WORK_PER_ROW: Int = 4
    }
}
