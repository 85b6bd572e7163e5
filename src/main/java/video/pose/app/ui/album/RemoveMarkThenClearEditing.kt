/*
 * Deletes one review mark by its id under the given clip key, then clears editingMark to null.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReviewMark
import video.pose.app.album.ClipReviews

/** Remove an edited review-mark, then dismiss the sheet. */
suspend fun removeMarkThenClearEditing(
    reviews: ClipReviews,
    key: ClipKey,
    marked: ClipReviewMark,
    editingMark: MutableState<ClipReviewMark?>,
) {
    reviews.removeMark(key, marked.id)
    // Reached only if removeMark returns normally, so a thrown failure leaves the mark still being
    // edited.
    editingMark.value = null
}
