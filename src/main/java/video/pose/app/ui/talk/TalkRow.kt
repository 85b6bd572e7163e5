package video.pose.app.ui.talk

import video.pose.app.chat.ChatAccounts
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.ChatMessageRow
import video.pose.app.chat.ChatMeta
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.FrozenTalkComparison
import video.pose.app.chat.ScheduleMath
import video.pose.app.speech.SpeechSource

/**
 * One rendered message row.
 */
data class TalkRow(
    val id: String,
    /** Real author device id. */
    val sender: String,
    val kind: String,
    val own: Boolean,
    /** Display label; null on own rows. */
    val name: String?,
    /** Role of the author. */
    val role: TalkRole,
    val text: String?,
    /** Absolute send time (ms). */
    val sentAtMs: Long,
    val sentEarlier: Boolean,
    val timeUncertain: Boolean,
    val seen: Boolean,
    /** Distinct from [seen]. */
    val heard: Boolean,
    val delivery: TalkDelivery,
    val acks: Int,
    val voiceDurationMs: Long?,
    val voiceInterrupted: Boolean,
    /** Picture blob id from the envelope, else the row's own blob id. */
    val pictureBlobId: String?,
    /** Run result, if any. */
    val run: ChatEnvelope.Run? = null,
    /** Resolved camera name for [run]; falls back to a short device id. */
    val runCameraName: String? = null,
    /** Receiving interface ("ble" for BLE). */
    val via: String? = null,
    /** Watch id; watch rows only. */
    val watchId: String? = null,
    /** Voice receive progress: chunks held / total. */
    val voiceHeldChunks: Int? = null,
    val voiceTotalChunks: Int? = null,
    val voiceDeferred: Boolean = false,
    /** Link row: the shared link. */
    val link: ChatEnvelope.Link? = null,
    /** Schedule proposal; schedule rows only. */
    val schedule: TalkSchedule? = null,
    /** Whether this viewer may manage the open proposal. */
    val canManageSchedule: Boolean = false,
    /** File row: the offered file. */
    val file: ChatEnvelope.FileRef? = null,
    /** Chat-voice playback keys; voice rows with an end record only. */
    val speech: SpeechSource.Chat? = null,
    /** Comparison card; comparison rows only. */
    val comparison: TalkComparisonCard? = null,
    /** Mentioned actor ids; an edit's mentions take precedence. */
    val mentions: List<String> = emptyList(),
    val quote: ChatEnvelope.Quote? = null,
    val reactions: List<TalkReaction> = emptyList(),
    val pinned: Boolean = false,
    /** Server sequence number, if any. */
    val serverSeq: Long? = null,
    val clockGap: Boolean = false,
    val dayBreak: Boolean = false,
) {
    /**
     * Own rows are never unread, whether or not they were seen.
     */
    val unread: Boolean get() = !own && !seen
    /**
     * Matches only the exact lowercase "ble".
     */
    val viaBle: Boolean get() = via == "ble"

    companion object {
        fun from(
            row: ChatMessageRow,
            selfId: String,
            names: Map<String, String> = emptyMap(),
            roles: Map<String, String> = emptyMap(),
            deviceName: (String) -> String? = { null },
            meta: ChatMeta.State = ChatMeta.State.EMPTY,
            accounts: ChatAccounts.Group? = null,
            otherAccount: Boolean = false,
        ): TalkRow {
            // A malformed envelope decodes to null rather than throwing. The row still renders,
            // with text, picture, run, link and similar fields falling back or left null.
            val envelope = runCatching { ChatEnvelope.decodeEnvelope(row.envelope) }.getOrNull()
            // An edit wins for text and mentions. Its own mention list comes first, then mentions
            // parsed from its text, and only then the envelope's.
            val edit = meta.edits[row.id]
            // A missing or unreadable end record leaves the voice duration null and the row
            // without playback keys.
            val end = row.endJson?.let { runCatching { ChatEnvelope.decodeEnd(it) }.getOrNull() }
            // Rows of the other account are never own, even from the same device.
            val own = row.sender == selfId && !otherAccount
            val run = envelope?.run
            return TalkRow(
                id = row.id,
                sender = row.sender,
                kind = row.kind,
                own = own,
                // Own rows carry no name; others resolve through [names],
                // else a short device id.
                name = when {
                    // A blank recorded name counts as none.
                    own -> null
                    else -> names[row.sender]?.takeIf { it.isNotBlank() }
                        ?: shortDevice(row.sender)
                },
                role = TalkRole.of(roles[row.sender]),
                text = edit?.text ?: envelope?.text,
                sentAtMs = row.sentAtMs,
                sentEarlier = false,
                timeUncertain = false,
                seen = row.seenAtMs != null,
                heard = row.heardAtMs != null,
                delivery = when {
                    row.state == "refused" -> TalkDelivery.REFUSED
                    // Order matters: a refused row stays refused even with a server sequence, and
                    // a server sequence counts as uploaded even when the state string says
                    // otherwise. Local acks only show before upload.
                    row.state == "uploaded" || row.serverSeq != null -> TalkDelivery.UPLOADED
                    row.localAcks > 0 -> TalkDelivery.ACKED
                    else -> TalkDelivery.LOCAL
                },
                acks = row.localAcks,
                voiceDurationMs = end?.durationMs,
                voiceInterrupted = end?.status == "interrupted",
                pictureBlobId = envelope?.blob?.id ?: row.blobId,
                run = run,
                // An unnamed camera reads its short id.
                runCameraName = run?.let {
                    // Ids of up to 16 characters show whole; longer ones show their last six
                    // characters. A 20-character id reads as its final six.
                    deviceName(it.cameraId)?.takeIf { name -> name.isNotBlank() }
                        ?: shortDevice(it.cameraId)
                },
                via = row.via,
                watchId = if (row.kind == "watch") envelope?.watch?.id else null,
                link = if (row.kind == "link") envelope?.link else null,
                schedule = if (row.kind == "schedule") {
                    // A proposal that fails to parse yields no schedule. Reschedules recorded in
                    // meta for this row shift the effective time.
                    envelope?.schedule
                        ?.let(ChatSchedule::parseSchedule)
                        ?.let { schedule ->
                            TalkSchedule(
                                original = schedule,
                                effective = ScheduleMath.effective(
                                    schedule,
                                    meta.reschedules[row.id],
                                ),
                            )
                        }
                } else null,
                canManageSchedule = row.kind == "schedule" &&
                    row.serverSeq != null &&
                    if (otherAccount) {
                        // Rows of the other account can be managed only by a viewer with the
                        // account role. Otherwise ChatAccounts.isManager decides. Either way, a
                        // proposal without a server sequence is never manageable.
                        TalkRole.of(roles[selfId]) == TalkRole.ACCOUNT
                    } else {
                        ChatAccounts.isManager(
                            sender = row.sender,
                            self = selfId,
                            selfIsChannelOwner = TalkRole.of(
                                roles[selfId],
                            ) == TalkRole.ACCOUNT,
                            group = accounts,
                        )
                    },
                file = if (row.kind == "file") envelope?.file else null,
                speech = if (row.kind == "voice" && end != null) runCatching {
                    // If building the playback keys throws, the row gets no keys instead of
                    // failing.
                    SpeechSource.Chat(
                        group = row.groupId,
                        generation = row.generation,
                        messageId = row.id,
                    )
                }.getOrNull() else null,
                comparison = if (row.kind == "comparison") {
                    envelope?.comparison?.let { snapshot ->
                        val frozen = FrozenTalkComparison.fromPayload(snapshot)
                        // A snapshot that cannot be frozen shows no card.
                        if (frozen == null) null else TalkComparisonCard(
                            title = frozen.title,
                            sources = frozen.descriptor.sources,
                        )
                    }
                } else null,
                mentions = edit?.mentions
                    ?: edit?.let { ChatEnvelope.mentionIds(it.text) }
                    ?: envelope?.mentions
                    ?: ChatEnvelope.mentionIds(envelope?.text),
                quote = envelope?.quote,
                reactions = reactionChips(meta.reactions[row.id].orEmpty(), selfId),
                pinned = meta.pins.any { it.target == row.id },
                serverSeq = row.serverSeq,
            )
        }

        /**
         * Groups reactions by emoji and marks a chip selected when the viewer is among its actors.
         * The descending sort is stable, so equal counts keep first-seen order. For example, 👍 by
         * a, ❤ by b and 👍 by self give 👍 (a, self; selected) ahead of ❤ (b).
         */
        fun reactionChips(
            reactions: List<ChatMeta.Reaction>,
            selfId: String,
        ): List<TalkReaction> = reactions
            .groupBy { it.emoji }
            .map { (emoji, items) ->
                TalkReaction(
                    emoji = emoji,
                    actors = items.map { it.actor },
                    mine = items.any { it.actor == selfId },
                )
            }
            .sortedByDescending { it.count }

        /** Short device id for labels where no name is recorded. */
        fun shortDevice(device: String): String =
            if (device.length <= 16) device else device.takeLast(6)
    }
}
