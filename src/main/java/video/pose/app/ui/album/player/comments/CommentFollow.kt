package video.pose.app.ui.album.player.comments

import kotlin.collections.IndexedValue
import kotlin.math.abs
import video.pose.app.ui.t

/** Grace window within which a shown moment comment stays on the rail. */
const val RAIL_TOLERANCE_MS = 100L

/** Ids "with" the playhead — ranges covering it, plus non-range comments
 *  at the nearest moment at or before it. */
fun highlightedIds(
  items: List<CommentItem>,
  positionMs: Long,
): Set<String> {
  val hit = items
    .filter { (it.anchor as? CommentAnchor.Range)?.let { r ->
      r.startMs != null && r.endMs != null && positionMs in r.startMs..r.endMs
    } == true }
    .mapTo(mutableSetOf()) { it.id }

  var nearest: Long? = null
  for (item in items) {
    val m = item.anchor.atMs ?: continue
    if (m <= positionMs && (nearest == null || m > nearest)) nearest = m
  }
  if (nearest != null) {
    items.forEach {
      // Every non-range comment sharing the nearest time is highlighted, not just the first one
      // found.
      if (it.anchor !is CommentAnchor.Range && it.anchor.atMs == nearest) hit.add(it.id)
    }
  }
  return hit
}

/** Index of the first [items] entry that is "with" the playhead, or -1
 *  when nothing is. */
fun followTarget(items: List<CommentItem>, positionMs: Long): Int {
  val highlighted = highlightedIds(items, positionMs)
  return items.indexOfFirst { it.id in highlighted }
}

/** Timed comments sorted by time (ties in list order) — the stepping
 *  order ◀/▶ walk, independent of the view's display order. */
fun byMoment(items: List<CommentItem>): List<CommentItem> =
  items.withIndex()
    .filter { it.value.anchor.atMs != null }
    .sortedWith(compareBy({ it.value.anchor.atMs }, { it.index }))
    .map { it.value }

/** The timed comment a ◀/▶ step from [fromId] (none or not found = the
 *  playhead) should show — null at the ends. Pure. */
fun stepByMoment(
  items: List<CommentItem>,
  positionMs: Long,
  fromId: String?,
  step: Int,
): CommentItem? {
  val moments = byMoment(items)
  val at = moments.indexOfFirst { it.id == fromId }
  return if (at >= 0) {
    // A found start steps within the sorted list, and stepping past either end yields null rather
    // than wrapping.
    moments.getOrNull(at + step)
  } else if (step < 0) {
    // Strict comparisons skip a comment sitting exactly at the playhead. From 5000 ms, ▶ goes to
    // the first moment after 5000, not to one at 5000.
    moments.lastOrNull { it.anchor.atMs!! < positionMs }
  } else {
    moments.firstOrNull { it.anchor.atMs!! > positionMs }
  }
}

/** The one With-rail entry to surface: keep [shownId] while it's still
 *  present AND still with the playhead (highlighted, or its time within
 *  [RAIL_TOLERANCE_MS]); otherwise the first highlighted entry; with
 *  nothing "with" the playhead, the next timed comment after it, else the
 *  first entry. Null only for an empty list. Pure. */
fun railItem(
  items: List<CommentItem>,
  positionMs: Long,
  shownId: String?,
): CommentItem? {
  val highlighted = highlightedIds(items, positionMs)
  val shown = items.find { it.id == shownId }
  // The tolerance keeps a shown comment while the playhead is near it. One at 5000 ms stays for
  // positions 4900–5100 even when it is no longer highlighted.
  if (shown != null && (
      shown.id in highlighted ||
        shown.anchor.atMs.let { it != null && abs(it - positionMs) <= RAIL_TOLERANCE_MS }
      )
  ) {
    return shown
  }
  return items.find { it.id in highlighted }
    ?: byMoment(items).find { it.anchor.atMs!! > positionMs }
    ?: items.firstOrNull()
}

