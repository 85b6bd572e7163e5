/*
 * Keeps the call PiP corner and large flag in private shared preferences, so values saved by write
 * come back from read later.
 */
package video.pose.app.ui.album

import android.content.Context

/**
 * Persists the call PiP corner + size.
 */
internal class CallPipStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("call-pip", Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised corner name falls back to BR, and large defaults to false.
     */
    fun read(): PipPrefs = PipPrefs(
        corner = PipCorner.entries.firstOrNull { it.name == prefs.getString("corner", null) } ?: PipCorner.BR,
        large = prefs.getBoolean("large", false),
    )

    fun write(p: PipPrefs) {
        prefs.edit().putString("corner", p.corner.name).putBoolean("large", p.large).apply()
    }
}
