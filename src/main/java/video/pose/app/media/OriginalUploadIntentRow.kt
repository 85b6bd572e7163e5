/*
 * Holds one asset's upload intent as plain values. A new row starts in state WAITING_SOURCE with
 * revision and attempt at zero. Every error, location and receipt field starts as null.
 */
package video.pose.app.media

data class OriginalUploadIntentRow(
    val assetId: String,
    val state: String = "WAITING_SOURCE",
    val revision: Long = 0L,
    val attempt: Long = 0L,
    val expectedCrc64: String? = null,
    val lastError: String? = null,
    val receiptId: String? = null,
    val receiptOwner: String? = null,
    val receiptIdentityDigest: String? = null,
    val receiptObjectKey: String? = null,
    val receiptCrc64: String? = null,
    val receiptVerifiedBy: String? = null,
    val receiptVerifiedAtMs: Long? = null,
    val location: String? = null,
    val receiptLocation: String? = null,
    val receiptEtag: String? = null,
)
