/*
 * Serializable header locating one asset chunk by index, byte offset and length, plus its hash
 * string.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChunkDataHeader(
    val assetId: String,
    val chunkIndex: Int,
    val byteOffset: Long,
    val length: Int,
    val chunkHash: String,
)
