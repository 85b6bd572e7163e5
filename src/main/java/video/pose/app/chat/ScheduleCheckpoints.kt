package video.pose.app.chat

/**
 * Pure decision core for channel schedule checkpoints.
 *
 * Built on [ScheduleMath]'s schedule fold, it turns the schedules of a channel into the ordered
 * list of *coach checkpoints* that can fire a notification.
 *
 * ## Coaches only
 *
 * Only [ChatSchedule.Type.COACH] activities produce checkpoints. Index 0 of a schedule is never
 * a checkpoint.
 *
 * ## Firing discipline
 *
 * Every checkpoint is keyed `"<scheduleId>#<index>"`. Keys in the caller's fired set are never
 * reported again. A reschedule changes a checkpoint's `atMs`, so a stamp held for the old time no
 * longer matches. A checkpoint that is due fires only while it is within [LATE_MS] of its time and
 * held at exactly that time; older ones are skipped.
 *
 * ## Authority
 *
 * Reschedule status is resolved through [ChatMeta] over the reschedule rows passed in. Only
 * sources whose viewer is a manager produce checkpoints.
 *
 * ## Pure
 *
 * No store and no clock: the caller passes rows, `nowMs`, and the fired and held state.
 */
object ScheduleCheckpoints {

    /**
     * A checkpoint older than this many ms (relative to `nowMs`) is no longer fired.
     */
    const val LATE_MS = 15 * 60_000L

    /** Stable per-checkpoint key ("<id>#<index>"). */
    fun key(id: String, index: Int): String = "$id#$index"

    /** One schedule in scope, tagged with its channel and the viewer's authority over it. */
    data class Source(
        val group: String,
        val id: String,
        val schedule: ScheduleMath.Effective,
        val manager: Boolean,
    )

    /**
     * One coach checkpoint: boundary [index] of schedule [id] takes effect at [atMs] with
     * [activity].
     */
    data class Checkpoint(
        val group: String,
        val id: String,
        val index: Int,
        val atMs: Long,
        val activity: ChatSchedule.Activity,
        val title: String,
    ) {
        /**
         * The key has no group, so id "abc" at boundary 2 gives "abc#2" in every channel.
         */
        val key: String get() = ScheduleCheckpoints.key(id, index)
    }

    /**
     * Load every schedule in scope for one channel: schedule rows that are not refused, each with
     * the reschedule fold over the reschedule rows ([ChatMeta]) applied, and tagged manager or not
     * via [ChatAccounts.isManager]. Rows whose envelope or schedule can't be decoded are skipped.
     */
    fun sources(group: String, rows: List<ChatMessageRow>, self: String, selfIsChannelOwner: Boolean, keys: ChatAccounts.Group, otherAccount: Set<String> = emptySet()): List<Source> {
        // Refused schedules are dropped here, so reschedule rows aimed at them find no target
        // below.
        val scheduleRows = rows.filter { it.kind == "schedule" && it.state != "refused" }
        // With no schedule rows the reschedule fold is skipped entirely.
        if (scheduleRows.isEmpty()) return emptyList()
        // If two rows share an id, the later row wins as the reschedule target.
        val schedules = scheduleRows.associateBy { it.id }
        // Fold every reschedule row up front; targets resolve to the schedule rows by id.
        val meta = ChatMeta.reduce(
            rows.filter { it.kind == "reschedule" }.mapNotNull { row -> ChatMeta.item(row) },
        ) { eventId -> schedules[eventId]?.let { ChatMeta.Target(it.sender, it.kind) } }
        // A decode exception or a null parse drops only this row; the other schedules still load.
        return scheduleRows.mapNotNull { row ->
            val schedule = runCatching { ChatEnvelope.decodeEnvelope(row.envelope).schedule }
                .getOrNull()
                ?.let { ChatSchedule.parseSchedule(it) }
                ?: return@mapNotNull null
            Source(
                group = group,
                id = row.id,
                schedule = ScheduleMath.effective(schedule, meta.reschedules[row.id]),
                manager = if (row.id in otherAccount) {
                    selfIsChannelOwner // rows listed in otherAccount take the channel-owner flag
                } else {
                    // Rows not listed in otherAccount take their authority from the row's sender.
                    ChatAccounts.isManager(row.sender, self, selfIsChannelOwner, keys)
                },
            )
        }
    }

    /**
     * Every coach checkpoint that is due now, OLDEST first (ties by id, then boundary index): not
     * in [fired], reached (`atMs ≤ nowMs`), within [LATE_MS] of its time, and held in [held] at
     * exactly its current `atMs`.
     */
    fun due(
        sources: List<Source>,
        nowMs: Long,
        fired: Set<String>,
        held: Map<String, Long>,
    ): List<Checkpoint> = sources
        .flatMap { source -> of(source) }
        .filter { c -> c.key !in fired && c.atMs <= nowMs && nowMs - c.atMs <= LATE_MS && held[c.key] == c.atMs }
        .sortedWith(
            compareBy<Checkpoint> { it.atMs }
                .thenBy { it.id }
                .thenBy { it.index },
        )

    /**
     * The held map for [sources]: every checkpoint not in [fired] that is either not yet reached,
     * or reached while held at exactly its `atMs` and within [LATE_MS] of it, mapped to its `atMs`.
     */
    fun hold(
        sources: List<Source>,
        nowMs: Long,
        fired: Set<String>,
        held: Map<String, Long>,
    ): Map<String, Long> = sources.asSequence()
        .flatMap { source -> of(source).asSequence() }
        .filter { it.key !in fired && (it.atMs > nowMs || (held[it.key] == it.atMs && nowMs - it.atMs <= LATE_MS)) }
        .associate { it.key to it.atMs }

    /**
     * The OLDEST coach checkpoint kept by [hold] at its current `atMs`, or null if there is none.
     */
    fun next(
        sources: List<Source>,
        nowMs: Long,
        fired: Set<String>,
        held: Map<String, Long> = emptyMap(),
    ): Checkpoint? {
        // With the default empty held map, a reached checkpoint is never kept, so the result is
        // then the earliest checkpoint not yet reached.
        val kept = hold(sources, nowMs, fired, held)
        // The kept map holds only each key's current atMs, so this picks the kept checkpoint with
        // the least (atMs, id, index), matching the order used by due.
        return sources.asSequence()
            .flatMap { source -> of(source).asSequence() }
            .filter { c -> kept[c.key] == c.atMs }
            .minWithOrNull(compareBy<Checkpoint> { it.atMs }.thenBy { it.id }.thenBy { it.index })
    }

    /** All coach checkpoints of one source: boundary index ≥ 1 of a coach activity, none if not a manager or cancelled. */
    fun of(source: Source): List<Checkpoint> {
        // Non-manager and cancelled sources contribute nothing to due, hold or next.
        if (!source.manager || source.schedule.cancelled) return emptyList()
        val activities = source.schedule.activities
        val boundaries = ScheduleMath.boundaries(source.schedule)
        // Starting at 1 skips index 0; boundaries must have an entry for every index below
        // activities.size.
        return (1 until activities.size)
            .filter { activities[it].type == ChatSchedule.Type.COACH }
            .map { index ->
                Checkpoint(
                    group = source.group,
                    id = source.id,
                    index = index,
                    atMs = boundaries[index],
                    activity = activities[index],
                    title = source.schedule.title,
                )
            }
    }
}
