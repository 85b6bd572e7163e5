package video.pose.core.cloud

import kotlinx.serialization.Serializable

/** A remote blob: owner, assetId, generation, size and sha256. */
@Serializable
data class RemoteAsset(
    val owner: String,
    val assetId: String,
    val generation: String,
    val size: Long,
    val sha256: String,
    val uploadPath: String? = null,
    val receipt: CloudReceipt? = null,
)
