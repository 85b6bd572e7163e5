package video.pose.app.summary

/**
 * The domain result of one citation fetch. Closed, so a `when` over it is exhaustive.
 */
sealed interface ChatFetch<out T> {
    /** Resolved — the fetched answer. */
    data class Answer<T>(val answer: T) : ChatFetch<T>

    /** The entry was changed elsewhere; carries the current version, the editor and an optional code. */
    data class Conflict(
        val currentVersion: Long?,
        val editedBy: String?,
        val code: String? = null,
    ) : ChatFetch<Nothing>

    /** The entry was refused. */
    data object Rejected : ChatFetch<Nothing>

    /** The box had no record. */
    data object NoResponse : ChatFetch<Nothing>

    /** Typed refusals: too many requests, or the feature is disabled. */
    data object TooMany : ChatFetch<Nothing>
    /**
     * Declared with Nothing, so through the covariant out T this single object serves as a
     * ChatFetch of any answer type; a when over the result still handles it with no answer value
     * to read.
     */
    data object Disabled : ChatFetch<Nothing>

    /**
     * A transient transport failure, distinct from [NoResponse]: the call did not reach the entry,
     * so it may be retried.
     */
    data object Transient : ChatFetch<Nothing>
}
