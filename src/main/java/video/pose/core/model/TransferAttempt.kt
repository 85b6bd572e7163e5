/*
 * Serializable record of one asset-to-destination transfer; endedAt, bytesTransferred and outcome
 * default to null, zero and null when omitted.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TransferAttempt(
    val assetId: String,
    val destinationId: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val bytesTransferred: Long = 0L,
    val outcome: String? = null
)
