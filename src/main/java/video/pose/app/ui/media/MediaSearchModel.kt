package video.pose.app.ui.media

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.text.Normalizer
import java.util.Locale

/**
 * Drives media search: local name hits, the debounced remote search, paging and the recent queries.
 */
internal class MediaSearchModel(
    private val scope: CoroutineScope,
    private val remote: MediaSearchRemote,
    private val names: MediaNameCatalog,
    private val recents: MediaRecents,
    private val currentChannel: String?,
    private val isOnline: () -> Boolean = { true },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) {
    // Recents are read once here and re-read only after this model changes them.
    private val _state = MutableStateFlow(MediaSearchState(recents = recents.list()))
    val state: StateFlow<MediaSearchState> = _state.asStateFlow()

    private var job: Job? = null
    private var cursor: String? = null
    private var last: MediaSearchRequest? = null

    /** Typing. Recomputes local name hits at once and debounces the remote keyword search. */
    fun setQuery(text: String) {
        // A pending debounce or search for the old text is cancelled so its results cannot
        // overwrite the new query.
        job?.cancel()
        // Queries are capped at 200 characters.
        val v = text.take(200)
        cursor = null
        last = null
        _state.update {
            // A kind chip only applies to a query, so it is cleared once the query is blank.
            val f = if (v.isBlank() && it.filters.type is MediaTypeChoice.Kind) {
                it.filters.copy(type = null)
            } else {
                it.filters
            }
            it.copy(
                query = v,
                filters = f,
                names = if (it.filters.favorites) emptyList() else nameHits(v),
                items = emptyList(),
                phase = if (longEnough(v) || (v.isBlank() && it.filters.favorites)) MediaPhase.LOADING else MediaPhase.IDLE,
                canMore = false,
                loadingMore = false,
            )
        }
        // With nothing askable, old results are cleared and no search is launched.
        if (!_state.value.askable) {
            clearResults()
            return
        }
        job = scope.launch { typed() }
    }

    /** Searches immediately (no debounce) and records the query. */
    fun submit() {
        val q = _state.value.query.trim()
        if (!_state.value.askable) return
        if (longEnough(q)) {
            recents.add(q)
            refreshRecents()
        }
        job?.cancel()
        job = scope.launch { run(semantic = true) }
    }

    /** Records the current query as a recent one. */
    fun commit() {
        val q = _state.value.query.trim()
        if (longEnough(q)) {
            recents.add(q)
            refreshRecents()
        }
    }

    /** Retry after an error, re-asking for the current search. */
    fun retry() {
        job?.cancel()
        if (_state.value.askable) {
            job = scope.launch { run(semantic = true) }
        }
    }

    fun setFilters(requested: MediaFilters) {
        // The same rule as setQuery applies: a kind chip is dropped while the query is blank.
        val f = if (_state.value.query.isBlank() && requested.type is MediaTypeChoice.Kind) {
            requested.copy(type = null)
        } else {
            requested
        }
        job?.cancel()
        cursor = null
        last = null
        _state.update {
            it.copy(filters = f, names = if (f.favorites) emptyList() else nameHits(it.query), items = emptyList(), canMore = false, loadingMore = false)
        }
        if (_state.value.askable) {
            job = scope.launch { run(semantic = true) }
        } else {
            clearResults()
        }
    }

    /**
     * Re-runs the current ⭐ search, and only the ⭐ one.
     */
    fun refreshFavorites() {
        // Re-applying the unchanged filters resets paging and restarts the search.
        if (_state.value.filters.favorites && _state.value.askable) setFilters(_state.value.filters)
    }

    fun update(change: (MediaFilters) -> MediaFilters) = setFilters(change(_state.value.filters))

    fun removeRecent(q: String) {
        recents.remove(q)
        refreshRecents()
    }

    fun clearRecents() {
        recents.clear()
        refreshRecents()
    }

    fun loadMore() {
        val s = _state.value
        val c = cursor ?: return
        val base = last ?: return
        // Paging only continues a finished search and never runs two page loads at once; a null
        // cursor means there are no more pages.
        if (s.phase != MediaPhase.DONE || s.loadingMore) return
        _state.update { it.copy(loadingMore = true) }
        job?.cancel()
        job = scope.launch {
            val r = call(base.copy(cursor = c))
            if (r is MediaSearchFetch.Answer) {
                cursor = r.answer.nextCursor
                _state.update {
                    it.copy(
                        items = it.items + visible(r.answer.items.filter { i -> i.key !in it.items.mapTo(HashSet()) { x -> x.key } }),
                        canMore = cursor != null,
                        loadingMore = false,
                    )
                }
            } else {
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    private suspend fun typed() {
        delay(KEYWORD_MS)
        val ran = run(semantic = false)
        // The semantic pass is skipped when the keyword pass failed or was skipped offline, and
        // when the query is blank.
        if (!ran || _state.value.query.isBlank()) return
        // Quiet: the keyword results stay on screen while the semantic pass runs.
        delay(SEMANTIC_MS - KEYWORD_MS)
        run(semantic = true, quiet = true)
    }

    /**
     * Runs one search. Offline it is skipped and reported as offline rather than as "no results"; a quiet run that
     * fails keeps the list in hand instead of showing an error.
     */
    private suspend fun run(semantic: Boolean, quiet: Boolean = false): Boolean {
        val s = _state.value
        val q = s.query.trim()
        if (!isOnline()) {
            _state.update { it.copy(phase = MediaPhase.IDLE, offline = true, items = emptyList(), canMore = false) }
            return false
        }
        val req = build(q, s.filters, semantic)
        // A quiet run leaves the offline flag as it was.
        if (!quiet) _state.update { it.copy(phase = MediaPhase.LOADING, offline = false) } else _state.update { it.copy(phase = MediaPhase.LOADING) }
        val r = call(req)
        if (r is MediaSearchFetch.Answer) {
            // The request is kept so loadMore can ask for the next page with the same query and
            // filters.
            last = req
            cursor = r.answer.nextCursor
            _state.update { it.copy(phase = MediaPhase.DONE, items = visible(r.answer.items), canMore = cursor != null) }
            return true
        }
        if (quiet) {
            // Leave the keyword results on screen.
            _state.update { it.copy(phase = MediaPhase.DONE) }
        } else {
            // Connectivity is checked again so a connection lost during the call shows as offline
            // rather than as a plain failure.
            _state.update { it.copy(phase = MediaPhase.FAILED, offline = !isOnline(), canMore = false) }
        }
        return false
    }

    /** Turns any failure other than cancellation into a transient result. */
    private suspend fun call(request: MediaSearchRequest): MediaSearchFetch<MediaSearchPage> = try {
        remote.search(request)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        MediaSearchFetch.Transient
    }

    /**
     * With a query and a kind chip chosen, keeps only the matches on that kind's field.
     */
    private fun visible(items: List<MediaSearchItem>): List<MediaSearchItem> {
        // Without a query, no field filtering applies.
        if (_state.value.query.isBlank()) return items
        val kind = _state.value.filters.type as? MediaTypeChoice.Kind ?: return items
        // A kind with no field leaves the items unfiltered.
        val field = kind.field ?: return items
        return items.mapNotNull { item ->
            val kept = item.matches.filter { it.field == field }
            // An item with no match left on the chosen field is dropped.
            if (kept.isEmpty()) null else item.copy(matches = kept)
        }
    }

    fun build(q: String, f: MediaFilters, semantic: Boolean): MediaSearchRequest {
        val here = listOfNotNull(currentChannel)
        // Here is empty when there is no current channel; PUBLIC asks the public library alone.
        val channels = when (f.scope) {
            MediaScope.BOTH, MediaScope.CHANNEL -> MediaChannels.Ids(here)
            MediaScope.PUBLIC -> MediaChannels.Ids(emptyList())
            MediaScope.ALL -> MediaChannels.Mine
        }
        // Custom dates take precedence over the date chip.
        val (from, to) = f.customDates?.bounds(zone()) ?: range(f.date)
        return MediaSearchRequest(
            q = q,
            channels = channels,
            public = f.scope != MediaScope.CHANNEL,
            semantic = semantic,
            types = (f.type as? MediaTypeChoice.Item)?.let { listOf(it.wire) } ?: emptyList(),
            people = listOfNotNull(f.person?.id),
            fromMs = from,
            toMs = to,
            folder = f.folder?.let { MediaFolderRef(it.scope, it.id) },
            limit = PAGE,
            favorites = f.favorites,
        )
    }

    /**
     * Resolves a date choice to an epoch range in the user's own zone.
     */
    private fun range(date: MediaDate?): Pair<Long?, Long?> {
        // No date choice leaves both ends open.
        if (date == null) return null to null
        val z = zone()
        val today = Instant.ofEpochMilli(now()).atZone(z).toLocalDate()
        val start = when (date) {
            MediaDate.TODAY -> today
            // Start of this week: the most recent Monday on or before today.
            MediaDate.WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            MediaDate.MONTH -> today.withDayOfMonth(1)
        }
        val from = start.atStartOfDay(z).toInstant().toEpochMilli()
        // The range ends at midnight starting tomorrow, so all of today is covered. On Wednesday
        // the 10th, WEEK runs from Monday the 8th 00:00 to Thursday the 11th 00:00.
        val to = today.plusDays(1).atStartOfDay(z).toInstant().toEpochMilli()
        return from to to
    }

    private fun nameHits(q: String): List<MediaNameHit> {
        val text = q.trim()
        if (text.isEmpty()) return emptyList()
        return names.names(text, NAMES)
    }

    private fun clearResults() {
        cursor = null
        last = null
        _state.update { it.copy(phase = MediaPhase.IDLE, items = emptyList(), canMore = false, offline = false) }
    }

    private fun refreshRecents() = _state.update { it.copy(recents = recents.list()) }

    companion object {
        const val KEYWORD_MS = 300L
        const val SEMANTIC_MS = 600L
        const val PAGE = 20
        const val NAMES = 5
        const val RECENTS = 10

        // A single CJK character is long enough to search for.
        private val CJK = setOf(
            Character.UnicodeScript.HAN,
            Character.UnicodeScript.HIRAGANA,
            Character.UnicodeScript.KATAKANA,
            Character.UnicodeScript.HANGUL,
        )

        fun longEnough(q: String): Boolean {
            val t = q.trim()
            // "a" is too short, while "ab" or the single character "猫" is long enough.
            return t.length >= 2 || (t.length == 1 && isCjk(t[0]))
        }

        // Checked by Unicode script, not by block.
        private fun isCjk(c: Char): Boolean = Character.UnicodeScript.of(c.code) in CJK
    }
}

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
