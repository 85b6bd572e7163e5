package video.pose.app.interval

import kotlinx.serialization.Serializable

/** Retrieved mailbox message plus the metadata needed to acknowledge it. */
@Serializable
data class PairingV2MailboxMessage(
    val id: Long,
    val sender: String,
    val recipient: String,
    val exchangeId: String,
    val requestId: String,
    val kind: String,
    val wire: String,
    val wireHash: String,
    val acceptedAt: Long,
)
