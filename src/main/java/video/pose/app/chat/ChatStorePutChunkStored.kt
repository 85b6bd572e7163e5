package video.pose.app.chat

import kotlin.jvm.internal.Ref

/**
 * Stores one voice chunk of [messageId] at [idx]. Every check (chunk bounds, voice eligibility,
 * the signed end record, the per-message byte cap and the admission budget) runs before the row
 * is inserted, so a refused chunk stores nothing.
 *
 * On success the budget is consumed, [completed] receives the refreshed completeness of the
 * message and [ChatStore.ChunkStored.NEW] is returned.
 */
internal suspend fun ChatStore.putChunkStored(
    idx: Int,
    bytes: ByteArray,
    sig: String,
    auCount: Int,
    messageId: String,
    token: String,
    liveUntilMs: Long?,
    completed: Ref.BooleanRef,
): ChatStore.ChunkStored {
    // Indexes run 0..119 and chunks hold 1..4096 bytes. The 196608-byte cap holds only 48 full
    // 4096-byte chunks.
    if (idx < 0 || idx >= 120 ||
        bytes.isEmpty() || bytes.size > 4096 ||
        sig.isBlank() || auCount <= 0) {
        return ChatStore.ChunkStored.REFUSED
    }
    val me = dao.sync(owner) ?: return ChatStore.ChunkStored.REFUSED
    val message = dao.message(owner, messageId) ?: return ChatStore.ChunkStored.REFUSED
    // Only messages selected for this sync state may buffer bytes.
    if (!selected(message, me)) return ChatStore.ChunkStored.REFUSED
    // Only voice messages carry chunks.
    if (message.kind != "voice") return ChatStore.ChunkStored.REFUSED
    val envelope = runCatching { ChatEnvelope.decodeEnvelope(message.envelope) }.getOrNull() ?: return ChatStore.ChunkStored.REFUSED
    val voice = envelope.voice ?: return ChatStore.ChunkStored.REFUSED
    // The lower of the envelope's per-chunk figure and 50 bounds the audio-unit count.
    if (auCount > voice.ausPerChunk || auCount > 50) return ChatStore.ChunkStored.REFUSED
    // The duplicate check runs before the end record, the byte cap and the budget, so an identical
    // resend returns DUPLICATE even when a new chunk would be refused, and it consumes no budget.
    val held = dao.chunk(messageId, idx)
    if (held != null) {
        // A duplicate must match the stored row in bytes, signature and audio-unit count;
        // anything else at the same index is a conflict.
        return if (!held.bytes.contentEquals(bytes) || held.sig != sig || held.auCount != auCount)
            ChatStore.ChunkStored.CONFLICT else ChatStore.ChunkStored.DUPLICATE
    }
    // When the signed end record is known, the chunk must lie within it and match its hash.
    val end = message.endJson?.let { runCatching { ChatEnvelope.decodeEnd(it) }.getOrNull() }
    if (end != null) {
        if (idx >= end.chunks) return ChatStore.ChunkStored.REFUSED
        // A hash list shorter than idx + 1 gives null here, which never equals a hex digest, so
        // the chunk is a conflict.
        if (end.chunkHashes.getOrNull(idx) != ChatEnvelope.sha256Hex(bytes)) return ChatStore.ChunkStored.CONFLICT
    }
    // The per-message stored-voice-byte cap.
    if (dao.voiceBytesFor(messageId) + bytes.size > 196608L) return ChatStore.ChunkStored.REFUSED
    if (end != null) {
        // Cumulative audio units may not exceed the signed total, and completing the set may not
        // leave it mismatched.
        if (dao.chunkAus(messageId) + auCount > end.aus) return ChatStore.ChunkStored.CONFLICT
        if (completesWithMismatch(messageId, end.chunks, end.aus, idx, auCount)) return ChatStore.ChunkStored.CONFLICT
    }
    // Admission is checked before the insert; the budget is consumed only after it lands.
    if (!admit(bytes.size.toLong(), token)) return ChatStore.ChunkStored.REFUSED
    val row = ChatVoiceChunkRow(
        messageId = messageId, idx = idx, bytes = bytes, uploaded = message.sender != owner,
        sig = sig, auCount = auCount,
        liveUntilMs = liveUntilMs,
        liveSession = if (liveUntilMs != null) ChatLiveSession.id else null,
        liveOrder = if (liveUntilMs != null) ChatLiveSession.nextOrder() else null,
    )
    // A failed insert is reported as a conflict and leaves the budget and completeness untouched.
    if (dao.insertChunk(row) == -1L) return ChatStore.ChunkStored.CONFLICT
    consume(bytes.size.toLong(), token)
    // Completeness is refreshed after the insert so it counts this chunk.
    completed.element = refreshComplete(messageId)
    return ChatStore.ChunkStored.NEW
}
