/*
 * Models a call request's outcome as a value, no connection, or a refusal with status, code and
 * retry hints.
 */
package video.pose.app.calls

sealed interface CallReply<out T> {
    data class Ok<T>(val value: T) : CallReply<T>
    data object Offline : CallReply<Nothing>
    data class Refused<T>(
        val status: Int,
        val code: String,
        val retryable: Boolean,
        val snapshot: CallSnapshot?,
        val retryAfterMs: Long? = null,
    ) : CallReply<T>
}
