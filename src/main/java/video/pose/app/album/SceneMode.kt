package video.pose.app.album

/**
 * The stored scene mode, keyed by its wire [key].
 */
enum class SceneMode(val key: String) {
    SINGLE("single"),
    COMPARE("compare"),
    ;
    companion object {
        fun ofKey(text: String): SceneMode? = entries.firstOrNull { it.key == text }
    }
}
