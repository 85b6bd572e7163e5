package video.pose.app.summary

import java.time.LocalDate
import video.pose.app.ui.t

/**
 * Plain text of a summary, with the same structure as its sections.
 */
fun summaryPlainText(date: LocalDate, content: DaySummaryContent, channel: String): String =
    buildString {
        appendLine("${daySummaryDateShort(date)} · ${content.title}")
        // A blank channel or overview adds no line at all.
        if (channel.isNotBlank()) appendLine(channel)
        if (content.overview.isNotBlank()) {
            appendLine()
            appendLine(content.overview)
        }
        summarySections(content).forEach { s ->
            appendLine()
            appendLine(s.name)
            s.lines.forEach { appendLine("• $it") }
        }
    }

/** The summary as named sections — one source for the plain text and the PDF. */
fun summarySections(content: DaySummaryContent): List<SummarySection> = buildList {
    // Empty lists produce no section, so a heading never appears without items.
    if (content.points.isNotEmpty()) {
        // listOfNotNull drops a null lead, so the line doesn't start with a space.
        add(SummarySection(t("Key points", "要点"), content.points.map { p -> (listOfNotNull(p.lead, p.text)).joinToString(" ") }))
    }
    if (content.people.isNotEmpty()) {
        add(SummarySection(
            t("By person", "按人"),
            content.people.map { p -> p.name + t(": ", "：") + p.points.joinToString(t("; ", "；")) { it.text } },
        ))
    }
    if (content.actions.isNotEmpty()) {
        add(SummarySection(t("Next practice", "下次练习"), content.actions))
    }
}

/**
 * Characters not allowed in a file name: path separators, reserved characters
 * and control characters.
 */
private val FILE_UNSAFE = Regex("[/\\\\:*?\"<>|\\p{Cntrl}]")

/**
 * Turns a channel name into one file name part: unsafe characters are removed,
 * whitespace runs become a hyphen, and the result is cut to 40 chars without
 * splitting a surrogate pair.
 */
internal fun sanitizeSummaryFileName(channel: String): String {
    // Removal happens before trimming, so " My: Team  " becomes "My-Team".
    val safe = FILE_UNSAFE.replace(channel, "").trim().replace(Regex("\\s+"), "-")
    if (safe.length <= 40) return safe
    // If index 39 is a high surrogate, its low half would be cut off, so 39 chars are kept.
    val end = if (safe[39].isHighSurrogate()) 39 else 40
    return safe.substring(0, end)
}

/**
 * Builds the PDF file name from the sanitized channel ("pose" when empty) and the
 * date, placed by [format], with ".pdf" appended.
 */
fun summaryPdfFileName(
    channel: String,
    date: LocalDate,
    format: (String, String) -> String,
): String {
    // A channel that is empty after sanitizing falls back to "pose".
    val safe = sanitizeSummaryFileName(channel).ifEmpty { "pose" }
    // The date is inserted in its ISO-8601 text form.
    return format(safe, date.toString()) + ".pdf"
}
