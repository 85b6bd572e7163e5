/*
 * Pairs an optional principal with an optional channel scope. Construction fails unless the
 * channel is null or has the same principal.
 */
package video.pose.app.album.review

data class ReviewCreationAction(
    val principal: ReviewPrincipal?,
    val channel: ReviewChannelScope?,
) {
    init { require(channel == null || channel.principal == principal) }
}
