package video.pose.app.ui.talk

import video.pose.app.album.Clip
import video.pose.app.album.Copy
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.EntryRef
import video.pose.app.chat.MemberLocal
import video.pose.app.chat.TalkReadPosition
import video.pose.app.chat.TalkRoutePreference
import video.pose.app.chat.state.HistoryReconciliation
import video.pose.app.speech.SpeechSource
import video.pose.app.ui.PhoneTitles
import video.pose.app.ui.t

/**
 * One render-ready snapshot of the channel.
 */

/** Call-roster rows are tagged apart from message keys. */
const val CALL_KEY = "call:"

const val TALK_PICTURE_LIMIT = 9

/**
 * Nothing is drawn yet while the server holds messages up to [latestSeq]
 * and the local pull has not reached that far.
 */
fun historyBehind(nothingDrawn: Boolean, latestSeq: Long, pulledThrough: Long?): Boolean =
    nothingDrawn && latestSeq > 0 && (pulledThrough == null || pulledThrough < latestSeq)

/** Withdrawn rows are not deletable, and on an archived conversation nothing is. */
fun talkDeletable(row: TalkRow, model: TalkModel): Boolean =
    row.kind != "withdraw" && !model.selectedArchived()

/**
 * Chosen keys turned into entry refs: calls by their prefix, messages only
 * where they are deletable.
 */
fun talkEntryRefs(chosen: Collection<String>, deletableMessages: Set<String>): List<EntryRef> =
    chosen.mapNotNull { raw ->
        when {
            // Call keys pass on their prefix alone and are never checked against
            // deletableMessages. Duplicate keys in chosen give duplicate refs.
            raw.startsWith(CALL_KEY) -> EntryRef.call(raw.removePrefix(CALL_KEY))
            raw in deletableMessages -> EntryRef.message(raw)
            else -> null
        }
    }

/** The message menu, cut down to what the kind and its payloads allow. */
fun talkMessageMenu(row: TalkRow, model: TalkModel): List<TalkMenuItem> {
    // Withdrawn rows get no menu at all, not even Select.
    if (row.kind == "withdraw") return emptyList()
    val gone = model.selectedArchived()
    return buildList {
        if (row.kind != "watch" && !gone) add(TalkMenuItem.QUOTE)
        // A picture counts only once its blob is in readyBlobs; a row with no blob id never does.
        val pictureReady = row.pictureBlobId?.let { it in model.readyBlobs } ?: false
        val hasText = !row.text.isNullOrEmpty()
        val forwardable = when (row.kind) {
            "run" -> row.run != null && row.id in model.runOpenableIds
            "link" -> row.link != null
            "picture" -> pictureReady
            "text" -> hasText
            else -> false
        }
        // Forward also needs at least one other live conversation to receive the message.
        if (forwardable && model.groups.any(::talkForwardTarget)) add(TalkMenuItem.FORWARD)
        // Share follows the forward rules, except that run rows are never shared and no target is
        // needed.
        if (when (row.kind) { "link" -> row.link != null; "picture" -> pictureReady; "text" -> hasText; else -> false })
            add(TalkMenuItem.SHARE)
        if (row.serverSeq != null && model.receiptsSupported) add(TalkMenuItem.INFO)
        if (row.kind == "voice" && row.voiceDurationMs != null) add(TalkMenuItem.SAVE)
        add(TalkMenuItem.SELECT)
        if (talkDeletable(row, model)) add(TalkMenuItem.DELETE)
    }
}

/**
 * On an archived conversation only Copy can remain. Edit needs a non-empty text row of your own.
 */
fun talkBasicsMenu(row: TalkRow, model: TalkModel): List<TalkBasicsItem> {
    if (row.kind == "withdraw") return emptyList()
    val gone = model.selectedArchived()
    val hasText = row.kind == "text" && !row.text.isNullOrEmpty()
    return buildList {
        if (!gone) add(TalkBasicsItem.REACT)
        if (hasText) add(TalkBasicsItem.COPY)
        if (!gone && row.own && hasText) add(TalkBasicsItem.EDIT)
        if (!gone) add(TalkBasicsItem.PIN)
    }
}

/** Live conversations you could put this conversation's message into. */
fun talkForwardTarget(group: TalkGroup): Boolean =
    !group.selected && !group.archived && !group.hidden

/** The person's name first, then the member's own name, then a title from the device. */
fun talkMemberName(member: TalkMember): String =
    member.person?.trim()?.takeIf { it.isNotEmpty() }
        ?: member.name.trim().takeIf { it.isNotEmpty() }
        ?: PhoneTitles.memberName(member.device, member.person, member.rosterName)

/**
 * While the server is down, how many distinct people other than this one
 * are nearby; null when online or when there are none.
 */
