package video.pose.core.cloud

import kotlinx.serialization.Serializable

/** 云端交付回执。 */
@Serializable
data class CloudReceipt(
    val receiptId: String,
    val owner: String,
    val assetId: String,
    val generation: String,
    val uploadId: String,
    val account: String,
    val container: String,
    val blob: String,
    val size: Long,
    val sha256: String,
    val etag: String,
    val verifiedAt: Long,
)
