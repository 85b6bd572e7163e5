/*
 * Holds one camera's captured media file for a capture run: its type, size, optional path and
 * hash, chunk layout and state.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates the serializer, and a missing chunkHashes decodes to
 * an empty list.
 */
@Serializable
data class MediaAsset(
    val assetId: String,
    val captureId: String,
    val cameraId: String,
    val runNumber: Int,
    val assetType: AssetType,
    val mimeType: String,
    val filePath: String?,
    val byteSize: Long,
    val sha256: String?,
    val chunkSize: Int,
    val chunkCount: Int,
    val chunkHashes: List<String> = emptyList(),
    val createdAt: Long,
    val state: AssetState,
)
