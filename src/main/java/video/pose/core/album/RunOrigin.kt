/*
 * Maps a run's origin, recording or import, to and from wire text.
 */
package video.pose.core.album

enum class RunOrigin(val wire: String) {
    RECORDING("recording"),
    IMPORT("import"),
    ;

    companion object {
        /**
         * Matching is exact, so unknown text gives null.
         */
        fun ofWire(text: String): RunOrigin? = entries.firstOrNull { it.wire == text }
    }
}
