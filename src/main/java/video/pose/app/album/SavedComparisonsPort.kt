package video.pose.app.album

import video.pose.app.account.AccountContinuityReceipt

interface SavedComparisonsPort {
    suspend fun push(ops: List<PushOp>, account: String): List<PushResult>?
    suspend fun pull(after: Long, account: String): FeedPage?
    /**
     * Compatibility default: returns null when the adapter exposes no continuity receipt.
     */
    suspend fun continuity(receiptId: String, account: String): AccountContinuityReceipt? = null
}
