/*
 * Lists the demo upload states, each carrying a string key identical to its name.
 */
package video.pose.app.album.demos

enum class DemoUploadStatus(val key: String) {
    PENDING("PENDING"),

    RESERVED("RESERVED"),

    PUBLISHED("PUBLISHED"),

    REFUSED("REFUSED"),

    SUSPENDED("SUSPENDED"),

    ;
    companion object {
        /**
         * Returns null when no key matches; the comparison is case-sensitive.
         */
        fun ofKey(text: String): DemoUploadStatus? = entries.find { it.key == text }
    }
}
