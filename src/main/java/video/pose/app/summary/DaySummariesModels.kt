package video.pose.app.summary

import video.pose.app.captions.videoDocClock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs

import video.pose.app.captions.CaptionStatus
import video.pose.app.captions.videoDocClock
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.LocalDates
import video.pose.app.ui.t

/** Version tag of the daily summary format. */
internal const val DAY_SUMMARY_VERSION = "day-summary-v1"

// Pending reason that carries the summarising progress percent.
private val SUMMARIZING = Regex("^summarizing_(\\d{1,2})$")

/** The language a summary is asked in: none in original-captions mode, otherwise the caption
 *  language or, failing that, the UI language. */
internal fun daySummaryLanguage(captionMode: String, captionLanguage: String?, uiLang: String): String? =
    if (captionMode == "original") null else captionLanguage ?: uiLang

/** The app's current UI language. */
internal fun appLanguage(): String = AppLanguage.lang

/**
 * Both bounds come from `atStartOfDay`, so a day with a daylight-saving shift spans 23 or 25
 * hours, not 24.
 */
internal fun dayWindow(date: LocalDate, zone: ZoneId = ZoneId.systemDefault()): DayWindow =
    DayWindow(date.atStartOfDay(zone).toInstant().toEpochMilli(), date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli())

/** Which calendar day an instant falls on in `zone`. */
internal fun dayOf(ms: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
    Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

/** The zone for a region id (or "UTC"), or null when the id is missing, too long, not a region id
 *  or rejected by `ZoneId.of`. */
internal fun zoneOrNull(id: String?): ZoneId? =
    id?.takeIf { it.isNotEmpty() && it.length <= 64 && ('/' in it || it == "UTC") }
        ?.let { runCatching { ZoneId.of(it) }.getOrNull() }

/** The day line's label: a summary generated in a zone whose UTC offset differs right now from
 *  the viewer's shows that zone's name after the date. Same offset now → just the date. */
internal fun daySummaryDayLabel(
    day: SummaryDay,
    viewer: ZoneId,
    nowMs: Long = System.currentTimeMillis(),
    locale: Locale = AppLanguage.locale,
): String {
    val date = daySummaryDateLong(day.date)
    // Offsets are compared at `nowMs`, not on `day.date`, so the zone name can appear or vanish as
    // daylight saving time changes.
    return if (sameOffset(day.zone, viewer, nowMs)) date else "$date · ${zoneLabel(day.zone, locale)}"
}

/**
 * Compares offsets at one instant only: zones with different rules but the same offset then count
 * as equal.
 */
internal fun sameOffset(a: ZoneId, b: ZoneId, atMs: Long): Boolean {
    val now = Instant.ofEpochMilli(atMs)
    return a.rules.getOffset(now) == b.rules.getOffset(now)
}

/** The zone's full display name ("Central Standard Time"), never a bare abbreviation. */
internal fun zoneLabel(zone: ZoneId, locale: Locale = AppLanguage.locale): String =
    zone.getDisplayName(TextStyle.FULL, locale)

/** The zone's UTC offset at that moment, so daylight saving time is taken into account.
 *  A zero offset prints as bare "GMT". */
internal fun shortOffset(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    val seconds = zone.rules.getOffset(Instant.ofEpochMilli(ms)).totalSeconds
    if (seconds == 0) return "GMT"
    // The sign is split off first so the remainder is never negative: -12600 s → 210 min →
    // "GMT-3:30", and 3600 s → "GMT+1".
    val minutes = abs(seconds) / 60
    val sign = if (seconds < 0) "-" else "+"
    return "GMT$sign${minutes / 60}${if (minutes % 60 != 0) String.format(":%02d", minutes % 60) else ""}"
}

internal fun daySummaryDateShort(date: LocalDate): String = LocalDates.format(date, "MMMd")

internal fun daySummaryDateLong(date: LocalDate): String =
    "${daySummaryDateShort(date)} · ${LocalDates.format(date, "EEE")}"

internal fun daySummaryMonth(year: Int, month: Int): String =
    LocalDates.format(LocalDate.of(year, month, 1), "yMMMM")

internal fun daySummaryClock(ms: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(ms).atZone(zone).let { "%02d:%02d".format(it.hour, it.minute) }

/** "Updated" line: just the clock time for today, the date and clock time otherwise. */
internal fun daySummaryUpdatedAt(
    updatedAt: Long,
    today: LocalDate,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // `today` must be taken in the same `zone`, or the today-only short form is chosen wrongly
    // near midnight.
    val at = dayOf(updatedAt, zone)
    val clock = "${daySummaryClock(updatedAt, zone)} ${shortOffset(updatedAt, zone)}"
    val stamp = if (at == today) clock else "${daySummaryDateShort(at)} $clock"
    return t("Updated {at}", "更新于 {at}", "at" to stamp)
}

/** Who edited a summary — the given name, or "Guest" when it is blank. Null → nothing
 *  to credit (the line shows bare "Edited …"). */
internal fun editorName(raw: String?): String? = raw?.let { it.ifBlank { t("Guest", "访客") } }

/** "Edited by … …" — the edited mark's full credit line. */
internal fun daySummaryEditedBy(
    name: String?,
    at: Long,
    today: LocalDate,
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // This shadows the parameter: null stays null (no credit), and a blank name becomes "Guest".
    val name = editorName(name)
    val when_ = dayOf(at, zone).let { date ->
        val clock = "${daySummaryClock(at, zone)} ${shortOffset(at, zone)}"
        if (date == today) clock else "${daySummaryDateShort(date)} $clock"
    }
    return if (name != null) {
        t("Edited by {name} {time}", "{name} 修改于 {time}", "name" to name, "time" to when_)
    } else {
        t("Edited {time}", "修改于 {time}", "time" to when_)
    }
}

/** One line of what the day held ("312 messages · 41 voice · 9 recordings"). */
internal fun daySummaryCountsText(counts: DaySummaryCounts): String =
    listOfNotNull(
        counts.messages.takeIf { it > 0 }?.let { t("{a} messages", "{a} 条消息", "a" to it) },
        counts.voices.takeIf { it > 0 }?.let { t("{a} voice", "{a} 条语音", "a" to it) },
        counts.recordings.takeIf { it > 0 }?.let { t("{a} recordings", "{a} 段录像", "a" to it) },
        counts.audio.takeIf { it > 0 }?.let { t("{a} audio", "{a} 段音频", "a" to it) },
        counts.demos.takeIf { it > 0 }?.let { t("{a} public videos", "{a} 个公众媒体", "a" to it) },
        counts.voiceovers.takeIf { it > 0 }?.let { t("{a} narrations", "{a} 段讲解", "a" to it) },
        counts.marks.takeIf { it > 0 }?.let { t("{a} marks", "{a} 个标记", "a" to it) },
        counts.notes.takeIf { it > 0 }?.let { t("{a} notes", "{a} 条备注", "a" to it) },
    ).joinToString(" · ")

/** Progress percent out of a `summarizing_N` reason. Null for any other reason. */
internal fun daySummaryProgress(reason: String?): Int? =
    reason?.let { SUMMARIZING.matchEntire(it) }?.groupValues?.get(1)?.toInt()

/** Which view the page should show — derived from the latest answer plus page-local signals
 *  (held page, generation in progress, failure flags). */
internal fun daySummaryPresentation(
    answer: DaySummariesAnswer?,
    held: DaySummaryPage? = null,
    generating: Boolean = false,
    failed: Boolean = false,
    queryFailed: Boolean = false,
    unconfigured: Boolean = false,
): DaySummaryPresentation {
    // Progress comes only from the last row, and only while it is still pending.
    val running = answer?.summaries?.lastOrNull()?.takeIf { it.status == CaptionStatus.PENDING }
    // The reason pattern takes one or two digits, so "summarizing_100" or any other reason gives
    // null progress.
    val progress = daySummaryProgress(running?.reason)
    val pendingWork = (answer?.pendingVoice ?: 0) + (answer?.pendingMedia ?: 0)
    val heldDuringGeneration = held?.copy(updating = true, progress = progress)

    // Disabled wins over everything; with no answer yet the page shows Loading, or Offline
    // after a failure.
    if (unconfigured || answer != null && !answer.enabled) {
        return DaySummaryPresentation(DaySummaryView.DISABLED)
    }
    if (answer == null) {
        return if (failed || queryFailed) DaySummaryPresentation(DaySummaryView.OFFLINE, held)
        else DaySummaryPresentation(DaySummaryView.LOADING)
    }

    // Row 0 is what the page shows; row 1, when present, is the source it was translated from.
    val track = answer.summaries.firstOrNull() // effective summary
    val original = answer.summaries.getOrNull(1) // translation source, when stored

    // A row without summary text gives null, so `shown` falls back to the original row.
    fun page(row: DaySummaryRow?) = row?.summary?.let { summary ->
        DaySummaryPage(
            summary, row.counts, row.lang ?: row.sourceLang, answer.stale, answer.pendingVoice,
            generating, row.updatedAt, row.version, row.edited, row.editedBy, row.editedAt,
            waiting = pendingWork,
        )
    }
    val shown = page(track) ?: page(original)

    // Failures keep already-loaded text on screen.
    if (queryFailed) return DaySummaryPresentation(DaySummaryView.OFFLINE, shown ?: held)
    if (failed) return DaySummaryPresentation(DaySummaryView.FAILED, shown ?: held)

    return when {
        track == null -> when {
            generating -> heldDuringGeneration?.let { DaySummaryPresentation(DaySummaryView.READY, it) }
                ?: DaySummaryPresentation(DaySummaryView.GENERATING)
            else -> when (answer.content) {
                DayContent.NONE -> DaySummaryPresentation(DaySummaryView.NO_CONTENT)
                // Little content with voice or media still pending shows Waiting instead of
                // Little.
                DayContent.LITTLE -> if (pendingWork > 0)
                    DaySummaryPresentation(DaySummaryView.WAITING, waiting = pendingWork)
                else DaySummaryPresentation(DaySummaryView.LITTLE)
                DayContent.ENOUGH -> DaySummaryPresentation(DaySummaryView.NOT_MADE)
            }
        }
        else -> when (track.status) {
            // A finished row with no text has nothing to render, so it falls back to Failed with
            // the held page.
            CaptionStatus.READY, CaptionStatus.EMPTY -> page(track)
                ?.let { DaySummaryPresentation(DaySummaryView.READY, it) }
                ?: DaySummaryPresentation(DaySummaryView.FAILED, held) // ready without text
            CaptionStatus.PENDING, CaptionStatus.NONE -> when {
                // The source summary exists in another language: its translation is pending.
                original != null && original.summary != null && original.lang != track.lang ->
                    DaySummaryPresentation(DaySummaryView.TRANSLATING, page(original))
                track.reason == "budget" ->
                    DaySummaryPresentation(DaySummaryView.DEFERRED, shown ?: held)
                // Stale but available: the OLD text stays up while the new one generates.
                shown != null -> DaySummaryPresentation(
                    DaySummaryView.READY, shown.copy(updating = true, progress = progress), progress, pendingWork)
                // Otherwise keep the held page up while generating.
                heldDuringGeneration != null -> DaySummaryPresentation(
                    DaySummaryView.READY, heldDuringGeneration, progress, pendingWork)
                else -> DaySummaryPresentation(DaySummaryView.GENERATING, null, progress, pendingWork)
            }
            CaptionStatus.FAILED -> DaySummaryPresentation(DaySummaryView.FAILED, shown ?: held)
            // Only the "unconfigured" skip reads as Disabled; any other skip reason counts as a
            // failure.
            CaptionStatus.SKIPPED -> if (track.reason == "unconfigured")
                DaySummaryPresentation(DaySummaryView.DISABLED) // skipped for lack of configuration
            else DaySummaryPresentation(DaySummaryView.FAILED, shown ?: held)
        }
    }
}

/** Render a summary as Markdown. The head line is the status stamp (group name · counts ·
 *  update time); links render as their label plus an optional clock time. */
internal fun daySummaryMarkdown(
    date: LocalDate,
    content: DaySummaryContent,
    counts: DaySummaryCounts?,
    groupName: String,
    notice: String,
    updatedAt: Long = 0L,
    zone: ZoneId = ZoneId.systemDefault(),
    label: (DaySummaryLink) -> String? = { null },
): String = buildString {
    appendLine("# ${daySummaryDateShort(date)} · ${content.title}")
    val stamp = listOfNotNull(
        groupName.takeIf { it.isNotBlank() },
        counts?.let { daySummaryCountsText(it) }?.takeIf { it.isNotBlank() },
        updatedAt.takeIf { it > 0 }?.let { at ->
            val z = Instant.ofEpochMilli(at).atZone(zone)
            t("Updated ", "更新于 ") +
                "%04d-%02d-%02d %02d:%02d".format(z.year, z.monthValue, z.dayOfMonth, z.hour, z.minute) +
                " ${shortOffset(at, zone)}"
        },
    ).joinToString(" · ")
    // With group, counts and time all empty, the stamp line is dropped, but the blank line after
    // the heading stays.
    if (stamp.isNotEmpty()) appendLine(stamp)
    appendLine()
    appendLine(content.overview)
    if (content.points.isNotEmpty()) {
        appendLine()
        appendLine("## ${t("Key points", "要点")}")
        content.points.forEach { point -> appendLine("- ${pointText(point)}${linkSuffix(point.link, label)}") }
    }
    if (content.people.isNotEmpty()) {
        appendLine()
        appendLine("## ${t("By person", "按人")}")
        content.people.forEach { person ->
            val body = person.points.joinToString(t("; ", "；")) { "${pointText(it)}${linkSuffix(it.link, label)}" }
            appendLine("- ${person.name}${t(": ", "：")}$body")
        }
    }
    if (content.actions.isNotEmpty()) {
        appendLine()
        appendLine("## ${t("Next practice", "下次练习")}")
        content.actions.forEach { appendLine("- $it") }
    }
    appendLine()
    appendLine("_${notice}_")
}

/** Markdown rendering of one point — a bold lead followed by the sentence. The space is skipped
 *  after unspaced scripts, where it would render as a real gap. */
private fun pointText(point: DaySummaryPoint): String {
    val lead = point.lead ?: return point.text
    return "**$lead**${if (endsCjk(lead)) "" else " "}${point.text}"
}

internal fun endsCjk(text: String): Boolean {
    // An empty string is never CJK. Only the last UTF-16 unit is checked; the fullwidth forms
    // block also covers fullwidth punctuation such as "：".
    val c = text.lastOrNull() ?: return false
    val script = Character.UnicodeScript.of(c.code)
    return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
        || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
        || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
        || Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
}

private fun linkSuffix(link: DaySummaryLink?, label: (DaySummaryLink) -> String?): String {
    if (link == null) return ""
    // A missing link or a blank label adds nothing, not even a bare clock time.
    val name = label(link)?.takeIf { it.isNotBlank() } ?: return ""
    val ms = when (link) {
        is DaySummaryLink.Run -> (link.atMs?.takeIf { link.anchor == RunAnchor.VOICEOVER || link.anchor == RunAnchor.NOTE })
        is DaySummaryLink.Demo -> link.atMs?.takeIf { link.anchor == RunAnchor.VOICEOVER || link.anchor == RunAnchor.NOTE }
        is DaySummaryLink.Message -> null
    }
    // A time shows only for voiceover or note anchors and only when it is above 0; message links
    // never carry one.
    val text = listOfNotNull(name, ms?.takeIf { it > 0 }?.let(::videoDocClock)).joinToString(" ")
    return t(" ({text})", " （{text}）", "text" to text)
}

/** The AI-disclosure notice. */
internal fun daySummaryNotice(): String =
    t("AI-generated, may contain mistakes", "AI 生成，可能有误")
