/*
 * Serializable asset description with its byte size, a SHA-256 hash, and the chunk size, chunk
 * count and one hash string per listed chunk.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AssetMetadataPayload(
    val assetId: String,
    val byteSize: Long,
    val sha256: String,
    val chunkSize: Int,
    val chunkCount: Int,
    val chunkHashes: List<String>,
)
