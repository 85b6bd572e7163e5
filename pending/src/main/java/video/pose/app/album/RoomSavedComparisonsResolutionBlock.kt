/*
 * Packages a resolution with its identity, label, start time and optional finish time into a
 * callable that passes them unchanged to RoomSavedComparisons.resolutionBlock.
 */
package video.pose.app.album

class RoomSavedComparisonsResolutionBlock(
    val comparisons: RoomSavedComparisons,
    val identity: SavedComparisonIdentity,
    val label: String,
    val atMs: Long,
    val resolution: SavedComparisonResolution,
    val finishedAtMs: Long?,
) : () -> Any? {
    override fun invoke(): Any? = RoomSavedComparisons.resolutionBlock(this.comparisons, this.identity, this.label, this.atMs, this.resolution, this.finishedAtMs)
}
