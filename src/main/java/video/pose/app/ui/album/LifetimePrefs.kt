package video.pose.app.ui.album

import android.content.Context
import android.content.SharedPreferences

/** The lifetime each draw tool opens at when nothing has been remembered for it. */
val DEFAULT_LIFETIME: Map<DrawTool, DrawLifetime> = mapOf(
    DrawTool.LEVEL to DrawLifetime.VIDEO,
    DrawTool.PLUMB to DrawLifetime.VIDEO,
    DrawTool.STOPWATCH to DrawLifetime.VIDEO,
    DrawTool.ARROW to DrawLifetime.MOMENT,
    DrawTool.LINE to DrawLifetime.MOMENT,
    DrawTool.RECT to DrawLifetime.MOMENT,
    DrawTool.CIRCLE to DrawLifetime.MOMENT,
    DrawTool.PEN to DrawLifetime.MOMENT,
    DrawTool.ANGLE to DrawLifetime.MOMENT,
)

/**
 * getValue throws when a tool has no entry, so every DrawTool needs one in DEFAULT_LIFETIME.
 */
fun defaultLifetime(tool: DrawTool): DrawLifetime = DEFAULT_LIFETIME.getValue(tool)

/**
 * The remembered draw-lifetime default. A small SharedPreferences file that records which
 * [DrawLifetime] each draw tool last used, so a re-pick of the same tool opens at the same
 * place. A missing/unknown value falls back to the tool's built-in [defaultLifetime]
 * (MOMENT for the annotations, VIDEO for the level, plumb and stopwatch aids).
 */
class LifetimePrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun lifetimeFor(tool: DrawTool): DrawLifetime {
        val stored = try {
            prefs.getString(key(tool), null)
        } catch (e: ClassCastException) {
            // A key was once written as a different type. Drop it and fall back to the
            // tool's default rather than crashing.
            prefs.edit().remove(key(tool)).apply(); null
        }
        // An unset key reaches here as null and falls back to the tool's default.
        return DrawLifetime.of(stored) ?: defaultLifetime(tool)
    }

    fun rememberLifetime(tool: DrawTool, lifetime: DrawLifetime) {
        // The wire string is read back through DrawLifetime.of, so stored wire values must stay
        // parseable by it.
        prefs.edit().putString(key(tool), lifetime.wire).apply()
    }

    companion object {
        /**
         * Stored file and key names: renaming either orphans saved choices, and every tool reopens
         * at its default.
         */
        const val FILE = "draw-lifetime"
        const val KEY_PREFIX = "drawLifetime."

        /** The stored key for one tool — its [DrawTool.key]. */
        fun key(tool: DrawTool): String = KEY_PREFIX + tool.key
    }
}
