/*
 * Builds one-line pin previews and runs word searches over talk rows. A preview uses a bracketed
 * label chosen by row kind, plus the first non-blank text line with any mention-token match
 * replaced by "@". Search folds the query and each row's text the same way, then keeps rows that
 * contain every query word.
 */
package video.pose.app.ui.talk

import java.text.Normalizer
import java.util.Locale

import video.pose.app.chat.ChatEnvelope
import video.pose.app.ui.t

/**
 * For example, "\n  hi there \nnext" yields "hi there", while null or all-blank text yields an
 * empty string.
 */
private fun talkPinPreviewFirstLine(text: String?): String {
    val line = (text ?: "").lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
    return ChatEnvelope.MENTION_TOKEN.replace(line, "@")
}

fun talkPinPreview(row: TalkRow): String =
    when (row.kind) {
        "comparison" -> row.comparison?.title ?: t("[Comparison]", "[对比]")
        "picture" -> "${t("[Picture]", "[图片]")} ${talkPinPreviewFirstLine(row.text)}".trim()
        "run" -> t("[Video]", "[视频]")
        "link" -> "${t("[Link]", "[链接]")} ${row.link?.title ?: talkPinPreviewFirstLine(row.text)}"
        "voice" -> t("[Voice]", "[语音]")
        else -> talkPinPreviewFirstLine(row.text)
    }.trim()

/**
 * NFD splits accented letters into combining marks that the regex drops, so "Café" folds to
 * "cafe".
 */
fun talkSearchFold(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)

fun talkSearchText(row: TalkRow, nameOf: (String) -> String?): String =
    listOf(
        row.text?.let { ChatEnvelope.stripMentions(it, nameOf) }.orEmpty(),
        row.link?.let { listOfNotNull(it.title, it.author).joinToString(" ") }.orEmpty(),
    ).filter { it.isNotBlank() }.joinToString(" ")

fun talkSearch(rows: List<TalkRow>, query: String, nameOf: (String) -> String?): List<TalkRow> {
    val words = talkSearchFold(query).split(' ', '\t').filter { it.isNotEmpty() }
    if (words.isEmpty()) return emptyList()
    // Matches come back in reverse input order, and rows of kind "withdraw" are always skipped.
    return rows.asReversed().filter { row ->
        row.kind != "withdraw" && talkSearchFold(talkSearchText(row, nameOf)).let { text -> words.all(text::contains) }
    }
}