/** The timeline projection of the media's comments, as the filmstrip
 *  renders it: dots grouped by time in time order, plus range bars. Pure. */
fun filmstripComments(items: List<CommentItem>): FilmstripComments {
  // Comments at the same millisecond share one dot, which is unread if any of them is.
  val dots = byMoment(items)
    .groupBy { it.anchor.atMs!! }
    .map { (ms, group) -> CommentDot(ms, group.map { it.id }, group.any { it.unread }) }
  val ranges = items.mapNotNull { item ->
    val range = item.anchor as? CommentAnchor.Range ?: return@mapNotNull null
    val start = range.startMs ?: return@mapNotNull null
    val end = range.endMs ?: return@mapNotNull null
    // Ranges missing an endpoint or ending before they start get no bar.
    if (end < start) return@mapNotNull null
    CommentRangeBar(start, end, item.id, item.unread)
  }
  return FilmstripComments(dots, ranges)
}

/** The closest dot (if any) within [toleranceMs] of [ms]. Pure. */
fun dotAt(
  strip: FilmstripComments,
  ms: Long,
  toleranceMs: Long,
): CommentDot? =
  strip.dots.filter { abs(it.ms - ms) <= toleranceMs }
    .minByOrNull { abs(it.ms - ms) }

/** Bare position code (mm:ss, h:mm:ss) for the jump chips. */
fun chipTime(ms: Long): String {
  // Negative positions clamp to zero. 3 725 000 ms gives "1:02:05", and 65 000 ms gives "1:05".
  val s = (ms / 1_000).coerceAtLeast(0)
  val h = s / 3_600
  val m = (s % 3_600) / 60
  val sec = s % 60
  return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/** Bare time text for a comment's anchor ("1:24", "1:24–1:30") —
 *  [chipTime] with an en dash between endpoints; a "Whole video" label for
 *  whole-video comments; null when a timed anchor carries no time. */
fun chipLabel(anchor: CommentAnchor): String? = when (anchor) {
  is CommentAnchor.Moment -> anchor.ms?.let { chipTime(it) }
  is CommentAnchor.Range -> anchor.startMs?.let { start ->
    anchor.endMs?.let { end -> "${chipTime(start)}–${chipTime(end)}" } ?: chipTime(start)
  }
  CommentAnchor.Whole -> t("Whole video", "整个视频")
}

/** [chipLabel] as it is read out. */
fun chipSpoken(anchor: CommentAnchor): String = when (anchor) {
  is CommentAnchor.Moment -> anchor.ms?.let { spokenTime(it) } ?: ""
  is CommentAnchor.Range -> anchor.startMs?.let { start ->
    anchor.endMs?.let { end -> t("{a} to {b}", "{a}至{b}", "a" to spokenTime(start), "b" to spokenTime(end)) } ?: spokenTime(start)
  } ?: ""
  CommentAnchor.Whole -> t("Whole video", "整个视频")
}

/** The timecode spelled out in minutes and seconds, for speech. */
fun spokenTime(ms: Long): String {
  val s = (ms / 1_000).coerceAtLeast(0)
  return t("{m} minutes {s} seconds", "{m}分{s}秒", "m" to s / 60, "s" to s % 60)
}

/** Relative comment age with English and Chinese units. */
fun timeAgo(
  nowMs: Long,
  atMs: Long,
): String {
  // A time after nowMs clamps to zero and reads as "now".
  val minutes = (nowMs - atMs).coerceAtLeast(0L) / 60_000
  return when {
    minutes < 1 -> t("now", "刚刚")
    minutes < 60 -> t("{n} min", "{n} 分钟", "n" to minutes)
    // Hours run up to 47 h. From 2 880 minutes (48 h) the label switches to days, so 2 880 min
    // gives "2 d".
    minutes < 2_880 -> t("{n} h", "{n} 小时", "n" to minutes / 60)
    else -> t("{n} d", "{n} 天", "n" to minutes / 1_440)
  }
}
