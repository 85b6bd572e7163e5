/*
 * Holds a non-negative inclusive microsecond range and narrows two ranges to their shared span.
 */
package video.pose.core.media

/**
 * Inclusive interval of microsecond origins, bounded by [earliestUs] and [latestUs].
 */
data class OriginalOriginBounds(
    val earliestUs: Long,
    val latestUs: Long,
) {
    init {
        require(earliestUs >= 0L && latestUs >= earliestUs)
    }

    fun intersect(other: OriginalOriginBounds): OriginalOriginBounds? {
        val lower = maxOf(earliestUs, other.earliestUs)
        val upper = minOf(latestUs, other.latestUs)
        // Touching ranges such as 0..5 and 5..9 give 5..5, and disjoint ones give null.
        return if (lower <= upper) OriginalOriginBounds(lower, upper) else null
    }
}
