package video.pose.app.ui.album

/**
 * The drawing tools, each with the one-letter key that selects it.
 */
enum class DrawTool(val key: String) {
    ARROW("a"),
    LINE("l"),
    RECT("r"),
    CIRCLE("c"),
    PEN("p"),
    ANGLE("g"),
    LEVEL("h"),
    PLUMB("v"),
    STOPWATCH("w"),
    ;

    companion object {
        /**
         * Returns null for a null or unknown key, since no entry's key is null.
         */
        fun of(key: String?): DrawTool? = entries.firstOrNull { it.key == key }
    }
}
