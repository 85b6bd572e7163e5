package video.pose.app.chat

import video.pose.core.crypto.P256KeyPair

class ChatComposer(
    private val store: ChatStore,
    private val key: () -> P256KeyPair?,
    private val poke: () -> Unit,
    private val report: (String) -> Unit,
) {
    companion object

    /** Only three pins may be held. */
    suspend fun sendPin(target: String, on: Boolean, group: String, generation: Long): ChatMeta.Sent {
        // An unusable target is refused before any pin counting. Unpinning never meets the limit.
        metaTarget(target, group, generation) ?: return ChatMeta.Sent.REFUSED
        // Count only on pinning a message that is not already pinned. Re-pinning an existing pin must not
        // be refused.
        if (on) {
            val items = store.metaItems(group, generation)
            // Each distinct target is looked up only once. A message that is not found maps to
            // null for reduce.
            val lookup = items.map { it.target }.distinct()
                .associateWith { id -> store.message(id)?.let { ChatMeta.Target(it.sender, it.kind) } }
            val alive = ChatMeta.reduce(items) { id -> lookup[id] }
            if (alive.pins.none { it.target == target } && alive.pins.size >= 3) {
                return ChatMeta.Sent.PIN_LIMIT
            }
        }
        return sendMeta(group, generation, "pin", body = ChatMeta.pinBody(target, on))
    }

    suspend fun sendSchedule(
        schedule: ChatSchedule.Schedule, expect: Pair<String, Long>? = null,
    ): String? {
        // Trimming comes first so the rule check, the size check and the signed body all see the
        // same text.
        val clean = schedule.copy(
            title = schedule.title.trim(),
            activities = schedule.activities.map { it.copy(name = it.name.trim()) })
        ChatSchedule.problem(clean)?.let {
            report("event=chat schedule refused rule=$it")
            return null
        }
        if (key() == null) return null
        val group = store.selection() ?: return null
        val groupId = group.groupId ?: return null
        if (!bound(groupId, group.generation, expect)) return null
        if (!scheduleFits(groupId, "schedule", ChatSchedule.scheduleBody(clean))) {
            report("event=chat schedule refused rule=size"); return null
        }
        val id = newMessageId()
        val stored = runCatching {
            signAndInsert(
                id, groupId, group.generation, "schedule", null, null,
                requireEpoch = false, body = ChatSchedule.scheduleBody(clean)
            )
        }
            .onFailure { t -> report("event=chat schedule sign failed id=${id} ${describe(t)}") }
            .getOrNull()
        // A duplicate insert counts as sent. Any other result, including null from a failed sign,
        // returns null without poking.
        if (stored != ChatStore.Stored.NEW && stored != ChatStore.Stored.DUPLICATE) {
            report("event=chat schedule not sent id=${id} result=$stored"); return null
        }
        report("event=chat schedule sent id=${id}")
        poke()
        return id
    }
}
