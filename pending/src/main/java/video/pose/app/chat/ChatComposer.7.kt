package video.pose.app.chat

import kotlinx.serialization.json.JsonObject

class ChatComposer(
    private val store: ChatStore,
    private val owner: String,
    private val report: (String) -> Unit,
    private val scheduleAccountKeys: (String) -> ChatAccounts.Group,
    private val scheduleOtherAccount: suspend (String) -> Boolean,
) {
    /**
     * Sends a reschedule of the schedule message [target], with title and activity names trimmed.
     * @return the send outcome, or [ChatMeta.Sent.REFUSED] when the reschedule is not allowed.
     */
    suspend fun sendReschedule(
        target: String,
        schedule: ChatSchedule.Schedule,
        cancelled: Boolean,
        group: String,
        generation: Long,
    ): ChatMeta.Sent {
        // Trimming happens before the body is built, so the parse check and the size check both
        // see the trimmed names.
        val body = ChatSchedule.rescheduleBody(
            id = target,
            schedule = schedule.copy(
                title = schedule.title.trim(),
                activities = schedule.activities.map { exercise -> exercise.copy(name = exercise.name.trim()) },
            ),
            cancelled = cancelled,
        )
        // Refuse a body that does not parse back as a reschedule.
        if (ChatSchedule.parseReschedule(body) == null) return ChatMeta.Sent.REFUSED
        val row = metaTarget(target, group, generation) ?: return ChatMeta.Sent.REFUSED
        if (row.kind != "schedule") return ChatMeta.Sent.REFUSED
        val manager = store.accountMember()
        val other = scheduleOtherAccount(row.id)
        // When scheduleOtherAccount reports true for the row, only the account manager may
        // reschedule; otherwise ChatAccounts.isManager decides from the sender, owner, manager and
        // the group's account keys.
        val isManager = if (other) manager else ChatAccounts.isManager(row.sender, owner, manager, scheduleAccountKeys(group))
        if (!isManager) return ChatMeta.Sent.REFUSED
        // Only a message the server has given a sequence number can be rescheduled.
        if (row.serverSeq == null) return ChatMeta.Sent.REFUSED
        // Only the target id resolves to a Target here, so the reduced state holds reschedules for
        // this message alone.
        val state = ChatMeta.reduce(store.metaItems(group, generation)) { id ->
            if (id == target) ChatMeta.Target(row.sender, row.kind) else null
        }
        val current = state.reschedules[target]
        // Once a reschedule has cancelled the schedule, every later reschedule is refused.
        if (current?.cancelled == true) {
            report("event=chat reschedule refused rule=cancelled id=$target")
            return ChatMeta.Sent.REFUSED
        }
        if (!scheduleFits(group, "reschedule", reschedule = body)) return ChatMeta.Sent.REFUSED
        return sendMeta(group, generation, "reschedule", reschedule = body)
    }


    /** Whether an envelope of this kind, with the largest header values, encodes to at most 8192 bytes. */
    private fun scheduleFits(
        group: String,
        kind: String,
        schedule: JsonObject? = null,
        reschedule: JsonObject? = null,
    ): Boolean = ChatEnvelope.encode(
        ChatEnvelope.Envelope(
            version = 1,
            id = "m_${"0".repeat(16)}",
            groupId = group,
            sender = owner,
            senderDevice = "00000000",
            clientSeq = 9007199254740991L,
            sentAt = 9007199254740991L,
            kind = kind,
            schedule = schedule,
            reschedule = reschedule,
        ),
    ).encodeToByteArray().size <= 8192

    /** Looks up the message a meta action targets, or null when it is outside the selected channel or cannot be targeted. */
    private suspend fun metaTarget(target: String, group: String, generation: Long): ChatMessageRow? {
        if (!ChatEnvelope.isMessageId(target)) return null
        val selection = store.selection() ?: return null
        if (selection.groupId != group || selection.generation != generation) {
            report("event=chat meta refused rule=channel")
            return null
        }
        val row = store.message(target)
        // Hidden, withdrawn and meta messages can never be targeted.
        if (row == null || row.groupId != group || row.generation != generation || row.hidden || row.kind == "withdraw" || ChatMeta.isMeta(row.kind)) {
            report("event=chat meta refused rule=target id=$target")
            return null
        }
        return row
    }
}
