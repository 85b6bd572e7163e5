package video.pose.core.album

import java.time.LocalDate
import java.time.ZoneId

/**
 * Gives every key a fixed place: by id within one kind, by kind otherwise, so ties on date never
 * fall back to input order.
 */
private val KEY_ORDER: Comparator<AlbumItemKey> = Comparator { a, b ->
    when {
        a is AlbumItemKey.Run && b is AlbumItemKey.Run -> a.id.compareTo(b.id)
        a is AlbumItemKey.Recording && b is AlbumItemKey.Recording -> a.id.compareTo(b.id)
        // Across mixed kinds a run sorts before a recording.
        else -> (a is AlbumItemKey.Recording).compareTo(b is AlbumItemKey.Recording)
    }
}

/**
 * Newest first; a pair tied on date is broken deterministically by its key,
 * so the order is total.
 */
public val ALBUM_ORDER: Comparator<AlbumListItem> =
    Comparator<AlbumListItem> { a, b -> AlbumDisplayDate.NEWEST_FIRST.compare(a.date, b.date) }
        .thenComparing({ it.key }, KEY_ORDER)

/** The items in [ALBUM_ORDER]. */
public fun <T : AlbumListItem> List<T>.sortedForAlbum(): List<T> = sortedWith(ALBUM_ORDER)

/**
 * Group items, newest first, into day blocks. Unresolved items without a
 * known date go into a leading "needs import" block; every other item lands
 * in its day block.
 */
public fun <T : AlbumListItem> groupByDay(
    items: List<T>,
    zone: ZoneId,
    today: LocalDate,
): List<AlbumDayGroup<T>> {
    // Sorting before the split keeps each block in album order, since partition and the loop both
    // keep order.
    val (open, dated) = items.sortedForAlbum().partition {
        it.unresolved && !it.date.isKnown
    }
    // Insertion order becomes block order: the needs-import block first, then each day as its
    // first item appears.
    val groups = LinkedHashMap<AlbumDayLabel, MutableList<T>>()
    if (open.isNotEmpty()) groups[AlbumDayLabel.Unresolved] = open.toMutableList()
    for (item in dated) {
        val day = item.date.day(zone)
        val label = when {
            day == null -> AlbumDayLabel.DateUncertain
            day == today -> AlbumDayLabel.Today
            day == today.minusDays(1) -> AlbumDayLabel.Yesterday
            else -> AlbumDayLabel.Day(day)
        }
        // Labels are map keys, so all items with equal labels share one block.
        groups.getOrPut(label) { mutableListOf() }.add(item)
    }
    return groups.map { (label, rows) -> AlbumDayGroup(label, rows) }
}

/** Distinct camera labels present in [items], sorted by name. */
public fun cameraChoices(items: List<AlbumListItem>): List<String> =
    items.flatMap { it.cameraIds }
        .distinct()
        .sorted()

/** The full browse projection over a fetched + locally-updated item set. */
@Suppress("LongParameterList")
public fun <T : AlbumListItem> albumListView(
    items: List<T>,
    hidden: AlbumHidden,
    filter: AlbumCameraFilter,
    zone: ZoneId,
    today: LocalDate,
    showingHidden: Boolean = false,
    /** Open items; those still unresolved replace history rows with the same key. */
    unresolved: List<T> = emptyList(),
    /** Whether more history pages exist. */
    more: Boolean = false,
    /**
     * Whether more *unknown-camera* pages exist. Only honoured for a
     * single-camera filter.
     */
    cameraUnknownMore: Boolean = filter is AlbumCameraFilter.Camera,
): AlbumListView<T> {
    // An open item replaces the history row with the same key.
    val open = unresolved.filter { it.unresolved }.associateBy { it.key }
    // A key repeated in items keeps its last item; an open item with that key replaces it.
    val history = items.associateBy { it.key }.mapValues { (key, item) -> open[key] ?: item }
    val rows = history.values.toList()
    // Hiding is judged after replacement, so the open item decides visibility.
    val listed = if (showingHidden) hidden.hidden(rows) else hidden.visible(rows)
    // Open items with no history row stay apart from hiding; the hidden view
    // shows none of them.
    val apart = if (showingHidden) {
        emptyList()
    } else {
        open.values.filter { it.key !in history }
    }
    val days = groupByDay(listed.filter { filter.admits(it) }, zone, today)
    val pinned = apart.filter { filter.admits(it) }
    val groupsFinal = if (pinned.isEmpty()) {
        days
    } else {
        // A page that already carries a needs-import block keeps one: the
        // pinned items join it rather than rendering a second block.
        val existing = days.firstOrNull { it.label == AlbumDayLabel.Unresolved }?.items.orEmpty()
        // The two lists were sorted apart, so the merged block is sorted again.
        val unresolvedGroup = AlbumDayGroup(
            AlbumDayLabel.Unresolved,
            (existing + pinned).sortedForAlbum(),
        )
        // The needs-import block always comes first; the other blocks keep their order.
        buildList {
            add(unresolvedGroup)
            addAll(days.filter { it.label != AlbumDayLabel.Unresolved })
        }
    }
    // Choices come from every history row, hidden or not, plus the open
    // items kept apart.
    val cameras = cameraChoices(rows + apart)
    // Counts every row, whatever the camera filter or the view showing.
    val hiddenCount = hidden.hidden(rows).size
    return AlbumListView(
        groups = groupsFinal,
        cameras = cameras,
        filter = filter,
        hiddenCount = hiddenCount,
        showingHidden = showingHidden,
        cameraUnknown = (listed + apart).filter { filter.unknown(it) }.sortedForAlbum(),
        more = more,
        cameraUnknownMore = filter is AlbumCameraFilter.Camera && cameraUnknownMore,
    )
}
