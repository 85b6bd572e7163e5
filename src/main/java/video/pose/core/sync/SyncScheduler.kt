package video.pose.core.sync

import video.pose.core.model.AssetType

fun AssetType.tier(): Tier = when (this) {
    AssetType.THUMBNAIL, AssetType.METADATA, AssetType.PROXY -> Tier.REVIEW
    AssetType.ORIGINAL, AssetType.COMPACT, AssetType.POSE_DATA -> Tier.BULK
}

/**
 * Review types all outrank bulk types; within bulk, pose data ranks above compact, then original.
 */
fun AssetType.basePriority(): Double = when (this) {
    AssetType.THUMBNAIL -> 100.0
    AssetType.METADATA -> 95.0
    AssetType.PROXY -> 90.0
    AssetType.ORIGINAL -> 20.0
    AssetType.COMPACT -> 25.0
    AssetType.POSE_DATA -> 30.0
}
