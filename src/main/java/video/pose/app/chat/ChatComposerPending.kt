package video.pose.app.chat

/**
 * Adapter reading the store's pending rows for the recovery pass.
 */
class ChatComposerPending(private val store: ChatStore) : suspend () -> List<ChatPendingSendRow> {
    /**
     * Each call reads the store again, because nothing is cached here.
     */
    override suspend fun invoke(): List<ChatPendingSendRow> = store.pendingSends()
}
