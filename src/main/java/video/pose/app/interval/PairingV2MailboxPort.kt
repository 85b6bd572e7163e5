/*
 * Suspendable mailbox contract: page through received messages, acknowledge each one, and send new
 * ones.
 */
package video.pose.app.interval

/**
 * Bounded async mailbox contract for Pairing-v2.
 */
interface PairingV2MailboxPort {
    /**
     * For the next page, pass the previous page's nextAfter while hasMore is true.
     */
    suspend fun inbox(after: Long = 0L, limit: Int = 32): PairingV2MailboxPage
    /**
     * Takes the id and wireHash of a retrieved message.
     */
    suspend fun ack(id: Long, wireHash: String): Boolean
    suspend fun put(
        recipient: String,
        exchangeId: String,
        requestId: String,
        kind: PairingV2MailKind,
        wire: String,
    ): PairingV2MailboxReceipt
}
