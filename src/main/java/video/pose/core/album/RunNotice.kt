/*
 * Maps a run notice to and from its wire text.
 */
package video.pose.core.album

enum class RunNotice(val wire: String) {
    SHORTENED("shortened"),
    ;

    companion object {
        /**
         * Unknown or differently cased text yields null.
         */
        fun ofWire(text: String): RunNotice? = entries.firstOrNull { it.wire == text }
    }
}
