/*
 * Captures a comparison's name, identity, start time, force flag and block, and forwards all of
 * them to RoomSavedComparisons.comparisonBlock when invoked.
 */
package video.pose.app.album

class RoomSavedComparisonsComparisonBlock(
    val comparisons: RoomSavedComparisons,
    val name: String,
    val identity: SavedComparisonIdentity,
    val sinceMs: Long,
    val force: Boolean,
    val block: (Any?) -> Any?,
) : () -> Any? {
    override fun invoke(): Any? = RoomSavedComparisons.comparisonBlock(this.comparisons, this.name, this.identity, this.sinceMs, this.force, this.block)
}
