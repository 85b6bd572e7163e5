/*
 * Serializable payload naming an asset, the chunk indexes wanted, and maxInFlight, which defaults
 * to 4.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChunkRequestPayload(
    val assetId: String,
    val chunkIndexes: List<Int>,
    val maxInFlight: Int = 4,
)
