package video.pose.app.captions

import java.time.Instant
import java.time.ZoneId
import video.pose.core.i18n.Langs

private val LISTED = setOf(
    CaptionStatus.READY,
    CaptionStatus.EMPTY,
    CaptionStatus.PENDING,
)

private val CJK = Regex(
    "[\\u3040-\\u30ff\\u3400-\\u9fff\\uac00-\\ud7af\\uf900-\\ufaff\\uff00-\\uffef]"
)

fun videoDocLanguages(rows: List<VideoDocItem>, asked: String?): VideoDocLanguages? {
    // Only the first row's versions count.
    val languages = rows.firstOrNull()?.langs.orEmpty()
    // Without a version marked as source there is nothing to show, so the result is null.
    val source = languages.firstOrNull { it.source }?.lang ?: return null
    val listed = languages
        .filter { it.source || it.status in LISTED }
        .map { VideoDocLanguages.Version(it.lang, it.source, !it.source && it.status == CaptionStatus.PENDING) }
        .toMutableList()
    // A requested language is offered even when no row lists it, as neither source nor pending.
    if (asked != null && listed.none { it.code == asked }) {
        listed += VideoDocLanguages.Version(asked, false, false)
    }
    val existing = listed.map { it.code }.toSet()
    return VideoDocLanguages(
        asked ?: source,
        listed,
        CAPTION_MENU_CODES.filter { it !in existing },
    )
}

fun VideoDoc.shown(): VideoDocShown {
    return VideoDocShown(
        title,
        null,
        summary,
        null,
        points.map { VideoDocShownLine(it.ms, it.text) },
        transcript.map { VideoDocShownLine(it.ms, it.text) },
    )
}

/** Joins one segment of translation onto another. A space separates
 *  words only when neither side sits at a CJK boundary. */
private fun joinText(a: String, b: String): String {
    if (a.isEmpty()) return b
    val tail = a.last()
    if (tail.toString().matches(CJK) || b.firstOrNull()?.toString()?.matches(CJK) == true) return a + b
    return "$a $b"
}

/** Pairs the source document with a translation. Outline points are
 *  matched by index when both lists have the same size, otherwise by
 *  timestamp. Each translated transcript line is joined onto the last
 *  source paragraph starting at or before it, or the first paragraph
 *  when none does. */
fun videoDocBilingual(source: VideoDoc, translation: VideoDoc): VideoDocShown {
    val targetPoints = if (translation.points.size == source.points.size) {
        source.points.mapIndexed { index, line -> line to translation.points[index].text }
    } else {
        // Needs an exact `ms` match; an unmatched point gets null text.
        source.points.map { line -> line to translation.points.firstOrNull { it.ms == line.ms }?.text }
    }

    // For every translation line, find the last source paragraph that
    // starts at or before it and append the text there.
    val bodies = Array(source.transcript.size) { "" }
    // With no source paragraphs there is nowhere to attach text, so the whole translated
    // transcript is dropped.
    if (bodies.isNotEmpty()) {
        for (target in translation.transcript) {
            var at = 0
            // Each scan restarts at paragraph 0, so a line timed before every paragraph lands on
            // the first. With paragraphs at 0, 5000 and 9000 ms, a line at 6000 joins index 1.
            while (at + 1 < source.transcript.size && source.transcript[at + 1].ms <= target.ms) at++
            bodies[at] = joinText(bodies[at], target.text)
        }
    }

    // A paragraph with no joined translation gets null rather than an empty string.
    val paragraphs = source.transcript.mapIndexed { index, line ->
        line to bodies[index].takeIf { it.isNotEmpty() }
    }

    return VideoDocShown(
        source.title,
        translation.title,
        source.summary,
        translation.summary,
        targetPoints.map { (line, text) -> VideoDocShownLine(line.ms, line.text, text) },
        paragraphs.map { (line, text) -> VideoDocShownLine(line.ms, line.text, text) },
    )
}

/** Docs are being generated, or some version is still pending. */
fun VideoDocsState.pending(): Boolean {
    if (generating) return true
    // A missing answer counts as not pending.
    return answer?.docs?.any { it.status == CaptionStatus.PENDING } == true
}

/** A media clock as `mm:ss`. */
fun videoDocClock(ms: Long): String =
    (ms.coerceAtLeast(0) / 1000).let { "%02d:%02d".format(it / 60, it % 60) }

/** The paragraph a playback instant sits inside, as an index into the
 *  list that drew it — the last one starting at or before [sourceMs]
 *  (`ms` is the paragraph's start in source time) — or null before the
 *  first. */
fun videoDocParagraphAt(paragraphs: List<VideoDocLine>, sourceMs: Long): Int? {
    var at: Int? = null
    for (index in paragraphs.indices) {
        // Stopping early relies on paragraphs sorted by ascending `ms`.
        if (paragraphs[index].ms > sourceMs) break
        at = index
    }
    return at
}

/** A code's own name in its own script. Languages the app knows are
 *  printed in their native form; the rest are printed bare. */
fun captionLanguageName(code: String?): String = when {
    code == null -> ""
    Langs.isLang(code) -> Langs.native(code)
    code == "ar" -> "العربية"
    else -> code
}

/** The line under a video's title in the document: which run it came
 *  from, when it was recorded, and how long it runs. Blank parts are
 *  dropped rather than padded. */
fun videoDocMeta(runTitle: String, startedAtMs: Long?, durationMs: Long): String =
    listOfNotNull(
        runTitle.takeIf { it.isNotBlank() },
        startedAtMs?.let {
            // Uses the device's time zone, so the same recording can show different dates on
            // different devices.
            Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        },
        videoDocClock(durationMs),
    ).joinToString(" · ")

/** The document as Markdown. */
fun videoDocMarkdown(doc: VideoDoc, meta: String, notice: String): String = buildString {
    append("# ").append(doc.title).append('\n')
    if (meta.isNotBlank()) append(meta).append('\n')
    append('\n').append(doc.summary).append('\n')

    if (doc.points.isNotEmpty()) {
        append('\n').append("## 要点\n")
        for (point in doc.points) {
            append("- [").append(videoDocClock(point.ms)).append("] ")
                .append(point.text).append('\n')
        }
    }
    if (doc.transcript.isNotEmpty()) {
        append('\n').append("## 全文\n")
        for (paragraph in doc.transcript) {
            append("**").append(videoDocClock(paragraph.ms)).append("** ")
                .append(paragraph.text).append('\n')
        }
    }
    // Underscores set the notice in italics. A blank notice still writes the pair.
    append('\n').append('_').append(notice).append('_').append('\n')
}
