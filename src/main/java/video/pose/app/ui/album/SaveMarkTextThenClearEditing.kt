package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReviewMark
import video.pose.app.album.ClipReviews

/** Save an edited review-mark text. The sheet closes ONLY after the save returns: if the
 *  save throws, the sheet stays open so the user can retry instead of losing their text. */
suspend fun saveMarkTextThenClearEditing(
    reviews: ClipReviews,
    key: ClipKey,
    marked: ClipReviewMark,
    text: String,
    editingMark: MutableState<ClipReviewMark?>,
) {
    // Clearing editingMark before this call would drop the typed text if the save then threw.
    reviews.saveMarkText(key, marked.id, text)
    editingMark.value = null
}
