package video.pose.app.summary

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the summary tab of the group on screen: the index of summarized days ([loadIndex]), the day
 * shown and its answer, generating, deleting, the auto setting and the month info of the day picker.
 * Results are tagged with [generation] (group changes) and the day they were asked for; stale ones are
 * dropped.
 */
class SummaryTabController(
    internal val remote: DaySummariesRemote,
    private val scope: CoroutineScope,
    internal val language: () -> String?,
    internal val zone: () -> ZoneId,
    private val clock: () -> Long,
    internal val onNewest: (group: String, updatedAt: Long) -> Unit,
    internal val onEnabled: (Boolean) -> Unit,
    private val onRendered: (group: String, dayStartMs: Long, previous: Long, current: Long) -> Unit,
) {
    internal val _state = MutableStateFlow(SummaryTabState())
    val state: StateFlow<SummaryTabState> = _state.asStateFlow()

    internal var generation = 0L
    /** The device's today when the index was last loaded; a new day reloads it on [resumed]. */
    internal var indexDay: LocalDate? = null
    var visible = false
        private set
    private var loading: Job? = null

    internal fun today(zone: ZoneId): LocalDate = dayOf(clock(), zone)

    /** The tab shows [group] (null: none); [wanted] picks the day to land on. */
    fun show(group: String?, wanted: SummaryWanted?) {
        visible = true
        val s = _state.value
        if (group != null && group == s.group && s.indexLoaded) {
            if (wanted != null) open(wanted) else hint()
            return
        }
        load(group, wanted)
    }

    fun hide() {
        visible = false
    }

    private fun load(group: String?, wanted: SummaryWanted?) {
        generation++
        loading?.cancel()
        _state.value = SummaryTabState(group = group, zone = zone())
        val at = generation
        if (group != null) loading = scope.launch { loadIndex(false, group, at, wanted) }
    }

    fun open(wanted: SummaryWanted) {
        val s = _state.value
        if (!s.indexLoaded) return load(s.group, wanted)
        s.resolve(wanted)?.let(::open)
    }

    fun open(date: LocalDate) = open(SummaryWanted.Date(date))

    fun open(day: SummaryDay) {
        _state.update {
            it.copy(
                day = day, answer = null, held = null, failed = false, queryFailed = false, generating = false,
                picked = if (it.days.any { d -> d.startMs == day.startMs }) it.picked else it.picked + day,
            )
        }
        query()
    }

    /** Reads the answer of the day on screen. */
    internal fun query() {
        val s = _state.value
        val group = s.group ?: return
        val day = s.day ?: return
        val at = generation
        _state.update { it.copy(querying = true) }
        scope.launch {
            val r = remote.query(group, day, language())
            if (at != generation || _state.value.day != day) return@launch
            when (r) {
                is DaySummariesFetch.Answer -> _state.update {
                    it.copy(answer = r.answer, querying = false, queryFailed = false, unconfigured = false)
                }
                DaySummariesFetch.Gone -> _state.update {
                    it.copy(answer = DaySummariesAnswer(true, false, 0, emptyList(), DayContent.NONE), querying = false, queryFailed = false)
                }
                is DaySummariesFetch.Unconfigured -> {
                    onEnabled(false)
                    _state.update { it.copy(querying = false, unconfigured = true) }
                }
                else -> _state.update { it.copy(querying = false, queryFailed = true, held = it.presentation.page ?: it.held) }
            }
        }
    }

    /** Generates (or regenerates) the summary of the day on screen. */
    fun update() {
        val s = _state.value
        val group = s.group ?: return
        val day = s.day ?: return
        if (s.generating) return
        val previous = s.presentation.page?.version?.takeIf { it > 0 }
        val at = generation
        _state.update { it.copy(generating = true, failed = false, held = it.presentation.page ?: it.held) }
        scope.launch {
            val r = remote.generate(group, day, language(), previous)
            if (at != generation || _state.value.day != day) return@launch
            when (r) {
                is DaySummariesFetch.Answer -> {
                    _state.update { it.copy(answer = r.answer, generating = false, held = null, queryFailed = false) }
                    val row = r.answer.summaries.firstOrNull()
                    if (row != null) {
                        onNewest(group, row.updatedAt)
                        if (previous != null && row.version != previous) onRendered(group, day.startMs, previous, row.version)
                    }
                    loadIndex(true, group, at, null)
                }
                DaySummariesFetch.TooLittle -> _state.update { it.copy(generating = false, held = null, toast = SummaryToast.TOO_LITTLE) }
                DaySummariesFetch.TooMany -> _state.update { it.copy(generating = false, held = null, toast = SummaryToast.TOO_MANY) }
                DaySummariesFetch.Moved -> {
                    _state.update { it.copy(generating = false, held = null) }
                    query()
                }
                is DaySummariesFetch.Unconfigured -> {
                    onEnabled(false)
                    _state.update { it.copy(generating = false, unconfigured = true) }
                }
                else -> _state.update { it.copy(generating = false, failed = true) }
            }
        }
    }

    /** Retries what failed: the index when it never loaded, else the day on screen. */
    fun retry() {
        val s = _state.value
        if (!s.indexLoaded || s.indexFailed) return load(s.group, s.day?.let { SummaryWanted.Start(it.startMs) })
        _state.update { it.copy(failed = false, queryFailed = false) }
        query()
    }

    /** Forgets the summary of the day on screen. */
    fun delete() {
        val s = _state.value
        val group = s.group ?: return
        val day = s.day ?: return
        val at = generation
        scope.launch {
            val r = remote.delete(group, day.startMs)
            if (at != generation) return@launch
            if (r is DaySummariesFetch.Answer) {
                _state.update {
                    val same = it.day == day
                    it.copy(items = it.items.filter { i -> i.dayStartMs != day.startMs }, answer = if (same) null else it.answer, held = if (same) null else it.held)
                }
                if (_state.value.day == day) query()
            } else {
                _state.update { it.copy(toast = SummaryToast.DELETE_FAILED) }
            }
        }
    }

    /** The owner turns the daily automatic summary on or off. */
    fun setAuto(on: Boolean) {
        val group = _state.value.group ?: return
        val at = generation
        scope.launch {
            val r = remote.settings(group, on, zone().id)
            if (at != generation) return@launch
            val days = (r as? DaySummariesFetch.Answer)?.answer
            if (days == null) _state.update { it.copy(toast = SummaryToast.SETTINGS_FAILED) }
            else _state.update { it.copy(auto = days.auto, owner = days.owner, nextAutoAt = days.nextAutoAt) }
        }
    }

    /** The day picker shows [month]: reads which of its days (up to today) are made. */
    fun month(month: YearMonth) {
        val s = _state.value
        val group = s.group ?: return
        val last = s.today?.let { minOf(month.atEndOfMonth(), it) } ?: month.atEndOfMonth()
        val dates = generateSequence(month.atDay(1)) { it.plusDays(1) }.takeWhile { it <= last }.toList()
        if (dates.isEmpty()) return
        val at = generation
        scope.launch {
            val r = remote.days(group, dates, zone().id)
            if (at != generation) return@launch
            (r as? DaySummariesFetch.Answer)?.let { a -> _state.update { it.copy(months = it.months + (month to a.answer.days)) } }
        }
    }

    /** Reads the next page of the day list. */
    fun loadMore() {
        val s = _state.value
        val group = s.group ?: return
        val before = s.next ?: return
        if (s.loadingMore) return
        val at = generation
        _state.update { it.copy(loadingMore = true) }
        scope.launch {
            val r = remote.list(group, language(), before, 20, zone().id)
            if (at != generation) return@launch
            val page = (r as? DaySummariesFetch.Answer)?.answer
            _state.update {
                if (page == null) it.copy(loadingMore = false)
                else it.copy(loadingMore = false, items = (it.items + page.items).distinctBy { i -> i.dayStartMs }, next = page.next)
            }
        }
    }

    // The pager's neighbour of the day on screen: +1 newer, -1 older (days are newest first).
    private fun neighbour(s: SummaryTabState, delta: Int): SummaryDay? {
        val days = s.days
        val i = days.indexOfFirst { it.startMs == s.day?.startMs }
        return if (i < 0) null else days.getOrNull(i - delta)
    }

    fun canStepOlder(s: SummaryTabState): Boolean = neighbour(s, -1) != null
    fun canStepNewer(s: SummaryTabState): Boolean = neighbour(s, 1) != null
    fun step(delta: Int) {
        neighbour(_state.value, delta)?.let(::open)
    }

    fun toastShown() = _state.update { it.copy(toast = null) }

    /** A new talk row arrived: today's summary may be stale now. */
    fun feed() {
        val s = _state.value
        if (visible && s.isToday(s.day)) query()
    }

    /** Something changed on the server: refresh the list and the day on screen. */
    fun hint() {
        val s = _state.value
        val group = s.group ?: return
        if (!s.indexLoaded) return load(group, null)
        val at = generation
        scope.launch {
            loadIndex(true, group, at, null)
            if (at == generation) query()
        }
    }

    /** With no group open, learns the newest update of [group] for the seen dot. */
    fun peek(group: String) {
        scope.launch {
            val r = remote.list(group, language(), null, 1, zone().id)
            (r as? DaySummariesFetch.Answer)?.answer?.items?.firstOrNull()?.let { onNewest(group, it.updatedAt) }
        }
    }

    /** Back in the foreground: a new day (or a failed index) reloads, else a refresh. */
    fun resumed() {
        val s = _state.value
        if (!visible || s.group == null) return
        if (s.indexFailed || (s.indexLoaded && today(s.homeZone) != indexDay)) load(s.group, null) else hint()
    }

    /** The summary language changed: the list and the day are read again in it. */
    fun languageChanged() = hint()
}
