package video.pose.app.chat

/**
 * Stores the voice envelope of a started talk as a local row. Returns false
 * when nothing is selected, the selected group differs from the talk's group,
 * or the store neither accepted nor already held the row.
 */
suspend fun ChatGraph.storeTalkSinkStart(
    talk: TalkStarted,
    voice: ChatEnvelope.Voice,
    capturedUntil: Long,
): Boolean {
    val selection = store.selection() ?: return false
    // A talk for a group other than the selected one is not stored, and no sequence number is
    // reserved.
    if (selection.groupId != talk.groupId) return false
    val (epoch, seq) = store.reserveOwnSeq(talk.groupId)
    // Members are read only when there are mentions; a failed read drops every mention.
    val members = if (voiceMentions.isEmpty()) emptyList()
    else kotlin.runCatching { store.dao.members(deviceId) }.getOrDefault(emptyList())
        .filter { !it.removed }.map { it.device }.toSet()
    val envelope = ChatEnvelope.Envelope(
        v = 1,
        id = talk.id,
        group = talk.groupId,
        from = deviceId,
        epoch = epoch,
        seq = seq,
        sentAtMs = clock(),
        kind = "voice",
        voice = voice,
        mentions = voiceMentions.filter { it in members }.takeIf { it.isNotEmpty() },
        quote = voiceQuote,
    )
    val signature = ChatEnvelope.signEnvelope(keyPair, envelope)
    // A null canonical form returns false after the sequence number was already reserved.
    val envelopeJson = ChatEnvelope.canonicalUnsigned(ChatEnvelope.encode(envelope)) ?: return false
    val stored = store.insert(
        ChatStore.Insert(
            id = talk.id,
            groupId = talk.groupId,
            sender = deviceId,
            epoch = epoch,
            authorSeq = seq,
            kind = "voice",
            sentAtMs = envelope.sentAtMs,
            envelope = envelopeJson,
            sig = signature,
            local = true,
            // Live from its capture: the sync pushes it live only while this deadline holds.
            live = true,
            liveUntilMs = capturedUntil + TalkPolicy.LIVE_WINDOW_MS,
            generation = selection.generation,
        ),
    )
    // A duplicate counts as success, so storing the same talk again still pokes sync.
    if (stored != ChatStore.Stored.NEW && stored != ChatStore.Stored.DUPLICATE) return false
    sync.pokeLive()
    nearby?.liveMessage(talk.id)
    return true
}
