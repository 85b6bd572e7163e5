/*
 * Serializable value holding an id, wire hash, acceptance time and duplicate flag.
 */
package video.pose.app.interval

import kotlinx.serialization.Serializable

@Serializable
data class PairingV2MailboxReceipt(
    val id: Long,
    val wireHash: String,
    val acceptedAt: Long,
    val duplicate: Boolean,
)
