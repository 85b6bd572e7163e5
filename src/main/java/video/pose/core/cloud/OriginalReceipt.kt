package video.pose.core.cloud

/** Durable cloud receipt for one original that was uploaded and verified. */
data class OriginalReceipt(
    val receiptId: String,
    val owner: String,
    val assetId: String,
    val streamId: String,
    val trackId: Int,
    val identityDigest: String,
    /** Durable object key. */
    val objectKey: String,
    val sizeBytes: Long,
    val sha256Hex: String,
    val crc64: String?,
    val verifiedBy: OriginalVerification,
    val verifiedAtMs: Long,
    val location: String? = null,
    val etag: String? = null,
)
