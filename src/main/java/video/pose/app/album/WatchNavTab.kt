/*
 * Browsing tabs keyed by the strings stored in nav JSON; an unknown key gives null.
 */
package video.pose.app.album

enum class WatchNavTab(val key: String) {
    REVIEW("review"),
    DEMOS("demos");

    companion object {
        fun ofKey(text: String): WatchNavTab? = entries.find { it.key == text }
    }
}
