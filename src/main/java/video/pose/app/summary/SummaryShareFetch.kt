package video.pose.app.summary

/**
 * Result of a [SummaryShareRemote] call.
 */
sealed interface SummaryShareFetch<out T> {
    /**
     * Because T is covariant, the Nothing-typed NoSummary and Failed fit any result type.
     */
    data class Answer<T>(val value: T) : SummaryShareFetch<T>

    /** There is no summary to share. */
    data object NoSummary : SummaryShareFetch<Nothing>

    /** The request failed. */
    data object Failed : SummaryShareFetch<Nothing>
}
