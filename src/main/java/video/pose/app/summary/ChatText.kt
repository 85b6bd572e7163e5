package video.pose.app.summary

import video.pose.app.ui.t
import video.pose.core.i18n.Langs

// A small markdown reader for the chat's text: paragraphs, list items (numbered ones keep the
// source's number), `#` headings shown bold, **bold**, `[N]` citation markers and
// [label](https://…) links. Anything else falls through as plain text.

private val BULLET = Regex("""^\s{0,3}(?:(\d{1,3})\.|-|\*|•)\s+(.*)$""")
private val LONE_MARKER = Regex("""^\s*[-*•]+\s*$""")
private val HEADING = Regex("""^\s{0,3}#{1,4}\s+(.*)$""")
private val INLINE = Regex("""\*\*(.+?)\*\*|\[\^?(\d{1,2})]|\[([^\]\n]{1,200})]\((https?://[^)\s]{1,2000})\)""")

/**
 * Replaces every alias's `from` in [text] with its `to`, ignoring case. A name that starts with
 * a non-Han letter or digit only matches as a whole word; other names match anywhere.
 */
fun aliased(text: String, aliases: List<ChatAlias>): String =
    aliases.fold(text) { acc, alias ->
        val from = alias.from
        val pattern =
            if (from.first().isLetterOrDigit() &&
                Character.UnicodeScript.of(from.first().code) != Character.UnicodeScript.HAN
            ) {
                val c = """\p{L}\p{N}"""
                Regex("""(?<![$c])${Regex.escape(from)}(?![$c])""", RegexOption.IGNORE_CASE)
            } else {
                Regex(Regex.escape(from), RegexOption.IGNORE_CASE)
            }
        pattern.replace(acc) { alias.to }
    }

/**
 * Shortens a point's lead into a chip topic: trailing full stops are dropped, text with Han
 * characters is cut to 14 characters, other text longer than 30 is cut to 30, at the last space
 * when that falls at 12 or later. Returns null when nothing is left.
 */
fun chipTopic(text: String): String? {
    val trimmed = text.trim().trimEnd('.', '。').trim()
    if (trimmed.isEmpty()) return null
    if (trimmed.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }) {
        return trimmed.take(14)
    }
    if (trimmed.length <= 30) return trimmed
    val cut = trimmed.take(30)
    val atWord = cut.lastIndexOf(' ')
    return if (atWord >= 12) cut.substring(0, atWord).trimEnd() else cut.trimEnd()
}

/**
 * Suggested chips for the open chat: "Summarize now" when nothing is written yet and [canMake];
 * on a written page a "write it in …" chip when the source language differs from [uiLang], else
 * "Make it shorter"; a question about the first person (or a generic one); and a practice chip
 * for the first point's topic. Display names go through [aliases] first.
 */
fun chatChips(
    page: DaySummaryPage?,
    sourceLang: String?,
    uiLang: String,
    canMake: Boolean = false,
    aliases: List<ChatAlias> = emptyList(),
): List<ChatChip> {
    val chips = mutableListOf<ChatChip>()
    val content = page?.content
    if (content == null && canMake) {
        chips += ChatChip(t("Summarize now", "立即总结"), makeNow = true)
    }
    if (content != null) {
        val lang = sourceLang ?: page?.language
        chips +=
            if (lang != null && Langs.baseOf(lang) != Langs.baseOf(uiLang)) {
                ChatChip(
                    t("Write it in {language}", "用{language}写", "language" to Langs.native(Langs.baseOf(uiLang))),
                    edit = true,
                )
            } else {
                ChatChip(t("Make it shorter", "精简一下"), edit = true)
            }
    }
    val person = content?.people?.firstOrNull()?.name?.let { aliased(it, aliases) }
    chips +=
        ChatChip(
            text =
                if (person != null) {
                    t("{name}'s recent progress", "{name}最近进展怎么样", "name" to person)
                } else {
                    t("What drill did we do last time?", "上次讲的练习是什么")
                },
        )
    // The topic comes from the first point: its lead, else its text.
    val topic = content?.points?.firstOrNull()?.let { it.lead ?: it.text }?.let { aliased(it, aliases) }
    val topicLabel = topic?.let { chipTopic(it) }
    if (topicLabel != null) {
        chips +=
            ChatChip(
                text = t("How to practise {lead}", "怎么练 {lead}", "lead" to topicLabel),
            )
    } else if (person != null) {
        chips += ChatChip(t("What drill did we do last time?", "上次讲的练习是什么"))
    }
    return chips
}

