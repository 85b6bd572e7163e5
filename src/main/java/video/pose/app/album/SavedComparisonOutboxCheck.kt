/*
 * Pairs a project id with its outbox row, which may be null, and an optional owner.
 */
package video.pose.app.album

data class SavedComparisonOutboxCheck(
    val projectId: String,
    val value: SavedComparisonOutboxRow?,
    val owner: String? = null,
)
