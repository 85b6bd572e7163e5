/*
 * Sealed, so a when over these three cases can be exhaustive without an else branch.
 */
package video.pose.app.album.review

/** Invalidation signal for cached review reads. */
sealed interface ReviewReadInvalidation {
    data object Identity : ReviewReadInvalidation
    data class Channel(
        val accountId: String,
        val channelId: String,
    ) : ReviewReadInvalidation

    /**
     * Wraps a whole read source, either Own or Channel.
     */
    data class Source(val source: ReviewReadSource) : ReviewReadInvalidation
}
