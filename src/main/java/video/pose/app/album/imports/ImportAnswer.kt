package video.pose.app.album.imports

/**
 * The answer to an import request: a value, a refusal carrying a status
 * and an optional machine code, or unavailability.
 */
sealed interface ImportAnswer<out T> {
    data class Ok<T>(val value: T) : ImportAnswer<T>

    /**
     * code is null when a refusal carries only a status.
     */
    data class Refused(val status: Int, val code: String?) : ImportAnswer<Nothing>

    /** No answer was available. */
    data object Unavailable : ImportAnswer<Nothing>
}
