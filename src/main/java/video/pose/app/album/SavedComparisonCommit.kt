/*
 * Groups, for one owner, row and outbox checks, new rows and outbox entries, request ids and pairs
 * to remove, and an optional cursor with an optional expected cursor.
 */
package video.pose.app.album

/**
 * Each list defaults to empty and both cursors to null, so callers pass only the parts they use.
 */
data class SavedComparisonCommit(
    val owner: String,
    val expectedRows: List<SavedComparisonRowCheck> = emptyList(),
    val expectedOutbox: List<SavedComparisonOutboxCheck> = emptyList(),
    val rows: List<SavedComparisonRow> = emptyList(),
    val outbox: List<SavedComparisonOutboxRow> = emptyList(),
    val removeRequests: List<String> = emptyList(),
    val cursor: SavedComparisonCursorRow? = null,
    val expectedCursor: SavedComparisonCursorRow? = null,
    val removeOwnedRequests: List<Pair<String, String>> = emptyList(),
)
