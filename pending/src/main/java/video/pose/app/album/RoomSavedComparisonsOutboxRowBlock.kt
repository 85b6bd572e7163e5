/*
 * Holds an outbox row, its identity and three timestamps as a no-argument function, and forwards
 * them to RoomSavedComparisons.outboxRowBlock on each invoke.
 */
package video.pose.app.album

class RoomSavedComparisonsOutboxRowBlock(
    val comparisons: RoomSavedComparisons,
    val row: SavedComparisonOutboxRow,
    val identity: SavedComparisonIdentity,
    val startMs: Long,
    val endMs: Long,
    val stampMs: Long,
) : () -> Any? {
    override fun invoke(): Any? = RoomSavedComparisons.outboxRowBlock(this.comparisons, this.row, this.identity, this.startMs, this.endMs, this.stampMs)
}
