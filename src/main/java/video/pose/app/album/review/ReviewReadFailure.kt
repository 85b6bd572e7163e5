/*
 * The reasons a review read can fail.
 */
package video.pose.app.album.review

enum class ReviewReadFailure {
    PENDING,
    REFUSED,
    STALE,
    INVALID,
    UNAVAILABLE,
    PREPARING,
    UNSUPPORTED,
}
