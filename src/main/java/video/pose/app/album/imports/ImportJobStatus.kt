/*
 * Turns stored status keys back into job states.
 */
package video.pose.app.album.imports

enum class ImportJobStatus(val key: String) {
    ACTIVE("ACTIVE"),
    PAUSED("PAUSED"),
    FAILED("FAILED"),
    DELETE_PENDING("DELETE_PENDING");

    companion object {
        /**
         * Exact, case-sensitive match: "active" or any unknown key returns null.
         */
        fun ofKey(text: String): ImportJobStatus? = entries.firstOrNull { it.key == text }
    }
}
