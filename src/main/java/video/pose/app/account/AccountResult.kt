/*
 * Represents an outcome as one of four cases, and only Ok carries a value of type T.
 */
package video.pose.app.account

/**
 * Because T is covariant, the three cases that extend AccountResult<Nothing> fit any
 * AccountResult<T>.
 */
sealed interface AccountResult<out T> {
    data class Ok<T>(val value: T) : AccountResult<T>

    data class Refused(
        val status: Int,
        val code: String?,
        val attemptsLeft: Int? = null,
        val retryAfterSec: Int? = null,
        val email: String? = null,
        val googleAccount: String? = null,
    ) : AccountResult<Nothing>

    data object Unreachable : AccountResult<Nothing>

    data object NotEnrolled : AccountResult<Nothing>
}
