/*
 * Narrows the chat store to what the nearby mesh reads and writes: the selected channel and its
 * paged messages, voice chunks and ends, byte reservations, per-peer acks and live voice.
 */
package video.pose.app.chat

/** The chat store as the nearby mesh reads and writes it (see [ChatStoreNearby]). */
interface ChatNearbyStore {
    suspend fun selection(): ChatNearbyGroup?
    suspend fun members(): List<String>
    suspend fun messages(): List<ChatMessageRow>
    suspend fun messagesPage(after: Long, limit: Int): List<ChatMessageRow>
    fun forwardable(row: ChatMessageRow): Boolean
    /**
     * ChatStore's version returns the arrival seq just below the selected channel's oldest message
     * of the last day, or Long.MAX_VALUE when there is none.
     */
    suspend fun lanScanStart(): Long
    /**
     * The returned token is what release takes back; ChatStore's putChunk releases its token in a
     * finally block, so a failed store frees the bytes.
     */
    suspend fun reserve(bytes: Long, purpose: String): String
    suspend fun release(token: String)
    suspend fun message(id: String): ChatMessageRow?
    suspend fun insert(insert: ChatStore.Insert): ChatStore.Stored
    suspend fun putChunk(messageId: String, idx: Int, bytes: ByteArray, sig: String, auCount: Int, liveUntilMs: Long?): ChatStore.ChunkStored
    suspend fun putEnd(messageId: String, endJson: String, endSig: String): ChatStore.EndStored
    suspend fun chunk(messageId: String, idx: Int): ChatVoiceChunkRow?
    suspend fun voiceState(messageId: String): ChatStore.VoiceState
    suspend fun incompleteVoices(after: Long, limit: Int): List<ChatMessageRow>
    suspend fun blobMessages(after: Long, limit: Int): List<ChatMessageRow>
    suspend fun liveMessages(now: Long, limit: Int): List<ChatMessageRow>
    suspend fun liveChunks(now: Long, limit: Int): List<ChatVoiceChunkRow>
    suspend fun hasAck(peer: String, id: String): Boolean
    suspend fun recordAck(peer: String, id: String): Boolean
    suspend fun tightenLiveUntil(id: String, at: Long): Int
    suspend fun messageForBlob(blobId: String): ChatMessageRow?
}
