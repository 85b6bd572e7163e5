/*
 * ChatStoreNearby adapts a ChatStore to the ChatNearbyStore interface by forwarding calls to the
 * wrapped store. Only selection and members do more than delegate: selection turns the store's
 * group-selection pair into a ChatNearbyGroup, and members reads the owner's roster through the
 * store's dao and drops removed entries. Apart from the wrapped store it keeps no state, so any
 * ordering between calls is left to the store.
 */
package video.pose.app.chat

/**
 * The [ChatNearbyStore] view, answered by the real store.
 */
internal class ChatStoreNearby(private val store: ChatStore) : ChatNearbyStore {
    /**
     * Returns null when the store has no group selection; otherwise the pair builds
     * ChatNearbyGroup.
     */
    override suspend fun selection(): ChatNearbyGroup? =
        store.groupSelection()?.let { ChatNearbyGroup(it.first, it.second) }

    /** The selected channel's member devices, as the store last read the roster. */
    override suspend fun members(): List<String> =
        store.dao.members(store.owner).filter { !it.removed }.map { it.device }
    override suspend fun messages(): List<ChatMessageRow> = store.messages()
    override suspend fun messagesPage(after: Long, limit: Int): List<ChatMessageRow> =
        store.messagesPage(after, limit)
    override fun forwardable(row: ChatMessageRow): Boolean = store.forwardable(row)
    override suspend fun lanScanStart(): Long = store.lanScanStart()
    /**
     * The string that reserveFor returns is the token a caller later hands to release.
     */
    override suspend fun reserve(bytes: Long, purpose: String): String =
        store.reserveFor(bytes, purpose)
    /**
     * The block body discards whatever releaseToken returns, so this override returns Unit.
     */
    override suspend fun release(token: String) {
        store.releaseToken(token)
    }
    override suspend fun message(id: String): ChatMessageRow? = store.message(id)
    override suspend fun insert(insert: ChatStore.Insert) = store.insert(insert)
    /**
     * liveUntilMs is passed by name, so it binds to the store's parameter of that name whatever
     * its position; a null value is forwarded as is.
     */
    override suspend fun putChunk(
        messageId: String, idx: Int, bytes: ByteArray, sig: String, auCount: Int, liveUntilMs: Long?
    ): ChatStore.ChunkStored =
        store.putChunk(messageId, idx, bytes, sig, auCount, liveUntilMs = liveUntilMs)
    override suspend fun putEnd(
        messageId: String, endJson: String, endSig: String
    ): ChatStore.EndStored = store.putEnd(messageId, endJson, endSig)
    override suspend fun chunk(messageId: String, idx: Int): ChatVoiceChunkRow? =
        store.chunk(messageId, idx)
    override suspend fun voiceState(messageId: String): ChatStore.VoiceState =
        store.voiceState(messageId)
    override suspend fun incompleteVoices(after: Long, limit: Int): List<ChatMessageRow> =
        store.incompleteVoices(after, limit)
    override suspend fun blobMessages(after: Long, limit: Int): List<ChatMessageRow> =
        store.blobMessages(after, limit)
    override suspend fun liveMessages(now: Long, limit: Int): List<ChatMessageRow> =
        store.liveMessages(now, limit)
    override suspend fun liveChunks(now: Long, limit: Int): List<ChatVoiceChunkRow> =
        store.liveChunks(now, limit)
    override suspend fun hasAck(peer: String, id: String): Boolean = store.hasAck(peer, id)
    override suspend fun recordAck(peer: String, id: String): Boolean = store.recordAck(peer, id)
    /**
     * The store's result is returned unchanged, so this override has whatever return type
     * tightenLiveUntil has.
     */
    override suspend fun tightenLiveUntil(id: String, at: Long) = store.tightenLiveUntil(id, at)
    override suspend fun messageForBlob(blobId: String): ChatMessageRow? =
        store.messageForBlob(blobId)
}
