package video.pose.core.sync

/** A pending item paired with its computed scheduling score. */
data class ScoredItem(
    val item: SyncItem,
    val score: Double,
)
