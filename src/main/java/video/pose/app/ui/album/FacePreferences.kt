/*
 * Keeps face capture settings in a private SharedPreferences file and checks each value against an
 * allowed set on both write and read. Quality, lens and corner fall back to fixed defaults, layout
 * falls back to null, and mode goes through faceMode both ways.
 */
package video.pose.app.ui.album

import android.content.Context
import android.content.SharedPreferences

class FacePreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("voiceover-face", Context.MODE_PRIVATE)

    /**
     * A stored or assigned "4k", for example, reads and saves as "1080p"; apply() updates memory
     * at once and writes to disk later.
     */
    var quality: String
        get() = prefs.getString("quality", null).takeIf { it in qualities } ?: "1080p"
        set(value) = prefs.edit().putString("quality", value.takeIf { it in qualities } ?: "1080p").apply()

    var mode: String
        get() = faceMode(prefs.getString("mode", null))
        set(value) = prefs.edit().putString("mode", faceMode(value)).apply()

    var layout: String?
        get() = prefs.getString("layout", null).takeIf { it in FaceLayout.layouts }
        set(value) = prefs.edit().putString("layout", value.takeIf { it in FaceLayout.layouts }).apply()

    var lens: String
        get() = prefs.getString("lens", null).takeIf { it in setOf("front", "back") } ?: "front"
        set(value) = prefs.edit().putString("lens", value.takeIf { it in setOf("front", "back") } ?: "front").apply()

    var corner: String
        get() = prefs.getString("corner", null).takeIf { it in FaceLayout.corners } ?: "br"
        set(value) = prefs.edit().putString("corner", value.takeIf { it in FaceLayout.corners } ?: "br").apply()

    private companion object {
        val qualities = setOf("1080p", "720p", "480p")
    }
}
