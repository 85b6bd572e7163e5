/*
 * Serializable record of one asset's copy at one destination: its replica state, the bytes
 * received so far, an optional local path, a user-request flag and two timestamps.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetReplica(
    val assetId: String,
    val destinationId: String,
    val state: ReplicaState,
    val chunkBitmap: String = "",
    val bytesReceived: Long = 0,
    val localPath: String? = null,
    val userRequested: Boolean = false,
    val updatedAt: Long,
    val firstSeenAt: Long,
)
