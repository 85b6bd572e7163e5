package video.pose.app.album

import android.content.SharedPreferences

/**
 * [PictureAnglePrefs] backed by SharedPreferences; writes are committed
 * synchronously.
 */
internal class SharedPictureAnglePrefs(private val prefs: SharedPreferences) : PictureAnglePrefs {
    override fun stored(): Map<String, Any?> = prefs.all
    /**
     * commit() writes before returning and returns false if the write failed.
     */
    override fun put(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()
}
