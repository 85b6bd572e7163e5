/*
 * Decorates a chat remote so that group membership seen in server answers is written into a phone
 * directory as a side effect. Every call that yields a group state (group lookups, selection,
 * invites, member additions, renames and successful joins) goes to the inner remote first. The
 * resulting state then passes through learn before the unchanged answer reaches the caller. The
 * directory is the only shared state, and it is updated only after the inner call returns. Every
 * other call forwards straight to the inner remote.
 */
package video.pose.app.chat

import video.pose.app.chat.state.AccountChannelScope

/**
 * Wraps a [ChatRemote] and records the members of every returned group state in the
 * [PhoneDirectory] before the answer is handed back. All other calls are plain delegations.
 */
class PhoneLearningRemote(
    internal val inner: ChatRemote,
    private val directory: PhoneDirectory,
) : ChatRemote {
    /**
     * A getter, not a stored copy, so every read reflects the inner remote's current capabilities.
     */
    override val caps: Set<String> get() = inner.caps
    override fun hasCredential(): Boolean = inner.hasCredential()

    /**
     * Only a Value answer carries a state to record, so any other ChatAnswer variant passes
     * through without touching the directory. The same answer object is returned, so callers
     * cannot tell the wrapper was there.
     */
    private fun learn(answer: ChatAnswer<ChatGroupState>): ChatAnswer<ChatGroupState> {
        if (answer is ChatAnswer.Value) learn(answer.value)
        return answer
    }

    /** Records the members of the group, including this phone, in the directory. */
    private fun learn(state: ChatGroupState) {
        // Adding me to the members means this phone is recorded along with the others. The same
        // combined collection goes into the plain learn call and into learnPeople, which is also
        // keyed by the group.
        directory.learn(state.members + state.me)
        directory.learnPeople(state.group, state.members + state.me)
    }

    /**
     * Each group-returning call awaits the inner result and then records it. If the inner call
     * throws, learn never runs, nothing is recorded and the exception reaches the caller.
     */
    override suspend fun group(): ChatAnswer<ChatGroupState> = learn(inner.group())
    override suspend fun select(group: String): ChatAnswer<ChatGroupState> = learn(inner.select(group))
    override suspend fun invite(rotate: Boolean): ChatAnswer<ChatGroupState> = learn(inner.invite(rotate))
    override suspend fun addMember(device: String): ChatAnswer<ChatGroupState> = learn(inner.addMember(device))
    override suspend fun rename(group: String, name: String): ChatAnswer<ChatGroupState> = learn(inner.rename(group, name))
    override suspend fun groupOf(group: String): ChatAnswer<ChatGroupState> = learn(inner.groupOf(group))

    /**
     * A join answer holds a state only in its Joined case, so other join outcomes leave the
     * directory untouched. The also block returns the inner answer itself.
     */
    override suspend fun join(input: JoinInput): ChatJoinAnswer =
        inner.join(input).also { if (it is ChatJoinAnswer.Joined) learn(it.state) }
    override suspend fun joinPublic(group: String): ChatJoinAnswer =
        inner.joinPublic(group).also { if (it is ChatJoinAnswer.Joined) learn(it.state) }

    /**
     * From here on, every override forwards its arguments unchanged and returns the inner result
     * as is, without consulting or updating the directory.
     */
    override suspend fun access(value: CameraAccessWire) = inner.access(value)
    override suspend fun accountFeed(scope: AccountChannelScope, after: Long, waitMs: Long, through: Long?) =
        inner.accountFeed(scope, after, waitMs, through)
    override suspend fun accountHistory(scope: AccountChannelScope, before: Long, limit: Int) =
        inner.accountHistory(scope, before, limit)
    override suspend fun archiveChannel(channel: String, archived: Boolean) = inner.archiveChannel(channel, archived)
    override suspend fun bin(channel: String, after: String?) = inner.bin(channel, after)
    override suspend fun callAvailability(requestId: String, blockedReason: String?) =
        inner.callAvailability(requestId, blockedReason)
    override suspend fun channelLink(channel: String) = inner.channelLink(channel)
    override suspend fun createChannel(name: String, requestId: String, expectedAccount: String?) =
        inner.createChannel(name, requestId, expectedAccount)
    /**
     * Each createChannel overload forwards to the overload of the inner remote with the same
     * parameters, not to the other overload here. The inner remote therefore keeps its own
     * handling of the form that has no expectedAccount.
     */
    override suspend fun createChannel(name: String, requestId: String) = inner.createChannel(name, requestId)
    override suspend fun deleteChannel(channel: String) = inner.deleteChannel(channel)
    override suspend fun entriesBatch(op: EntryOp, channel: String, refs: List<EntryRef>, all: Boolean) =
        inner.entriesBatch(op, channel, refs, all)
    override suspend fun entryEvents(channel: String, ids: List<String>) = inner.entryEvents(channel, ids)
    override suspend fun feed(after: Long, waitMs: Long) = inner.feed(after, waitMs)
    override suspend fun getBlob(blobId: String) = inner.getBlob(blobId)
    override suspend fun getChunk(id: String, idx: Int) = inner.getChunk(id, idx)
    override suspend fun groupInvite(group: String, rotate: Boolean) = inner.groupInvite(group, rotate)
    override suspend fun hideChannel(channel: String, hidden: Boolean) = inner.hideChannel(channel, hidden)
    override suspend fun leave(group: String) = inner.leave(group)
    override suspend fun postRead(group: String, through: Long) = inner.postRead(group, through)
    override suspend fun publicChannels(query: String?, after: String?) = inner.publicChannels(query, after)
    override suspend fun publishCamera(camera: Boolean, revision: Long) = inner.publishCamera(camera, revision)
    override suspend fun publishLocale(tz: String?) = inner.publishLocale(tz)
    override suspend fun publishPhone(name: String?, model: String?) = inner.publishPhone(name, model)
    override suspend fun pushMessages(liveMs: Long, messages: List<ChatPushMessage>) =
        inner.pushMessages(liveMs, messages)
    override suspend fun pushMessagesBound(context: ChatDispatchContext, liveMs: Long, messages: List<ChatPushMessage>) =
        inner.pushMessagesBound(context, liveMs, messages)
    override suspend fun pushWithdraws(messages: List<ChatPushMessage>) = inner.pushWithdraws(messages)
    override suspend fun putBlob(blobId: String, mime: String, sha256: String?, bytes: ByteArray) =
        inner.putBlob(blobId, mime, sha256, bytes)
    override suspend fun putChunk(id: String, idx: Int, bytes: ByteArray, auCount: Int, sig: String, liveMs: Long) =
        inner.putChunk(id, idx, bytes, auCount, sig, liveMs)
    override suspend fun putChunkLive(id: String, idx: Int, bytes: ByteArray, auCount: Int, sig: String, liveMs: Long) =
        inner.putChunkLive(id, idx, bytes, auCount, sig, liveMs)
    override suspend fun putEnd(id: String, endJson: String, endSig: String) = inner.putEnd(id, endJson, endSig)
    override suspend fun reads(group: String) = inner.reads(group)
    override suspend fun removeMember(group: String, device: String) = inner.removeMember(group, device)
    override suspend fun renameDevice(group: String, device: String, name: String?) =
        inner.renameDevice(group, device, name)
    override suspend fun setShareRead(on: Boolean) = inner.setShareRead(on)
    override suspend fun setVisibility(channel: String, visible: Boolean, expectedRevision: Long, expectedAccount: String?) =
        inner.setVisibility(channel, visible, expectedRevision, expectedAccount)
    override suspend fun shareRead() = inner.shareRead()
    override suspend fun signalTyping(group: String) = inner.signalTyping(group)
    override suspend fun tts(text: String) = inner.tts(text)
    override suspend fun visibility(channel: String) = inner.visibility(channel)
    /**
     * The last delegation. Any member added to ChatRemote later must also be overridden here, or
     * this class will not compile as a ChatRemote.
     */
    override suspend fun voiceState(id: String, from: Int) = inner.voiceState(id, from)
}
