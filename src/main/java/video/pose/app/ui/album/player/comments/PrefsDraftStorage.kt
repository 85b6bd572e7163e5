/*
 * Keeps drafts as strings in a private preferences file; writes go through edit, which applies
 * asynchronously by default.
 */
package video.pose.app.ui.album.player.comments

import android.content.Context
import androidx.core.content.edit

/** SharedPreferences-backed drafts. */
internal class PrefsDraftStorage(context: Context) : DraftStorage {
    /**
     * The application context avoids holding onto the passed-in, possibly shorter-lived, context.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("comment-drafts", Context.MODE_PRIVATE)

    /**
     * Returns null when no draft is stored under the key.
     */
    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String) {
        prefs.edit { putString(key, value) }
    }

    override fun remove(key: String) {
        prefs.edit { remove(key) }
    }
}
