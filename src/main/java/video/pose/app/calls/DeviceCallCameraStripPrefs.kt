/*
 * Reads and writes three settings in one private preferences file; each getter returns a fixed
 * default when nothing is stored, and each setter saves asynchronously with apply.
 */
package video.pose.app.calls

import android.content.Context

/**
 * Persists the camera strip's corner, collapse state and data-saver setting in SharedPreferences.
 */
class DeviceCallCameraStripPrefs(context: Context) : CallCameraStripPrefs {
    private val prefs = context.applicationContext.getSharedPreferences("call_presentation", Context.MODE_PRIVATE)

    /**
     * The elvis fallback covers a null return, so callers always get a corner string, BOTTOM_END
     * by default.
     */
    override fun corner(): String = prefs.getString("cameraCorner", "BOTTOM_END") ?: "BOTTOM_END"
    override fun saveCorner(corner: String) { prefs.edit().putString("cameraCorner", corner).apply() }

    override fun collapsed(): Boolean = prefs.getBoolean("camerasCollapsed", false)
    override fun save(collapsed: Boolean) { prefs.edit().putBoolean("camerasCollapsed", collapsed).apply() }
    override fun dataSaver(): Boolean = prefs.getBoolean("dataSaver", false)
    override fun saveDataSaver(on: Boolean) { prefs.edit().putBoolean("dataSaver", on).apply() }
}
