/*
 * Holds one asset upload record: identity, path, size, SHA-256 checksum and source modification
 * time, plus optional progress fields.
 */
package video.pose.core.cloud

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding; they then read as state PENDING,
 * evictionEligible false and null.
 */
@Serializable
data class UploadIntent(
    val assetId: String,
    val owner: String,
    val captureId: String,
    val generation: String,
    val path: String,
    val size: Long,
    val sha256: String,
    val sourceModified: Long,
    val uploadUrl: String? = null,
    val remoteIdentity: String? = null,
    val state: String = "PENDING",
    val backendReceipt: CloudReceipt? = null,
    val roomReceiptAt: Long? = null,
    val evictionEligible: Boolean = false,
    val failure: String? = null,
)
