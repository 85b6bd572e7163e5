package video.pose.app.chat

import video.pose.app.chat.state.AccountChannelScope

/**
 * The transport a mesh uses. Optional operations default to a neutral
 * unavailable/offline answer, so an implementation only overrides what it
 * supports and callers never crash on a missing capability.
 */
interface ChatRemote {
    // ── pairs ──

    /** The active group's state. */
    suspend fun group(): ChatAnswer<ChatGroupState>

    /** Make [group] the active group and return its state. */
    suspend fun select(group: String): ChatAnswer<ChatGroupState>

    /** Mint an invite for the active group. */
    suspend fun invite(rotate: Boolean = false): ChatAnswer<ChatGroupState> = ChatAnswer.Unavailable

    /** Typed invite answer for [group]. */
    suspend fun groupInvite(group: String, rotate: Boolean = false): GroupInviteAnswer =
        GroupInviteAnswer.Unavailable

    /** Join a group from a scanned or pasted link. */
    suspend fun join(input: JoinInput): ChatJoinAnswer = ChatJoinAnswer.Unavailable

    /** The group's shareable link. */
    suspend fun channelLink(group: String): ChannelLinkAnswer = ChannelLinkAnswer.Unavailable

    /** Add [device] to the active group and return the resulting group state. */
    suspend fun addMember(device: String): ChatAnswer<ChatGroupState> = ChatAnswer.Unavailable

    /** Remove [device] from [group]. */
    suspend fun removeMember(group: String, device: String): ChatAnswer<Boolean> = ChatAnswer.Unavailable

    /** Set a nickname for a peer device in [group]. */
    suspend fun renameDevice(group: String, device: String, name: String?): Boolean = false

    /** Leave [group]. */
    suspend fun leave(group: String): LeaveAnswer = LeaveAnswer.Unavailable(-1, null)

    /** Set the channel name shown to members of [group]. */
    suspend fun rename(group: String, name: String): ChatAnswer<ChatGroupState> = ChatAnswer.Unavailable

    /** Create a channel. [requestId] identifies the operation across retries. */
    suspend fun createChannel(name: String, requestId: String): CreateAnswer = CreateAnswer.Unavailable

    /** Create a channel, guarded by the account the user confirmed. */
    suspend fun createChannel(name: String, requestId: String, expectedAccount: String?): CreateAnswer =
        CreateAnswer.Unavailable

    /** Delete a channel, naming it as [group]. */
    suspend fun deleteChannel(group: String): DeleteAnswer = DeleteAnswer.Unavailable(-1)

    /** Archive (`archived=true`) or restore a channel. */
    suspend fun archiveChannel(group: String, archived: Boolean): ArchiveAnswer = ArchiveAnswer.Offline

    /** Hide (`hidden=true`) or reveal a channel. */
    suspend fun hideChannel(group: String, hidden: Boolean): HideAnswer = HideAnswer.Offline

    /** Read the publication row for one channel. */
    suspend fun visibility(group: String): VisibilityAnswer = VisibilityAnswer.Unavailable

    /** Change a channel's publication, fenced by the expected revision and account. */
    suspend fun setVisibility(group: String, listed: Boolean, expectedRevision: Long, expectedAccount: String?): VisibilityAnswer = VisibilityAnswer.Unavailable

    /** Public channel listing, paged by [after]. */
    suspend fun publicChannels(query: String?, after: String?): PublicChannelsAnswer = PublicChannelsAnswer.Unavailable

    /** Join a listed public channel. */
    suspend fun joinPublic(group: String): ChatJoinAnswer = ChatJoinAnswer.Unavailable

    /** The state of [group]. */
    suspend fun groupOf(group: String): ChatAnswer<ChatGroupState> = ChatAnswer.Unavailable

    /** Publish the camera state at [revision]. */
    suspend fun publishCamera(camera: Boolean, revision: Long): CameraPublishAnswer = CameraPublishAnswer.Unavailable

    /** Publish the phone's display name and model. */
    suspend fun publishPhone(name: String?, model: String?): Boolean = false

    /** Publish the local time zone. */
    suspend fun publishLocale(tz: String?): Boolean = false

    /** Report call availability, with an optional reason it is blocked. */
    suspend fun callAvailability(requestId: String, blockedReason: String?): Boolean = false

    /** Camera access control. */
    suspend fun access(value: CameraAccessWire): CameraAccessAnswer = CameraAccessAnswer.Unavailable

