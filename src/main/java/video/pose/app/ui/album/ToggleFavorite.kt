/*
 * Flips the favourite flag of the passed review snapshot, not of any stored state, and writes it
 * back.
 */
package video.pose.app.ui.album

import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReview
import video.pose.app.album.ClipReviews

// ---- Favourite -------------------------------------------------------

/** Flip the clip's favourite flag. */
internal suspend fun toggleFavorite(reviews: ClipReviews, key: ClipKey, review: ClipReview) {
    val next = !review.favorite
    // The setter takes a list of keys, so a one-element list updates only this clip.
    reviews.setFavorite(listOf(key), next)
}
