package video.pose.app.summary

// The outcome of one call to the day-summaries backend: `Answer` on success,
// one of the other outcomes for the failure cause.
sealed interface DaySummariesFetch<out T> {
    /** A usable answer. */
    data class Answer<T>(val answer: T): DaySummariesFetch<T>

    /**
     * Each failure object is a DaySummariesFetch<Nothing>, so through the `out` variance one
     * instance fits the result of any call, whatever its T.
     */
    data object TooLittle: DaySummariesFetch<Nothing>

    data object TooMany: DaySummariesFetch<Nothing>

    data object Moved: DaySummariesFetch<Nothing>

    /** Carries the code reported for the missing configuration. */
    data class Unconfigured(val code: String): DaySummariesFetch<Nothing>

    data object Gone: DaySummariesFetch<Nothing>

    data object Rejected: DaySummariesFetch<Nothing>

    data object Transient: DaySummariesFetch<Nothing>
}
