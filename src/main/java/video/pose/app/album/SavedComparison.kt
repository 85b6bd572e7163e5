/*
 * Records one saved comparison with its revision and timestamps; its status fields default to not
 * deleted, not pending, no conflict and no refusal.
 */
package video.pose.app.album

data class SavedComparison(
    val id: String,
    val title: String,
    val revision: Long,
    val descriptor: ComparisonDescriptor,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val deleted: Boolean = false,
    val pending: Boolean = false,
    val conflict: SavedComparisonConflict? = null,
    val refusal: String? = null,
)
