package video.pose.app.chat

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * DST and timezone plumbing for the schedule planner, as pure functions.
 */
object ScheduleZones {

    /** A wall-clock time resolved to epoch instants — one, the two
     *  occurrences a fall-back transition makes ambiguous (earliest first),
     *  or none inside a spring-forward gap. */
    sealed interface Local {
        data class One(val ms: Long) : Local
        data class Fold(val first: Long, val second: Long) : Local
        data object Gap : Local
    }

    fun resolve(date: LocalDate, time: LocalTime, zone: ZoneId): Local {
        val wall = LocalDateTime.of(date, time)
        val offsets = zone.rules.getValidOffsets(wall)
        return when (offsets.size) {
            0 -> Local.Gap
            1 -> Local.One(wall.toInstant(offsets[0]).toEpochMilli())
            else -> {
                // Sort the candidate instants so the earlier occurrence comes first.
                val instants = offsets.map { wall.toInstant(it).toEpochMilli() }.sorted()
                Local.Fold(instants[0], instants[1])
            }
        }
    }

    /**
     * Pick `hour:minute` on [date] in [zone]. Keeps [originalMs] when it already
     * reads as that date and minute (and, in a fold, is on the requested
     * occurrence). Returns null when the wall time falls in a DST gap.
     */
    fun pick(
        originalMs: Long,
        date: LocalDate,
        hour: Int,
        minute: Int,
        zone: ZoneId,
        foldSecond: Boolean,
    ): Long? {
        val original = Instant.ofEpochMilli(originalMs).atZone(zone)
        val wall = LocalTime.of(hour, minute)
        val resolved = resolve(date, wall, zone)

        // Same date and minute: keep the original instant.
        if (original.toLocalDate() == date && original.hour == hour && original.minute == minute) {
            // Outside a fold a matching original is kept as is, so its seconds and milliseconds
            // are preserved.
            if (resolved !is Local.Fold) return originalMs
            // In a fold the kept instant must also be on the requested occurrence.
            val originalIsSecond = defaultFoldSecond(originalMs, resolved)
            if (originalIsSecond == foldSecond) return originalMs
        }
        // Reached when the original differs in date, minute or fold occurrence, so the requested
        // wall time is resolved afresh.
        return when (resolved) {
            // The wall time does not exist (spring-forward gap).
            Local.Gap -> null
            is Local.One -> resolved.ms
            is Local.Fold -> if (foldSecond) resolved.second else resolved.first
        }
    }

    /**
     * True when [local] is a fold and [originalMs] lies within the first minute
     * of its second occurrence.
     */
    fun defaultFoldSecond(originalMs: Long, local: Local): Boolean =
        local is Local.Fold && originalMs in local.second until (local.second + 60_000L)

    /** The offset in force at [ms] in [zone]. */
    fun offsetAt(ms: Long, zone: ZoneId): ZoneOffset = zone.rules.getOffset(Instant.ofEpochMilli(ms))

    /** Do the creator's zone [tz] and [viewer] disagree about the offset at [ms]?
     *  An unknown/blank [tz] yields false. */
    fun differs(ms: Long, tz: String, viewer: ZoneId): Boolean {
        // ZoneId.of throws on a blank or unknown id, and that is treated as no difference.
        val creator = runCatching { ZoneId.of(tz) }.getOrNull() ?: return false
        return offsetAt(ms, creator) != offsetAt(ms, viewer)
    }

    /** "GMT-5", "GMT+5:30", "GMT" — the short offset for the dial suffix. */
    fun shortOffset(ms: Long, zone: ZoneId): String {
        // Whole minutes, because totalSeconds / 60 drops any seconds part. For example, +05:30
        // gives 330 and -03:30 gives -210.
        val total = offsetAt(ms, zone).totalSeconds / 60
        if (total == 0) return "GMT"
        val sign = if (total < 0) "-" else "+"
        val abs = kotlin.math.abs(total)
        // Whole hours drop the minutes, so -300 reads "GMT-5". Otherwise 330 reads "GMT+5:30",
        // with the minutes padded to two digits.
        return if (abs % 60 == 0) "GMT$sign${abs / 60}" else "GMT$sign${abs / 60}:%02d".format(abs % 60)
    }

    /** One activity's local stamp: its instant, its day offset from the first
     *  stamp, and an offset suffix when its wall minute repeats among the stamps. */
    data class Stamp(val ms: Long, val days: Int, val offset: String?)

    /** Stamp every bound in [zone]. Stamps whose wall minute occurs more than
     *  once get a short-offset suffix so the repeated readings can be told apart. */
    fun stamps(bounds: LongArray, zone: ZoneId): List<Stamp> {
        /**
         * local[0] below needs at least one bound.
         */
        if (bounds.isEmpty()) return emptyList()
        val local = bounds.map { Instant.ofEpochMilli(it).atZone(zone) }
        val startDate = local[0].toLocalDate()
        /**
         * Minute of day only, ignoring the date, so 09:00 on two different days also counts as
         * repeated.
         */
        val wall = local.map { it.hour * 60 + it.minute }
        val repeated = wall.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
        return bounds.indices.map { i ->
            Stamp(
                ms = bounds[i],
                days = ChronoUnit.DAYS.between(startDate, local[i].toLocalDate()).toInt(),
                offset = if (wall[i] in repeated) shortOffset(bounds[i], zone) else null,
            )
        }
    }

    /** Days from [fromDate] to the local date of [ms] in [zone]. */
    fun dayShift(fromDate: LocalDate, ms: Long, zone: ZoneId): Int =
        ChronoUnit.DAYS.between(fromDate, Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()).toInt()

    /** The start of the next local day after [nowMs] in [zone]. */
    fun nextMidnightMs(nowMs: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().plusDays(1)
            .atStartOfDay(zone).toInstant().toEpochMilli()
}
