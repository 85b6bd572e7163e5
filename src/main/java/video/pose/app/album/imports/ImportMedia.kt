/*
 * Turns media wire strings into media types.
 */
package video.pose.app.album.imports

enum class ImportMedia(val wire: String) {
    VIDEO("video"),
    AUDIO("audio");

    companion object {
        /**
         * Null or unmatched text, such as "Audio", gives VIDEO.
         */
        fun ofWire(text: String?): ImportMedia = entries.firstOrNull { it.wire == text } ?: VIDEO
    }
}
