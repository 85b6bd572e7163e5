/*
 * One page of review videos with its snapshot and an optional continuation cursor.
 */
package video.pose.app.album.review

data class ReviewListPage(
    val items: List<ReviewVideo>,
    val snapshot: Long,
    val next: ReviewListCursor?,
)
