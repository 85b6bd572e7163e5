/*
 * Maps four server date qualities to wire strings and back, marking each as vouched or not.
 */
package video.pose.core.album

enum class ServerDateQuality(val wire: String) {
    RIDER_CLOCK("rider_clock"),
    FILE_CAPTURE("file_capture"),
    IMPORT_TIME("import_time"),
    UNCERTAIN("uncertain"),
    ;

    /** Only UNCERTAIN is not vouched. */
    val vouched: Boolean get() = this != UNCERTAIN

    companion object {
        /**
         * Unrecognized text gives null rather than a default quality.
         */
        fun ofWire(text: String): ServerDateQuality? = entries.firstOrNull { it.wire == text }
    }
}
