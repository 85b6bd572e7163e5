@file:JvmName("RecentVideosKt")

package video.pose.app.album

/** Max distinct entries kept in the list; the oldest are evicted beyond it. */
internal const val RECENT_VIDEOS_CAP = 20

/** How many of the recency-sorted entries are shown. */
internal const val RECENT_VIDEOS_SHOWN = 5

/** The 7-day window: entries used more than this long ago drop off the
 * list on the next [touchRecentVideos] / [recentVideoRefs] pass. */
internal const val RECENT_VIDEOS_WINDOW_MS: Long = 7L * 24 * 60 * 60 * 1000

/**
 * Pure retention policy for the recently used videos list, used by
 * [RecentVideos.touch] so the rules are checkable without Android:
 *  - the just-used [ref] is upserted to the front stamped [usedAtMs] (so a
 *    re-entry moves it to most-recent), replacing any existing entry for
 *    the same ref;
 *  - existing entries older than [windowMs] at [usedAtMs] are dropped
 *    (the 7-day window);
 *  - the result is capped at [cap] entries.
 *
 * The new entry is first so that under a count-cap collision it survives
 * and the oldest is what evicts. Returns the NEW list.
 */
internal fun touchRecentVideos(
    entries: List<RecentVideo>,
    ref: String,
    usedAtMs: Long,
    cap: Int = RECENT_VIDEOS_CAP,
    windowMs: Long = RECENT_VIDEOS_WINDOW_MS,
): List<RecentVideo> {
    val just = RecentVideo(ref, usedAtMs)
    // Removing every entry for ref keeps each ref at most once. The window is measured from
    // usedAtMs, not the clock: an entry stamped 8 days before usedAtMs is dropped.
    val kept = entries.filter { it.ref != ref && it.usedAtMs >= usedAtMs - windowMs }
    // take keeps the first cap items, so the tail of the stored order is evicted. With cap 20 and
    // 20 kept entries, the last stored one goes. A cap of 0 returns an empty list.
    return (listOf(just) + kept).take(cap)
}

/**
 * The recently-used refs still inside the 7-day window at [nowMs],
 * most-recently-used first. Pure (reads + sorts, never evicts;
 * [touchRecentVideos] is the one that evicts) so the window retention and
 * most-recently-used-first ordering are both checkable from one case.
 */
internal fun recentVideoRefs(
    entries: List<RecentVideo>,
    nowMs: Long,
    windowMs: Long = RECENT_VIDEOS_WINDOW_MS,
): List<String> = entries
    .filter { it.usedAtMs >= nowMs - windowMs }
    .sortedByDescending { it.usedAtMs }
    .map { it.ref }
