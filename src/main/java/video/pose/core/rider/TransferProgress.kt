/*
 * Progress of one asset transfer: bytes received against total size, rate defaulting to zero.
 */
package video.pose.core.rider

import video.pose.core.model.AssetType

data class TransferProgress(
    val assetId: String,
    val assetType: AssetType,
    val runNumber: Int,
    val bytesReceived: Long,
    val byteSize: Long,
    val bytesPerSecond: Long = 0L,
)
