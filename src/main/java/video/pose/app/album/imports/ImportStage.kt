/*
 * Lists the import stages, each keyed by its own name, and maps a stored key back to its stage.
 */
package video.pose.app.album.imports

/** Стадии импорта; [key] — строковый ключ стадии. */
enum class ImportStage(val key: String) {
    PREPARING("PREPARING"),
    TRANSCODING("TRANSCODING"),
    PACKAGING("PACKAGING"),
    COPYING("COPYING"),
    REGISTERING("REGISTERING"),
    ENROLLING("ENROLLING"),
    UPLOADING("UPLOADING"),
    PUBLISHING("PUBLISHING"),
    DONE("DONE"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive; any unknown text yields null.
         */
        fun ofKey(text: String): ImportStage? = entries.firstOrNull { it.key == text }
    }
}
