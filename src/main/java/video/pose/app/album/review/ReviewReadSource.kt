package video.pose.app.album.review

/**
 * A video read source: an own video under a principal, or a channel video under a shared
 * scope, each together with its identity key.
 */
sealed interface ReviewReadSource {
    /**
     * Data class equality compares the principal or scope together with the key.
     */
    data class Own(
        val principal: ReviewPrincipal,
        val key: ReviewVideoKey,
    ) : ReviewReadSource

    data class Channel(
        val scope: ReviewChannelScope,
        val key: ReviewVideoKey,
    ) : ReviewReadSource
}