/**
 * Reads an assistant message's [text] into blocks (paragraphs, headings and list items) with spans
 * (plain/`**bold**`, `[N]` markers, web links of the [label](https://…) shape).
 */
fun chatMarkdown(text: String): List<ChatBlock> {
    val blocks = mutableListOf<ChatBlock>()
    val paragraph = StringBuilder()

    fun flush() {
        if (paragraph.isNotBlank()) blocks += ChatBlock(inline(paragraph.toString().trim()))
        paragraph.setLength(0)
    }

    text.replace("\r\n", "\n").split('\n').forEach { line ->
        val bullet = BULLET.matchEntire(line)
        // A lone bullet marker without its text yet ends the paragraph like a blank line.
        val heading = HEADING.matchEntire(line)
        when {
            line.isBlank() || LONE_MARKER.matches(line) -> flush()
            // A `#` heading becomes a bold block, never shown raw.
            heading != null -> {
                flush()
                blocks += ChatBlock(inline(heading.groupValues[1].trim()).map { span ->
                    if (span is ChatSpan.Text) span.copy(bold = true) else span
                })
            }
            bullet != null -> {
                flush()
                val number = bullet.groupValues[1]
                blocks += ChatBlock(
                    inline(bullet.groupValues[2].trim()),
                    bullet = if (number.isNotEmpty()) "$number." else "",
                )
            }
            else -> {
                if (paragraph.isNotEmpty()) paragraph.append('\n')
                paragraph.append(line)
            }
        }
    }
    flush()
    return blocks
}

private fun inline(text: String): List<ChatSpan> {
    val spans = mutableListOf<ChatSpan>()
    var cursor = 0
    INLINE.findAll(text).forEach { match ->
        inlinePlain(spans, text.substring(cursor, match.range.first))
        val bold = match.groups[1]
        val citation = match.groups[2]
        val link = match.groups[3]
        when {
            bold != null ->
                inline(bold.value).forEach { inner ->
                    // Spans inside **…** turn bold; a citation stays as it is.
                    spans +=
                        when (inner) {
                            is ChatSpan.Text -> inner.copy(bold = true)
                            is ChatSpan.Link -> inner.copy(bold = true)
                            is ChatSpan.Marker -> inner
                        }
                }
            citation != null -> spans += ChatSpan.Marker(citation.value.toInt())
            link != null -> spans += ChatSpan.Link(link.value.replace("*", ""), match.groups[4]!!.value)
        }
        cursor = match.range.last + 1
    }
    inlinePlain(spans, text.substring(cursor))
    return spans
}

private fun inlinePlain(
    spans: MutableList<ChatSpan>,
    text: String,
    bold: Boolean = false,
) {
    val clean = text.replace("*", "")
    if (clean.isNotEmpty()) spans += ChatSpan.Text(clean, bold = bold)
}

/** The user-facing sentence for a live stage. */
fun chatStageText(stage: ChatStage): String =
    when (stage.kind) {
        ChatStageKind.READING -> t("Reading…", "正在查看…")
        ChatStageKind.REMEMBERING -> t("Remembering…", "正在整理…")
        ChatStageKind.WEB ->
            when {
                stage.found != null ->
                    t("Web · {n} results", "搜索网页 · {n} 个结果", "n" to stage.found)
                stage.topic != null ->
                    t("Searching the web · “{topic}”", "正在上网搜索 · “{topic}”", "topic" to stage.topic)
                else -> t("Searching the web…", "正在上网搜索…")
            }
        ChatStageKind.SEARCHING ->
            stage.found?.let { t("Channel · {n} found", "搜索频道 · {n} 条", "n" to it) }
                ?: t("Searching channel…", "正在检索频道…")
        ChatStageKind.EDITING -> t("Editing…", "正在修改…")
        ChatStageKind.WRITING -> t("Writing…", "正在写…")
        ChatStageKind.ACTING -> t("Working…", "正在处理…")
    }
