/*
 * Serializable message carrying a rider's elapsed-time reading; its init block rejects nonces
 * outside 1–64 characters, invalid ids, negative elapsed times and empty signatures.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class TimeEcho(
    val nonce: String,
    val cameraId: String,
    val riderId: String,
    val riderBootId: String,
    val riderElapsedMs: Long,
    val signatureBase64: String?,
) : RtmV2Message {
    init {
        require(nonce.length in 1..64)
        require(V2Ids.isValidText(cameraId) && V2Ids.isValidText(riderId) &&
            V2Ids.isValidText(riderBootId))
        require(riderElapsedMs >= 0)
        // A missing signature must be null, never an empty string.
        require(signatureBase64 == null || signatureBase64.isNotEmpty())
    }
}
