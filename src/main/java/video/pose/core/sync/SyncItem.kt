/*
 * Holds one pending camera transfer with the byte counts, run number and timestamps the scheduler
 * scores.
 */
package video.pose.core.sync

import video.pose.core.model.AssetType
import video.pose.core.model.ReplicaState

/** A pending transfer to be scored. */
data class SyncItem(
    val assetId: String,
    val cameraId: String,
    val assetType: AssetType,
    val runNumber: Int,
    val byteSize: Long,
    val bytesReceived: Long,
    val replicaState: ReplicaState,
    val userRequested: Boolean,
    val firstSeenAt: Long,
) {
    /**
     * Recomputed on each access: PROXY gives REVIEW, ORIGINAL gives BULK.
     */
    val tier: Tier get() = assetType.tier()
}
