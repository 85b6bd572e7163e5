package video.pose.app.ui.media

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

// Account-scoped recent-query persistence: one JSON array per account
// under a SharedPreferences file of its own. Unreadable data reads as empty.
internal class MediaRecentsPrefs(
    context: Context,
    accountKey: String,
) : MediaRecents {
    private val prefs = context.applicationContext.getSharedPreferences(
        "pose-media-search-recents", Context.MODE_PRIVATE,
    )
    /**
     * Each account has its own key in one shared file, so clear() drops only this account's list.
     */
    private val key = "recents:$accountKey"

    /**
     * Any parse failure yields an empty list rather than throwing.
     */
    override fun list(): List<String> = runCatching {
        JSONArray(prefs.getString(key, null) ?: "[]")
            .let { a -> (0 until a.length()).map { a.getString(it) } }
    }.getOrDefault(emptyList())

    // Newest first; re-running a query moves it to the top rather than
    // duplicating, and the whole list is bounded so it cannot grow without
    // end.
    override fun add(q: String) {
        save((listOf(q) + list().filter { it != q }))
    }

    override fun remove(q: String) {
        save(list().filterNot { it == q })
    }

    override fun clear() {
        prefs.edit().remove(key).apply()
    }

    private fun save(rows: List<String>) {
        // The cap of 10 is applied at save time; with newest first, the oldest entries fall off.
        val a = JSONArray().also { arr -> rows.take(10).forEach(arr::put) }
        prefs.edit().putString(key, a.toString()).apply()
    }
}