    // ── feed ──

    /** Page the feed forward from [after], waiting up to [waitMs]. */
    suspend fun feed(after: Long, waitMs: Long): ChatAnswer<ChatFeedPage>

    /** Send a typing notice to [group]. */
    suspend fun signalTyping(group: String): Boolean = false

    /** Send messages. */
    suspend fun pushMessages(liveMs: Long, messages: List<ChatPushMessage>): ChatAnswer<List<ChatPushResult>>

    /** Send messages bound to a dispatch context. */
    suspend fun pushMessagesBound(context: ChatDispatchContext, liveMs: Long, messages: List<ChatPushMessage>): ChatAnswer<List<ChatPushResult>> = ChatAnswer.Unavailable

    /** Send withdraw signals; by default an ordinary send with no live window. */
    suspend fun pushWithdraws(messages: List<ChatPushMessage>): ChatAnswer<List<ChatPushResult>> = pushMessages(0L, messages)

    /** Upload a chunk of a live turn; by default the same as [putChunk]. */
    suspend fun putChunkLive(
        id: String,
        idx: Int,
        bytes: ByteArray,
        auCount: Int,
        sig: String,
        liveMs: Long,
    ): ChatPut = putChunk(id, idx, bytes, auCount, sig, liveMs)

    /** Upload one binary envelope chunk of a streamed assistant turn. */
    suspend fun putChunk(
        id: String,
        idx: Int,
        bytes: ByteArray,
        auCount: Int,
        sig: String,
        liveMs: Long,
    ): ChatPut

    /** Upload the end envelope, completing the turn. */
    suspend fun putEnd(id: String, endJson: String, endSig: String): ChatPut

    /** Page an account channel's transcript forward from [after]. */
    suspend fun accountFeed(scope: AccountChannelScope, after: Long, waitMs: Long, through: Long?): ChatAnswer<ChatFeedPage> = ChatAnswer.Unavailable
    /** Fetch a transcript page older than [before]. */
    suspend fun accountHistory(scope: AccountChannelScope, before: Long, limit: Int): ChatAnswer<ChatHistoryPage> = ChatAnswer.Unavailable
    /** Batch entry operation. */
    suspend fun entriesBatch(op: EntryOp, group: String, refs: List<EntryRef>, all: Boolean = false): EntriesAnswer<List<EntryRef>> = EntriesAnswer.Offline
    /** Cursor bin read. */
    suspend fun bin(group: String, after: String? = null): EntriesAnswer<BinPage> = EntriesAnswer.Offline
    /** Lifecycle-event read for the given entries. */
    suspend fun entryEvents(group: String, ids: List<String>): EntriesAnswer<EntryEventsPage> = EntriesAnswer.Offline

    /** Mark [group] read through [through]. */
    suspend fun postRead(group: String, through: Long): Boolean = false

    /** Read-receipt cursors of [group]. */
    suspend fun reads(group: String): ChatAnswer<List<ChatReadEntry>> = ChatAnswer.Unavailable

    // ── voice ──

    /** Synthesize speech for [text]. */
    suspend fun tts(text: String): ChatAnswer<TtsClip>

    /** Inventory of a reply's chunks starting at [from]. */
    suspend fun voiceState(id: String, from: Int = 0): ChatAnswer<ChatVoiceInventory>

    /**
     * Fetch chunk [idx] of reply [id]. Unlike most members this has no neutral default, so every
     * implementation must supply it. That makes voice playback a required capability of any
     * transport, alongside the feed, messages, TTS, chunk upload and blobs.
     */
    suspend fun getChunk(id: String, idx: Int): ChatPayload

    // ── blob ──

    /** Stage [bytes] under [blobId]. */
    suspend fun putBlob(blobId: String, mime: String, sha256: String?, bytes: ByteArray): ChatPut

    /** Bytes of a staged blob. */
    suspend fun getBlob(blobId: String): ChatBlobPayload

    // ── preferences ──

    /** The read-receipt share mode in the active group. */
    suspend fun shareRead(): ChatAnswer<Boolean> = ChatAnswer.Unavailable

    /** Set the active group's read-receipt share mode. */
    suspend fun setShareRead(on: Boolean): ChatAnswer<Boolean> = ChatAnswer.Unavailable

    /** Whether this remote has usable transport authority. */
    fun hasCredential(): Boolean = true

    /** Capabilities the remote advertises; none by default. */
    val caps: Set<String>
        get() = emptySet()

}
