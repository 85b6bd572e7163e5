package video.pose.app.ui.album

import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReview
import video.pose.app.album.ClipReviews

/** Toggles the favorite flag of one take. */
internal suspend fun setFavoriteAction(
    reviews: ClipReviews,
    key: ClipKey,
    review: ClipReview,
) {
    // Flips the snapshot passed in. If review.favorite is false, true is written; a stale review
    // writes the old value again.
    reviews.setFavorite(listOf(key), !review.favorite)
}
