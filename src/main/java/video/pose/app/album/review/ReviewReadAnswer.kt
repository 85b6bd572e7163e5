/*
 * A read result is either a ready session or a failure reason.
 */
package video.pose.app.album.review

internal sealed interface ReviewReadAnswer {
    data class Ready(val session: ReviewReadSession) : ReviewReadAnswer

    data class Failed(val reason: ReviewReadFailure) : ReviewReadAnswer
}
