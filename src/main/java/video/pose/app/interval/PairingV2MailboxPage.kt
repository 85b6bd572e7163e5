package video.pose.app.interval

import kotlinx.serialization.Serializable

/** One bounded inbox page. When [hasMore] is true, the next page starts after [nextAfter]. */
@Serializable
data class PairingV2MailboxPage(
    val messages: List<PairingV2MailboxMessage>,
    val nextAfter: Long,
    val hasMore: Boolean,
)
