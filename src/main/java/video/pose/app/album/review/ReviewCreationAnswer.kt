/*
 * The four outcomes of a creation call: a value, a refusal with status and optional code, stale,
 * or unknown.
 */
package video.pose.app.album.review

sealed interface ReviewCreationAnswer<out T> {
    data class Ok<T>(val value: T) : ReviewCreationAnswer<T>
    data class Refused(val status: Int, val code: String?) : ReviewCreationAnswer<Nothing>
    data object Stale : ReviewCreationAnswer<Nothing>
    data object Unknown : ReviewCreationAnswer<Nothing>
}
