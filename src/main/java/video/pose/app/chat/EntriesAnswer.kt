/*
 * Wraps an outcome as a value, a refusal with an optional code, or Offline.
 */
package video.pose.app.chat

sealed interface EntriesAnswer<out T> {

    data class Ok<out T>(val value: T) : EntriesAnswer<T>
    data class Refused(val code: String?) : EntriesAnswer<Nothing>
    object Offline : EntriesAnswer<Nothing>
}
