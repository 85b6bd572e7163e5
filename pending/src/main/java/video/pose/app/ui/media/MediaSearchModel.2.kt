package video.pose.app.ui.media

import java.text.Normalizer
import java.util.Locale

private val CJK_RUN = Regex("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}]+")
private val TERM_SPLIT = Regex("[\\s,，。.!?！？、;；:：\"'“”‘’()（）\\[\\]【】]+")

/** [mediaSnippetRuns] 输入的一段命中；start/end 是 char offset（半开区间）。 */
typealias MediaSearchHit = Pair<Int, Int>

/** marks 为空时视为 passage 命中。 */
fun mediaIsPassageHit(marks: List<MediaSearchHit>): Boolean =
    marks.isEmpty()

/**
 * 把 snippet 按 `marks` 切成命中/非命中的 run。marks 先夹到 snippet 范围内，丢掉空区间，
 * 重叠或相接的区间合并；marks 为空时整段作为一个非命中 run。
 */
fun mediaSnippetRuns(snippet: String, marks: List<MediaSearchHit>): List<MediaSnippetRun> {
    val safe = snippet.length
    val ranges = marks
        .map { (s, e) -> s.coerceIn(0, safe) to e.coerceIn(0, safe) }
        .filter { (s, e) -> e > s }
        .sortedBy { it.first }
        // 重叠/相接合并。
        .fold(mutableListOf<MediaSearchHit>()) { acc, r ->
            val last = acc.lastOrNull()
            // `<=` also merges ranges that only touch, so (0,3) and (3,5) become one hit run (0,5)
            // instead of two adjacent ones.
            if (last != null && r.first <= last.second) {
                acc[acc.size - 1] = last.first to maxOf(last.second, r.second)
            } else {
                acc.add(r)
            }
            acc
        }
    val runs = mutableListOf<MediaSnippetRun>()
    var cursor = 0
    for ((start, end) in ranges) {
        // Ranges are sorted and non-overlapping here, so cursor only moves forward and each gap
        // becomes exactly one non-hit run.
        if (start > cursor) runs.add(MediaSnippetRun(snippet.substring(cursor, start), false))
        runs.add(MediaSnippetRun(snippet.substring(start, end), true))
        cursor = end
    }
    if (cursor < snippet.length) runs.add(MediaSnippetRun(snippet.substring(cursor), false))
    return runs
}

/** 把原始 query 解析成高亮 term（NFKC+lowercase、空白/标点切词、CJK 用 bigram），最多 24 个。 */
fun mediaQueryTerms(query: String): List<String> {
    val out = linkedSetOf<String>()
    Normalizer.normalize(query, Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT)
        .split(TERM_SPLIT)
        .filter { it.isNotEmpty() }
        .forEach { word ->
            // CJK run 去掉后，剩余的每段至少 2 字的子串当作一个 term。
            CJK_RUN.replace(word, " ").split(' ')
                .filter { it.length >= 2 }
                .forEach { out.add(it) }
            // 每个 CJK run 拆双字 bigram（≤2 字 run 整体作为一个 term）。
            CJK_RUN.findAll(word).forEach { match ->
                val chars = match.value
                if (chars.length <= 2) {
                    out.add(chars)
                } else {
                    // A run of n chars gives n-1 overlapping pairs; a three-char run "abc" yields
                    // "ab" and "bc".
                    for (i in 0..chars.length - 2) out.add(chars.substring(i, i + 2))
                }
            }
        }
    // The linked set keeps first-seen order, so the 24-term cap drops the terms found last.
    return out.take(24)
}

/**
 * 在 text 里找各 term 的命中区间（text/term 都按 NFKC+lowercase 匹配）；返回的 offset 指回原串，
 * 可直接用于高亮。
 */
fun mediaMarkRanges(text: String, terms: List<String>): List<MediaSearchHit> {
    if (text.isEmpty() || terms.isEmpty()) return emptyList()
    val normalized = java.lang.StringBuilder()
    val from = java.util.ArrayList<Int>()
    val to = java.util.ArrayList<Int>()
    var i = 0
    while (i < text.length) {
        val len = Character.charCount(text.codePointAt(i))
        val part = text.substring(i, i + len)
        val folded = Normalizer.normalize(part, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        // NFKC+lowercase 可能把 1 个字符转成多个 char，每个折叠后的 char 都记下它在原串中的区间。
        folded.forEach { _ -> from.add(i); to.add(i + len) }
        normalized.append(folded)
        i += len
    }
    // Regex alternation takes the first alternative that matches at a position, so longer terms
    // are tried first and win over their own prefixes.
    val sortedTerms = terms.sortedByDescending { it.length }
    val matcher = Regex(sortedTerms.joinToString("|") { Regex.escape(it) })
    // A match may end partway through a multi-char fold, so its end uses `to` of its last char and
    // the hit still spans the whole source character.
    return matcher.findAll(normalized)
        .filter { it.value.isNotEmpty() }
        .map { from[it.range.first] to to[it.range.last] }
        .toList()
}

/** 把 query 拆成高亮 term 后在 text 里匹配；没有任何命中时整段作为普通文本返回。 */
fun mediaHighlightQuery(text: String, query: String): List<MediaSnippetRun> {
    val terms = mediaQueryTerms(query)
    val ranges = mediaMarkRanges(text, terms)
    return if (ranges.isEmpty()) listOf(MediaSnippetRun(text, false)) else mediaSnippetRuns(text, ranges)
}

/**
 * 围绕最早命中截出至多 [max] 个 char 的摘录窗口，被截掉的一端加省略号；snippet≤max 时整段照旧。
 * 窗口起点 = 首命中前留 max/3 左文，命中靠后时起点被夹回，保证窗口填满；窗口边界不切断 surrogate pair。
 */
fun mediaExcerptRuns(snippet: String, marks: List<MediaSearchHit>, max: Int = 44): List<MediaSnippetRun> {
    val runs = mediaSnippetRuns(snippet, marks)
    val total = snippet.length
    if (total <= max) return runs
    val firstHit = marks.minOfOrNull { it.first }?.coerceAtLeast(0) ?: 0
    val desired = (firstHit - max / 3).coerceAtLeast(0)
    var start = desired
    var end = minOf(total, start + max)
    // Start is recomputed from end so a late hit still gets a full window; total 100, max 44,
    // firstHit 90 gives 56..100.
    start = (end - max).coerceAtLeast(0)
    // 窗口边界不落在 surrogate pair 中间。
    if (start > 0 && snippet[start].isLowSurrogate()) start += 1
    if (end < total && snippet[end - 1].isHighSurrogate()) end -= 1

    val out = mutableListOf<MediaSnippetRun>()
    var pos = 0
    for (r in runs) {
        val s = maxOf(start, pos)
        val e = minOf(end, pos + r.text.length)
        if (e > s) out.add(MediaSnippetRun(snippet.substring(s, e), r.hit))
        pos += r.text.length
    }
    if (start > 0 && out.isNotEmpty()) out[0] = out[0].copy(text = "…${out[0].text}")
    if (end < total && out.isNotEmpty()) out[out.lastIndex] = out.last().copy(text = "${out.last().text}…")
    return out
}
