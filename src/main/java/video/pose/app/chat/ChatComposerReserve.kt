package video.pose.app.chat

/**
 * Adapter handing the recovery pass the store's own seq allocator.
 */
class ChatComposerReserve(private val store: ChatStore) : suspend (String) -> Pair<String, Long> {
    /**
     * The store's pair is returned unchanged, and allocation rules stay with the store.
     */
    override suspend fun invoke(ts: String): Pair<String, Long> = store.reserveOwnSeq(ts)
}
