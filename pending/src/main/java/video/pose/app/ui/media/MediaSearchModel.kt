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

/**
 * Drives media search: local name hits, the debounced remote search, paging and the recent queries.
 */
class MediaSearchModel(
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
                nameHits = if (it.filters.favorites) emptyList() else nameHits(v),
                items = emptyList(),
                phase = if (longEnough(v) || (v.isBlank() && it.filters.favorites)) MediaPhase.LOADING else MediaPhase.IDLE,
                hasMore = false,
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
            it.copy(filters = f, nameHits = if (f.favorites) emptyList() else nameHits(it.query), items = emptyList(), hasMore = false, loadingMore = false)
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
        job = scope.launch {
            val r = call(base.copy(cursor = c))
            if (r is MediaSearchFetch.Answer) {
                cursor = r.answer.nextCursor
                _state.update {
                    it.copy(
                        items = it.items + visible(r.answer.items.filter { i -> i.key !in it.items.mapTo(HashSet()) { x -> x.key } }),
                        hasMore = cursor != null,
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
            _state.update { it.copy(phase = MediaPhase.IDLE, offline = true, items = emptyList(), hasMore = false) }
            return false
        }
        val req = build(q, s.filters, semantic)
        // The request is kept so loadMore can ask for the next page with the same query and
        // filters.
        last = req
        // A quiet run leaves the offline flag as it was.
        if (!quiet) _state.update { it.copy(phase = MediaPhase.LOADING, offline = false) } else _state.update { it.copy(phase = MediaPhase.LOADING) }
        val r = call(req)
        if (r is MediaSearchFetch.Answer) {
            cursor = r.answer.nextCursor
            _state.update { it.copy(phase = MediaPhase.DONE, items = visible(r.answer.items), hasMore = cursor != null) }
            return true
        }
        if (quiet) {
            // Leave the keyword results on screen.
            _state.update { it.copy(phase = MediaPhase.DONE) }
        } else {
            // Connectivity is checked again so a connection lost during the call shows as offline
            // rather than as a plain failure.
            _state.update { it.copy(phase = MediaPhase.FAILED, offline = !isOnline(), hasMore = false) }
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
        val channels: MediaChannels
        val escape: Boolean
        when (f.scope) {
            MediaScope.ChannelAll -> {
                // Here is empty when there is no current channel.
                channels = MediaChannels.Ids(here)
                escape = true
            }
            // Escapes only when there is no current channel.
            MediaScope.ChannelDocs -> {
                channels = MediaChannels.Ids(here)
                escape = here.isEmpty()
            }
            MediaScope.Mine -> {
                channels = MediaChannels.Mine
                escape = true
            }
            // No ids are sent for every channel.
            MediaScope.All -> {
                channels = MediaChannels.Ids(emptyList())
                escape = true
            }
        }
        // Custom dates take precedence over the date chip.
        val (from, to) = f.customDates?.bounds(zone()) ?: range(f.date)
        return MediaSearchRequest(
            query = q,
            channels = channels,
            channelEscape = escape,
            semantic = semantic,
            mediaTypes = (f.type as? MediaTypeChoice.Item)?.let { listOf(it.wire) } ?: emptyList(),
            users = listOfNotNull(f.person?.id),
            from = from,
            to = to,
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
        _state.update { it.copy(phase = MediaPhase.IDLE, items = emptyList(), hasMore = false, offline = false) }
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
