package video.pose.app.support

/**
 * The outcome of a support fetch: an answer, a refusal with its status
 * and code, or a transient failure.
 */
sealed interface SupportFetch<out T> {
    data class Answer<T>(val answer: T) : SupportFetch<T>
    /**
     * Typed Nothing, so through the out variance it fits any SupportFetch<T>.
     */
    data class Refused(val status: Int, val code: String?) : SupportFetch<Nothing>
    data object Transient : SupportFetch<Nothing>
}
