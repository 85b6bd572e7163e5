/*
 * Stores each lifecycle cursor as a string in one private SharedPreferences file, keyed by owner
 * and channel joined with a slash.
 */
package video.pose.app.album

import android.content.Context
import android.content.SharedPreferences

/**
 * Durable [LifecycleCursors] on SharedPreferences, keyed by "owner/channel".
 */
class PrefsLifecycleCursors(context: Context) : LifecycleCursors {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("pose-lifecycle-cursors", Context.MODE_PRIVATE)

    /**
     * Returns null when no cursor has been stored for this pair.
     */
    override fun get(owner: String, channel: String): String? = prefs.getString("$owner/$channel", null)

    override fun put(owner: String, channel: String, cursor: String) {
        // apply() writes to disk in the background, but the in-memory value that get reads changes
        // at once.
        prefs.edit().putString("$owner/$channel", cursor).apply()
    }
}
