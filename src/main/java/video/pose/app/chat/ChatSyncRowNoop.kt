package video.pose.app.chat

// Blob handler that does nothing and yields null.
internal class ChatSyncRowNoop : suspend (ChatBlobRow) -> Any? {
    /**
     * Ignores the row entirely, so any caller gets null back.
     */
    override suspend fun invoke(row: ChatBlobRow): Any? = null
}
