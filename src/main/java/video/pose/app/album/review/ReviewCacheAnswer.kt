/*
 * Either a retained entry, identified by cacheId and marked complete or not, or a failure with its
 * reason.
 */
package video.pose.app.album.review

public sealed interface ReviewCacheAnswer {
    public data class Retained(public val cacheId: String, public val complete: Boolean) : ReviewCacheAnswer
    public data class Failed(public val reason: ReviewReadFailure) : ReviewCacheAnswer
}
