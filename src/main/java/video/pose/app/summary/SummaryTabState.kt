package video.pose.app.summary

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Everything on screen in the summary tab.
 *
 *   - [items]  — the paged list of days that have a summary.
 *   - [days]   — derived: every day the pager can show, newest first.
 *   - [day]    — the day the tab is looking at.
 *   - [answer] — the summary of the day on screen (null until it was read).
 *   - [picked] — further days this device has seen; they stay in [days].
 *   - [months] — per-month day info, used when the list has no row for a day.
 *
 * [zone] is the viewer's zone; [homeZone] is the zone the summaries were cut in.
 *
 * [auto] is whether the tab follows today on its own.
 *
 * [owner] is whether this device auto-materializes summaries (at [nextAutoAt]).
 *
 * [nextAutoAt] is the epoch ms of the next automatic step, or null.
 */
data class SummaryTabState(
    val group: String? = null,
    val zone: ZoneId = ZoneId.systemDefault(),
    val homeZone: ZoneId = zone,
    val today: LocalDate? = null,
    val indexLoaded: Boolean = false,
    val indexFailed: Boolean = false,
    val enabled: Boolean = true,
    val items: List<DaySummaryListItem> = emptyList(),
    val next: Long? = null,
    val loadingMore: Boolean = false,
    val todayInfo: DaySummaryDayInfo? = null,
    val auto: Boolean = true,
    val owner: Boolean = false,
    val nextAutoAt: Long? = null,
    val picked: List<SummaryDay> = emptyList(),
    val day: SummaryDay? = null,
    val answer: DaySummariesAnswer? = null,
    val held: DaySummaryPage? = null,
    val querying: Boolean = false,
    val generating: Boolean = false,
    val failed: Boolean = false,
    val queryFailed: Boolean = false,
    val unconfigured: Boolean = false,
    val toast: SummaryToast? = null,
    val months: Map<YearMonth, List<DaySummaryDayInfo>> = emptyMap(),
) {
    /**
     * Newest first: the listed days, the day on screen, today (once its info
     * says it is shown) and the picked days, one per start instant.
     */
    val days: List<SummaryDay> get() {
      // Listed rows are added first so that distinctBy, which keeps the first of each start
      // instant, lets a listed row win over the day on screen, today or a picked day.
      return buildList {
        for (page in items) add(SummaryDay.of(page))
        day?.let { add(it) }
        // Today only joins once its info says it is shown.
        val shown = todayInfo?.takeIf { it.shown }
        // todayDay goes through dayAt, so a listed row for today is used when one exists.
        if (shown != null) todayDay?.let { add(it) }
        addAll(picked)
      }.distinctBy { it.startMs }.sortedByDescending { it.startMs }
    }

    /** The day for [today], or null while today is unknown. */
    val todayDay: SummaryDay? get() = today?.let { dayAt(it) }
    /**
     * Start instants are compared, not dates. dayAt prefers a listed row, so this matches that
     * row's start rather than a fresh midnight. Either side being null gives false.
     */
    fun isToday(day: SummaryDay?): Boolean = day != null && today != null && day.startMs == dayAt(today).startMs

    /**
     * The day for [date]: a listed row, else a made day from [months] or
     * [todayInfo], else the current [day] if it starts at the same instant,
     * else a fresh day in [homeZone].
     */
    fun dayAt(date: LocalDate): SummaryDay {
      // The fresh day is the tie-break reference among rows and the last fallback.
      val zoned = SummaryDay.new_(date, homeZone)
      // Several rows may name the one date: prefer the one starting where a
      // fresh day would, otherwise the latest start.
      val owned = items.filter { it.day == date }
      val page = owned.firstOrNull { it.dayStartMs == zoned.startMs }
        ?: owned.maxByOrNull { it.dayStartMs }
      return if (page != null) SummaryDay.of(page) else {
        (months.values.flatten() + listOfNotNull(todayInfo))
        .firstOrNull { it.made && it.day == date && it.dayEndMs != null }
        ?.let { SummaryDay(it.dayStartMs, it.dayEndMs!!, date, it.tz ?: homeZone, true) }
      ?: day?.takeIf { it.startMs == zoned.startMs }
        ?: zoned
      }
    }

    /** The day whose cell begins at [startMs], or null when none is known. */
    fun dayStarting(startMs: Long): SummaryDay? {
      // Provisional days are skipped here, so a guessed cell never answers a start lookup. Only a
      // listed or made day with a known end can.
      var out = days.firstOrNull { it.startMs == startMs && !it.provisional }
      if (out == null) {
        // Fall back to a made day from the month info.
        out = (months.values.flatten() + listOfNotNull(todayInfo))
          .firstOrNull { it.made && it.dayStartMs == startMs && it.day != null && it.dayEndMs != null }
          ?.let { SummaryDay(it.dayStartMs, it.dayEndMs!!, it.day!!, it.tz ?: homeZone, true) }
      }
      return out
    }

    /**
     * Local dates are read in the viewer's zone by default, but cut in homeZone.
     */
    fun resolve(wanted: SummaryWanted, viewer: ZoneId = zone): SummaryDay? = when (wanted) {
      is SummaryWanted.Start -> dayStarting(wanted.startMs) ?: SummaryDay.startingAt(wanted.startMs, homeZone)
      // A date past today is not resolved.
      is SummaryWanted.Date ->
        if (today == null || wanted.date <= today) dayAt(wanted.date) else null
      // Localize at noon so a DST shift cannot move the date; a date past
      // today is clamped to today.
      is SummaryWanted.Local -> {
        val ms = wanted.date.atTime(12, 0).atZone(viewer).toInstant().toEpochMilli()
        val day = dayOf(ms, homeZone)
        dayAt(if (today != null && day > today) today else day)
      }
    }

    /**
     * Null when the list is empty.
     */
    val latest: SummaryDay? get() = items.firstOrNull()?.let { SummaryDay.of(it) }

    /**
     * The order matters. OFFLINE only applies while the index has never loaded. Once it has
     * loaded, a later index failure no longer hides the content.
     */
    val presentation: DaySummaryPresentation get() = when {
      !indexLoaded && indexFailed -> DaySummaryPresentation(DaySummaryView.OFFLINE)
      !indexLoaded -> DaySummaryPresentation(DaySummaryView.LOADING)
      // Disabled or unconfigured wins over everything else and shows DISABLED, even when a day is
      // on screen.
      enabled && !unconfigured -> when {
        day == null -> DaySummaryPresentation(DaySummaryView.NO_CONTENT)
        else -> daySummaryPresentation(answer, held, generating, failed, queryFailed, unconfigured)
      }
      else -> DaySummaryPresentation(DaySummaryView.DISABLED)
    }
}
