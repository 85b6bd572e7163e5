package video.pose.app.summary

import android.content.SharedPreferences

/**
 * Device-local per-group last-seen `updatedAt` for unread dots; 0 when the
 * group has never been seen.
 */
class SharedPrefsSummarySeenStore(private val prefs: SharedPreferences) : SummarySeenStore {
    override fun seen(group: String): Long = prefs.getLong(KEY + group, 0L)
    override fun setSeen(group: String, updatedAt: Long) {
        prefs.edit().putLong(KEY + group, updatedAt).apply()
    }

    companion object {
        const val FILE = "pose-summary-seen"
        private const val KEY = "seen:"
    }
}
