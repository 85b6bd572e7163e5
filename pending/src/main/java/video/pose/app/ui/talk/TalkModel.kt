package video.pose.app.ui.talk

import video.pose.app.chat.MemberLocal
import video.pose.app.chat.TalkReadPosition
import video.pose.app.chat.TalkRoutePreference
import video.pose.app.chat.state.HistoryReconciliation

/**
 * One render-ready snapshot of the channel.
 */
data class TalkModel(
    /** This device's own id. */
    val selfId: String = "",
    /** The bubble rows. */
    val rows: List<TalkRow> = emptyList(),
    /** Highest arrival sequence among [rows]. */
    val maxArrivalSeq: Long = 0L,
    /** Blob ids that are ready. */
    val readyBlobs: Set<String> = emptySet(),
    /** Run ids confirmed openable. */
    val runOpenableIds: Set<String> = emptySet(),
    /** Run ids that were deleted. */
    val runDeletedIds: Set<String> = emptySet(),
    /** Titles keyed by run id. */
    val runTitles: Map<String, String> = emptyMap(),
    /** Watch titles keyed by id. */
    val watchTitles: Map<String, String> = emptyMap(),
    /** Voice ids this device joined. */
    val joinedVoiceIds: Set<String> = emptySet(),
    /** Ids currently talking. */
    val talkingIds: Set<String> = emptySet(),
    /** Id of the voice currently playing. */
    val playingVoiceId: String? = null,
    /** Whether the current playback is backlog. */
    val playingBacklog: Boolean = false,
    val lateAutoplay: Boolean = false,
    /** Count of unheard voice messages. */
    val unheardCount: Int = 0,
    /** this device is transmitting. */
    val selfTalking: Boolean = false,
    /** Talk capture is live. */
    val talkCapturing: Boolean = false,
    /** capture duration in ms. */
    val talkElapsedMs: Long = 0L,
    /** this device's own listen is open. */
    val listen: Boolean = false,
    /** The listen disclosure has been acknowledged. */
    val listenDisclosureSeen: Boolean = false,
    /** The listen was interrupted. */
    val listenInterrupted: Boolean = false,
    /** Voice can be sent. */
    val voiceSendable: Boolean = true,
    /** Why talking is disabled, if it is. */
    val talkDisabled: TalkDisabledReason? = null,
    /** Notice to show. */
    val notice: TalkNotice? = null,
    /** Pictures skipped, shown with the notice. */
    val noticePicturesSkipped: Int = 0,

    /** Pictures waiting to be sent. */
    val pendingPictures: List<TalkPendingPicture> = emptyList(),
    /** Draft to restore into the composer. */
    val restoreDraft: TalkDraftRestore? = null,
    /** The audio recorder is recording. */
    val recording: Boolean = false,
    /** Recording is muted. */
    val muteWhileRecording: Boolean = false,
    /** Message notifications are on. */
    val notify: Boolean = true,
    /** Mention notifications are on. */
    val mentionNotify: Boolean = true,
    /** Pending mention request. */
    val mentionRequest: TalkMentionRequest? = null,
    /** Messages are read aloud. */
    val readAloud: Boolean = false,
    /** Notifications can't be posted. */
    val notificationsBlocked: Boolean = false,
    /** Outgoing texts not yet shown as rows. */
    val pendingTexts: List<TalkPendingText> = emptyList(),
    /** Count of retained pending texts. */
    val retainedPendingCount: Int = 0,
    /** Preferred audio route. */
    val routePreference: TalkRoutePreference =
        TalkRoutePreference.HEADSET_IF_CONNECTED,
    /** Audio device currently in use. */
    val routeDevice: TalkRouteDevice? = null,
    /** Voice gain. */
    val gain: Float = 1f,
    /** Roster. */
    val members: List<TalkMember> = emptyList(),
    val nearbyCount: Int? = null,
    val serverDown: Boolean = false,
    val nearbyDevices: Set<String> = emptySet(),
    val localRoutes: Map<String, Set<PeerRoute>> = emptyMap(),
    val seenAtMs: Map<String, Long>? = null,
    val local: Map<String, MemberLocal> = emptyMap(),
    val rosterUpdatedMinutesAgo: Int? = null,
    val inviteCode: String? = null,
    val nearby: List<TalkNearby> = emptyList(),
    /** Group name, empty when unnamed. */
    val groupName: String = "",
    /** Resolution is in progress. */
    val resolving: Boolean = false,
    /** History is pending. */
    val historyPending: Boolean = false,
    /** Account history reconciliation. */
    val accountHistory: HistoryReconciliation? = null,
    /** Account badge count. */
    val accountBadgeCount: Int? = null,
    /** Account new backlog count. */
    val accountNewBacklogCount: Int? = null,
    /** Pending account state count. */
    val accountStatePendingCount: Int = 0,
    /** A create request is pending. */
    val createPending: Boolean = false,
    /** The user's groups. */
    val groups: List<TalkGroup> = emptyList(),
    val canJoinMore: Boolean = false,
    val canCreateChannel: Boolean = false,
    /** Loading, empty or error state of the thread. */
    val messageStatus: TalkMessageStatus? = null,
    /** This device owns the channel. */
    val channelOwner: Boolean = false,
    /** Older history exists. */
    val olderMore: Boolean = false,
    /** Durable history limit. */
    val historyFloorSeq: Long? = null,
    /** An older-history fetch is in flight. */
    val olderLoading: Boolean = false,
    /** Pinned messages. */
    val pins: List<TalkPin> = emptyList(),
    /** The channel supports receipts. */
    val receiptsSupported: Boolean = false,
    /** Files are supported. */
    val filesSupported: Boolean = false,
    /** `null` when unknown. */
    val shareRead: Boolean? = null,
    /** Read positions keyed by id. */
    val readPositions: Map<String, TalkReadPosition> = emptyMap(),
    /** Typing deadlines keyed by id. */
    val typingUntil: Map<String, Long> = emptyMap(),
)
