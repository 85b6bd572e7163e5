package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector

/** Publishes each snapshot to the review state and the note-editor state. */
internal class RoomClipReviewsCollector<T>(
    private val owner: RoomClipReviews,
) : FlowCollector<Pair<Map<ClipKey, ClipReview>, Map<ClipKey, ClipNoteEditor>>> {
    override suspend fun emit(value: Pair<Map<ClipKey, ClipReview>, Map<ClipKey, ClipNoteEditor>>) {
        val (reviews, editors) = value
        // Reviews are set before editors, so observers may briefly see new reviews with old
        // editors.
        owner._reviews.value = reviews
        owner._noteEditors.value = editors
    }
}
