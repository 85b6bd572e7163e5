package video.pose.app.chat

import video.pose.app.chat.state.AccountChannelScope

// Pulls the account feed when an account scope exists (without waiting while
// history is pending), otherwise the plain feed from the row's cursor.
internal class ChatSyncPullAnswer(
    private val accountScope: AccountChannelScope?,
    private val sync: ChatSync,
    private val requestedAfter: Long,
    private val historyPending: Boolean,
    private val wait: Long,
    private val requestedCut: Long?,
    private val row: ChatSyncRow,
) : suspend () -> ChatAnswer<ChatFeedPage> {
    /**
     * While history is pending the wait is 0, so the account pull returns at once instead of
     * long-polling. Without an account scope, requestedAfter and requestedCut are unused and the
     * row cursor is the start point.
     */
    override suspend fun invoke(): ChatAnswer<ChatFeedPage> = accountScope?.let {
        sync.remote.accountFeed(
            it,
            requestedAfter,
            if (historyPending) 0L else wait,
            requestedCut,
        )
    } ?: sync.remote.feed(row.cursor, wait)
}
