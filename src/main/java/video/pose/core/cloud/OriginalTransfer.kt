package video.pose.core.cloud

/** The asset-level state of an original's transfer. */
data class OriginalTransfer(
    val assetId: String,
    val state: OriginalTransferState,
    val revision: Long,
    val attempt: Long,
    val expectedCrc64: String?,
    val receipt: OriginalReceipt?,
    val lastError: String?,
    val location: String? = null,
)
