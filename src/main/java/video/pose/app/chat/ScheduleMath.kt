package video.pose.app.chat

/**
 * Pure, framework-free schedule arithmetic.
 *
 * Invariants:
 *  1. Boundaries tile: the end of block i is the start of block i+1;
 *     the final end is start + sum(minutes).
 *  2. The pinned summary is never dropped: [choosePinned] always
 *     returns a shown summary for a non-empty active set.
 */
object ScheduleMath {

    /** A schedule after reschedule overlay has been applied. */
    data class Effective(
        val title: String,
        val startMs: Long,
        val tz: String,
        val activities: List<ChatSchedule.Activity>,
        val cancelled: Boolean,
    )

    fun effective(
        original: ChatSchedule.Schedule,
        reschedule: ChatSchedule.Reschedule?,
    ): Effective = if (reschedule == null) {
        Effective(
            original.title,
            original.startMs,
            original.tz,
            original.activities,
            cancelled = false,
        )
    } else {
        // The reschedule replaces every field, not just the changed ones.
        Effective(
            reschedule.schedule.title,
            reschedule.schedule.startMs,
            reschedule.schedule.tz,
            reschedule.schedule.activities,
            reschedule.cancelled,
        )
    }

    const val MINUTE_MS = 60_000L

    /**
     * Block boundaries: [0] = start, [last] = end, block i spans
     * [boundaries[i], boundaries[i+1]). Derived from durations so a
     * changed duration, inserted or removed block shifts every later
     * boundary — invariant 1.
     */
    fun boundaries(startMs: Long, activities: List<ChatSchedule.Activity>): LongArray {
        // An empty list yields only [startMs], so end equals start and the schedule is never
        // ACTIVE.
        val b = LongArray(activities.size + 1)
        b[0] = startMs
        // Int minutes times a Long constant multiplies in Long, so long blocks do not overflow
        // Int.
        for (i in activities.indices) b[i + 1] = b[i] + activities[i].minutes * MINUTE_MS
        return b
    }

    fun boundaries(schedule: Effective): LongArray = boundaries(schedule.startMs, schedule.activities)

    fun endMs(schedule: Effective): Long = boundaries(schedule).last()

    data class Totals(val totalMinutes: Int, val coachingMinutes: Int, val practiceMinutes: Int)

    fun totals(activities: List<ChatSchedule.Activity>): Totals = Totals(
        totalMinutes = activities.sumOf { it.minutes },
        coachingMinutes = activities.filter { it.type == ChatSchedule.Type.COACH }.sumOf { it.minutes },
        practiceMinutes = activities.filter { it.type == ChatSchedule.Type.PRACTICE }.sumOf { it.minutes },
    )

    enum class State { UPCOMING, ACTIVE, COMPLETED, CANCELLED }

    fun state(schedule: Effective, nowMs: Long): State = when {
        // Checked first so a cancelled schedule is never ACTIVE, whatever the time.
        schedule.cancelled -> State.CANCELLED
        nowMs < schedule.startMs -> State.UPCOMING
        nowMs < endMs(schedule) -> State.ACTIVE
        else -> State.COMPLETED
    }

    data class Progress(
        val index: Int,
        val current: ChatSchedule.Activity,
        val next: ChatSchedule.Activity?,
        val currentEndMs: Long,
        /** Whole minutes left in the current block, rounded up. */
        val remainingMinutes: Int,
    ) {
        /** Start of the next block, or null when the current block is the last. */
        val nextStartMs: Long?
            get() = if (next == null) null else currentEndMs
    }

    /**
     * Progress for the ACTIVE state, else null. Boundary-inclusive:
     * an instant exactly on a block end belongs to the NEXT block
     * ([boundary, next)).
     */
    fun progress(schedule: Effective, nowMs: Long): Progress? {
        if (state(schedule, nowMs) != State.ACTIVE) return null
        val b = boundaries(schedule)
        for (i in schedule.activities.indices) {
            if (nowMs >= b[i] && nowMs < b[i + 1]) {
                val remaining = ceilMinutes(b[i + 1] - nowMs)
                return Progress(
                    index = i,
                    current = schedule.activities[i],
                    next = schedule.activities.getOrNull(i + 1),
                    currentEndMs = b[i + 1],
                    remainingMinutes = remaining,
                )
            }
        }
        // ACTIVE means start <= nowMs < end, so with non-negative durations some block always
        // matches; zero-minute blocks are empty ranges and never match.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    enum class Step { DONE, CURRENT, UPCOMING }

    fun steps(schedule: Effective, nowMs: Long): List<Step> {
        val b = boundaries(schedule)
        return schedule.activities.indices.map { i ->
            when {
                // Same half-open rule as progress: exactly on a boundary, block i is DONE and
                // block i+1 is CURRENT.
                nowMs >= b[i + 1] -> Step.DONE
                nowMs >= b[i] -> Step.CURRENT
                else -> Step.UPCOMING
            }
        }
    }

    /** Milliseconds to whole minutes, rounded up: 120s -> 2, 200s -> 4, 1s -> 1. */
    fun ceilMinutes(ms: Long): Int = ((ms + MINUTE_MS - 1) / MINUTE_MS).toInt()

    data class Candidate(val id: String, val schedule: Effective, val order: Long)

    data class PinChoice(val shown: Candidate, val others: List<Candidate>)

    /**
     * Pick the ACTIVE journeys to surface. The newest active summary
     * (start time, then order) is shown; every other active journey
     * is an "also active" entry (invariant 2: never zero shown when
     * the set is non-empty). [picked] overrides the auto pick
     * while that journey is still active.
     */
    fun choosePinned(candidates: List<Candidate>, nowMs: Long, picked: String? = null): PinChoice? {
        val active = candidates
            .filter { state(it.schedule, nowMs) == State.ACTIVE }
            .sortedWith(compareByDescending<Candidate> { it.schedule.startMs }.thenByDescending { it.order })
        if (active.isEmpty()) return null
        // A picked id that is null or not active falls back to the newest active one.
        val shown = active.firstOrNull { it.id == picked } ?: active.first()
        // Identity comparison removes only the shown instance, so an equal duplicate candidate
        // stays in others.
        return PinChoice(shown = shown, others = active.filter { it !== shown })
    }

    /**
     * The next instant the pinned UI can change: a minute change of the
     * pinned countdown or the next block boundary of any non-cancelled
     * schedule. Null = nothing pending.
     */
    fun nextWakeMs(nowMs: Long, schedules: List<Effective>, pinned: Effective?): Long? {
        var best = Long.MAX_VALUE
        if (pinned != null) {
            progress(pinned, nowMs)?.let { p ->
                // Refresh on whole-minute changes of the remaining count.
                val nextMinuteChange = p.currentEndMs - (p.remainingMinutes - 1) * MINUTE_MS
                best = minOf(best, nextMinuteChange)
            }
        }
        for (e in schedules) {
            if (e.cancelled) continue
            val b = boundaries(e)
            // Boundaries ascend for non-negative durations, so the first one past nowMs is the
            // nearest; strict > keeps a boundary equal to nowMs from waking again.
            for (t in b) if (t > nowMs) {
                best = minOf(best, t)
                break
            }
        }
        // Long.MAX_VALUE marks that no wake time was found.
        return if (best == Long.MAX_VALUE) null else best
    }
}
