package video.pose.app.ui.talk.schedule

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.ScheduleMath
import video.pose.app.chat.ScheduleTemplate
import video.pose.app.chat.ScheduleZones
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.t

/**
 * Compact, locale-following wording for the schedule family. Every label resolves through [t];
 * dates and clock times follow the locale of [AppLanguage].
 */
object ScheduleFormat {

    /** Readable total length, e.g. "1h 30m". */
    fun total(minutes: Int): String {
        // 90 gives "1h 30m" and 0 gives "0m", because the h == 0 check runs before m == 0.
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h == 0 -> "${m}m"
            m == 0 -> "${h}h"
            else -> "${h}h ${m}m"
        }
    }

    /**
     * Never splits into hours, so 90 gives "90m".
     */
    fun part(minutes: Int): String = "${minutes}m"

    /** Length of one activity in minutes. */
    fun activity(minutes: Int): String = t("{n} min", "{n} 分钟", "n" to minutes)

    /** Remaining time readout for the active block. */
    fun left(minutes: Int): String {
        // Used only at 60 minutes or more, e.g. 95 gives "1h 35m". Below an hour the plain-minute
        // wording applies instead.
        val clock = if (minutes >= 60) "${minutes / 60}h %02dm".format(minutes % 60) else minutes.toString()
        return if (minutes >= 60) t("{time} left", "剩余 {time}", "time" to clock)
        else t("{n} min left", "剩余 {n} 分钟", "n" to minutes)
    }

    /** One-line summary: total + coaching split. */
    fun meta(activities: List<ChatSchedule.Activity>): String {
        val totals = ScheduleMath.totals(activities)
        return t(
            "{total} · {coach} coaching", "{total} · 教练 {coach}",
            "total" to total(totals.totalMinutes), "coach" to part(totals.coachingMinutes),
        )
    }

    /** Footer line: total, coaching and practice minutes. */
    fun footer(activities: List<ChatSchedule.Activity>): String {
        val totals = ScheduleMath.totals(activities)
        return t(
            "{total} · {coach} coaching · {practice} practice",
            "{total} · 教练 {coach} · 练习 {practice}",
            "total" to total(totals.totalMinutes), "coach" to part(totals.coachingMinutes),
            "practice" to part(totals.practiceMinutes),
        )
    }

    private fun clock(ms: Long, zone: ZoneId): String =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(AppLanguage.locale)
            .format(Instant.ofEpochMilli(ms).atZone(zone))

    fun time(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String = clock(ms, zone)

    /** Relative day label: Today / Tomorrow / localized short date. */
    fun day(ms: Long, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val date = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        // Both dates are taken in the same zone. Past dates, including yesterday, fall through to
        // the short date.
        return when (date) {
            today -> t("Today", "今天")
            today.plusDays(1) -> t("Tomorrow", "明天")
            else -> shortDate(date)
        }
    }

    fun shortDate(date: LocalDate): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(AppLanguage.locale).format(date)

    /** Single-string day + time. */
    fun dayTime(ms: Long, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        "${day(ms, nowMs, zone)} · ${time(ms, zone)}"

    /** Day + start – end in [zone], each boundary carrying its day shift. */
    fun range(startMs: Long, endMs: Long, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // Only the start gets a day label. If the end falls on another date, its stamp shows that
        // as a day shift instead.
        val (a, b) = ScheduleZones.stamps(longArrayOf(startMs, endMs), zone)
        return "${day(startMs, nowMs, zone)} · ${stamp(a, zone)} – ${stamp(b, zone)}"
    }

    /** One boundary in [zone], with its day shift and offset label, if any. */
    fun stamp(stamp: ScheduleZones.Stamp, zone: ZoneId = ZoneId.systemDefault()): String {
        val shift = when {
            stamp.days > 0 -> " +${stamp.days}"
            // This is a typographic minus sign, not a hyphen, and it matches the one in
            // creatorLine's tail.
            stamp.days < 0 -> " −${-stamp.days}"
            else -> ""
        }
        val label = stamp.offset
        return "${time(stamp.ms, zone)}$shift${label?.let { " $it" } ?: ""}"
    }

    /** All boundaries of [schedule] rendered in [zone], with date shifts. */
    fun stamps(schedule: ScheduleMath.Effective, zone: ZoneId = ZoneId.systemDefault()): List<String> =
        ScheduleZones.stamps(ScheduleMath.boundaries(schedule), zone).map { stamp(it, zone) }

    /** The zone as a label. Uses the zone's localized display name (e.g. "Central European
     *  Summer Time") and falls back to the raw id when that fails or is blank. */
    fun zoneLabel(zone: ZoneId): String {
        // A failing or blank display name falls back to the raw zone id, so the label is never
        // empty.
        val name = runCatching {
            zone.getDisplayName(TextStyle.FULL, AppLanguage.locale)
        }.getOrNull()
        return name?.takeIf { it.isNotBlank() } ?: zone.id
    }

    /** "Your time · <zone>" for the viewer-time context line. */
    fun yourTime(zone: ZoneId = ZoneId.systemDefault()): String =
        t("Your time · {zone}", "你的时间 · {zone}", "zone" to zoneLabel(zone))

    /** Note for a wall-clock time that does not exist because of a clock change. */
    fun timeMissing(): String =
        t("This time doesn't exist (clock change)", "此时间不存在（时钟调整）")

    /** The planner's start time in their own zone, shown only when it differs from the viewer's.
     *  `null` when the zones match. */
    fun creatorLine(
        schedule: ScheduleMath.Effective,
        name: String?,
        viewer: ZoneId = ZoneId.systemDefault(),
    ): String? {
        if (!ScheduleZones.differs(schedule.startMs, schedule.tz, viewer)) return null
        val creator = ZoneId.of(schedule.tz)
        // The planner's start stamped in their own zone, with the date shift carried relative to
        // the viewer's start date.
        val viewerDate = Instant.ofEpochMilli(schedule.startMs).atZone(viewer).toLocalDate()
        // The shift counts days from the viewer's start date to the planner's date, so " +1" means
        // the planner's calendar is already on the next day.
        val shift = ScheduleZones.dayShift(viewerDate, schedule.startMs, creator)
        val time = time(schedule.startMs, creator)
        val tail = when {
            shift > 0 -> " +$shift"
            shift < 0 -> " −${-shift}"
            else -> ""
        }
        val clock = "$time$tail"
        // A blank name counts as absent, which leaves just the clock.
        val who = name?.takeIf { it.isNotBlank() }
        val head = if (who == null) clock
        else t("{time} for {name}", "{name}当地 {time}", "time" to clock, "name" to who)
        return "$head · ${zoneLabel(creator)}"
    }

    fun typeLabel(type: ChatSchedule.Type): String =
        if (type == ChatSchedule.Type.COACH) t("Coach attention", "教练时段")
        else t("Independent practice", "自主练习")

    /** A default start for a new schedule: the first quarter hour at least 15 minutes from now. */
    fun defaultStart(nowMs: Long): Long {
        val quarter = 15 * 60_000L
        // Rounds now plus 15 minutes up to the next multiple of 15 minutes since the epoch, e.g.
        // 10:07 gives 10:22, rounded to 10:30. An exact 10:00 gives 10:15, so the result is always
        // at least 15 minutes ahead.
        return ((nowMs + quarter) + quarter - 1) / quarter * quarter
    }

    /** Compact meta line for a template. */
    fun templateMeta(template: ScheduleTemplate): String = meta(template.activities)

    /** The state of a row in words. */
    fun stateWord(mark: TimelineMark, cancelled: Boolean): String = when {
        // Cancelled wins over any mark. Marks other than these three give an empty string, which
        // rowDescription drops.
        cancelled -> t("Cancelled", "已取消")
        mark == TimelineMark.DONE -> t("Completed", "已完成")
        mark == TimelineMark.CURRENT -> t("Now", "进行中")
        mark == TimelineMark.UPCOMING -> t("Upcoming", "待开始")
        else -> ""
    }

    /** A single description line for a timeline row: the non-empty parts joined by commas. */
    fun rowDescription(time: String, name: String, duration: String, state: String): String =
        listOf(time, name, duration, state).filter { it.isNotEmpty() }.joinToString(", ")
}
