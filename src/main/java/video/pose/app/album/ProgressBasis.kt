/*
 * Names the two measures a progress percent can use, each with its own text key.
 */
package video.pose.app.album

/** What [ReadyReport.progressPct] measures. */
enum class ProgressBasis(val key: String) {
    AHEAD("ahead"),
    DOWNLOAD("download");

    companion object {
        /**
         * Text that matches no key exactly, including by case, gives null.
         */
        fun ofKey(text: String): ProgressBasis? = entries.find { it.key == text }
    }
}
