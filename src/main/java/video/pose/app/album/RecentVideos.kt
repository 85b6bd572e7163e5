package video.pose.app.album

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone-local store for the recently used videos list: a plain
 * SharedPreferences file servicing just this one small bounded list.
 *
 * The whole (tiny, capped) list is one JSON array under a single key — a
 * read is one getString + a tiny decode, a write one rewrite of the same
 * tiny string. Every store op is capped via [touchRecentVideos]
 * (count cap + 7-day window), so the stored list stays bounded.
 */
internal class RecentVideos(
    context: Context,
    fileName: String = FILE,
) {

    /**
     * The application context is used so the store never keeps a caller's activity alive.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    /** Every stored entry, as decoded from the store. */
    internal fun entries(): List<RecentVideo> = decode(preferences.getString(KEY, null))

    /**
     * Stamp the entry for [ref] as used at [usedAtMs] (default now): the
     * upsert (re-entry moves to the newest stamp) under the retention
     * policy ([touchRecentVideos] — count cap + 7-day window).
     *
     * [apply] writes the map inline and defers only the disk flush, and the
     * stored list is always the previous capped write, so the cost on the
     * caller thread is bounded.
     */
    fun touch(ref: String, usedAtMs: Long = System.currentTimeMillis()) {
        // Reads the persisted list each time, so the cap and window apply on top of whatever was
        // last written.
        val next = touchRecentVideos(entries(), ref, usedAtMs)
        preferences.edit()
            .putString(KEY, encode(next))
            .apply()
    }

    /**
     * Every recently-used video ref not yet past the 7-day window at
     * [nowMs], most-recently-used first. Read-time window filtering on top
     * of [touch]'s persisted eviction so the result never carries a
     * just-expired entry.
     */
    fun refs(nowMs: Long = System.currentTimeMillis()): List<String> =
        recentVideoRefs(entries(), nowMs)

    private fun decode(encoded: String?): List<RecentVideo> {
        // A missing key or empty blob reads as an empty list.
        if (encoded.isNullOrEmpty()) return emptyList()
        val array = try {
            JSONArray(encoded)
        } catch (_: Throwable) {
            // Corrupt blob: treat as empty so a subsequent touch rewrites it.
            return emptyList()
        }
        val out = ArrayList<RecentVideo>()
        for (index in 0 until array.length()) {
            // Non-object elements are skipped instead of failing the whole decode.
            val obj = array.optJSONObject(index) ?: continue
            val ref = obj.optString("ref")
            // Entries with a missing or empty ref are dropped.
            if (ref.isEmpty()) continue
            // A missing timestamp decodes as 0, which lies outside the 7-day window, so the entry
            // drops on the next touch or read.
            out.add(RecentVideo(ref, obj.optLong("usedAtMs", 0L)))
        }
        return out
    }

    /**
     * Keeps list order, so the newest-first order from touchRecentVideos survives the round trip.
     */
    private fun encode(entries: List<RecentVideo>): String {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(JSONObject().put("ref", entry.ref).put("usedAtMs", entry.usedAtMs))
        }
        return array.toString()
    }

    companion object {
        internal const val FILE = "recent-videos"
        internal const val KEY = "recentVideos"
    }
}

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
