package video.pose.core.protocol

import kotlinx.serialization.Serializable

/** asset 한 건의 요약 정보. */
@Serializable
data class AssetSummary(
    val assetId: String,
    val assetType: String,
    val mimeType: String,
    val byteSize: Long,
    val sha256: String?,
    val chunkSize: Int,
    val chunkCount: Int,
    val state: String,
    val filePath: String? = null,
)
