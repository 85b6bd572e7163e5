package video.pose.app.ui.media

/**
 * Outcome of one media search fetch: either an answer or one of the failure states, so callers
 * can handle every case with an exhaustive `when`.
 */
sealed interface MediaSearchFetch<out T> {
    /** The requested answer. */
    data class Answer<T>(val answer: T) : MediaSearchFetch<T>

    /**
     * Failure states carry no data and are typed Nothing, so through out T each fits any
     * MediaSearchFetch<T>.
     */
    data object Unauthorized : MediaSearchFetch<Nothing>

    data object TooMany : MediaSearchFetch<Nothing>

    data object Rejected : MediaSearchFetch<Nothing>

    data object Transient : MediaSearchFetch<Nothing>
}