fun nearbyDirectCount(model: TalkModel): Int? =
    if (!model.serverDown) null
    else model.members.filter { it.presence == TalkPresence.NEARBY && !it.self }
        .map(::talkMemberName).toSet().size.takeIf { it >= 1 }

/** Untitled conversations fall back to the owner's channel, then to a short id. */
fun talkGroupDisplayName(name: String?, ownerLabel: String?, id: String): String =
    when {
        // A whitespace-only name falls through. The fallback takes the last four characters of the
        // id, so "abcdef123" gives "Channel ·f123", and shorter ids appear whole.
        !name.isNullOrBlank() -> name
        !ownerLabel.isNullOrBlank() -> t("{ownerLabel}'s Channel", "{ownerLabel}的频道", "ownerLabel" to ownerLabel)
        else -> "${t("Channel", "频道")} ·${id.takeLast(4)}"
    }

/** A channel row's name: its display name. */
fun talkGroupRowName(group: TalkGroup): String = talkGroupDisplayName(group.name, group.ownerLabel, group.id)

/** Whether an offline copy of this run's angle is on this phone. */
fun runPlayableHere(clips: List<Clip>, run: ChatEnvelope.Run): Boolean =
    clips.any { clip ->
        !clip.hidden && !clip.recording && clip.importing == null &&
            clip.key.sessionId == run.sessionId && clip.key.runId == run.runId &&
            clip.angles.any { it.cameraId == run.cameraId && it.copy is Copy.Offline }
    }

/** The title given to this phone's copy, when it is not just the default. */
fun runTitleHere(clips: List<Clip>, run: ChatEnvelope.Run): String? =
    runClipHere(clips, run)?.takeIf { it.title.isNotBlank() && it.title != it.defaultTitle }?.title

/** The first visible clip on this phone that belongs to this run. */
fun runClipHere(clips: List<Clip>, run: ChatEnvelope.Run): Clip? =
    clips.firstOrNull {
        // Unlike runPlayableHere, clips still recording or importing count here.
        !it.hidden && it.key.sessionId == run.sessionId && it.key.runId == run.runId
    }

/**
 * Only rows with a run and a non-default title appear. A repeated row id keeps its last title.
 */
fun talkRunTitles(clips: List<Clip>, rows: List<TalkRow>): Map<String, String> =
    rows.mapNotNull { row -> row.run?.let { run -> runTitleHere(clips, run)?.let { row.id to it } } }.toMap()

/**
 * The transcript sources for what the screen holds, one per key. Indices
 * past the end of [rows] are skipped.
 */
fun talkVisibleSpeechSources(rows: List<TalkRow>, visibleIndices: List<Int>): List<SpeechSource.Chat> =
    visibleIndices
        .mapNotNull { rows.getOrNull(it)?.speech }
        .distinctBy { it.key }

/** What should be transcribed now, or null when nothing should. */
fun talkSpeechDesired(
    transcriptsPresent: Boolean, covered: Boolean, recording: Boolean,
    rows: List<TalkRow>, visibleIndices: List<Int>,
): List<SpeechSource.Chat>? =
    if (!transcriptsPresent || covered || recording) null
    else talkVisibleSpeechSources(rows, visibleIndices).ifEmpty { null }

/**
 * Keyed by device, and a later member with the same device wins.
 */
fun List<TalkMember>.persons(): Map<String, String> =
    mapNotNull { m -> m.person?.trim()?.takeIf { it.isNotEmpty() }?.let { m.device to it } }.toMap()

/**
 * Sets the clock-gap and day-break flags on each row, measured against the
 * latest send time seen so far; rows without a send time get neither.
 */
fun talkClockLabels(rows: List<TalkRow>, nowMs: Long): List<TalkRow> {
    val day = 24 * 60 * 60_000L
    // Long.MIN_VALUE marks that there is no baseline yet; the first dated row replaces it through
    // maxOf and gets a gap of zero.
    var lastMs = Long.MIN_VALUE
    return rows.map { row ->
        if (row.sentAtMs <= 0) return@map row.copy(clockGap = false, dayBreak = false)
        // A stamp more than a day ahead of nowMs always gets a day break, whatever its gap.
        val future = row.sentAtMs - nowMs > day
        val gap = if (lastMs == Long.MIN_VALUE) 0L else row.sentAtMs - lastMs
        // A future stamp must not become the baseline: it would swallow
        // every real gap until now caught up with it.
        if (!future) lastMs = maxOf(lastMs, row.sentAtMs)
        // The gap is how far this row comes after the latest stamp before it. With a baseline of
        // 420000 and a row at 600000, the gap is 180000, above 120000, so clockGap is set;
        // dayBreak needs above 86400000.
        row.copy(clockGap = gap > 2 * 60_000L, dayBreak = future || gap > day)
    }
}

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
    /** Placeholder shown while no talk exists yet. */
    val loading: Boolean = false,
) {

}
