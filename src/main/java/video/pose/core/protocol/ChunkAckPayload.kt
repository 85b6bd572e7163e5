/*
 * Serializable record pairing an asset id with a list of chunk indexes; assetComplete defaults to
 * false.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChunkAckPayload(
    val assetId: String,
    val chunkIndexes: List<Int>,
    val assetComplete: Boolean = false,
)
