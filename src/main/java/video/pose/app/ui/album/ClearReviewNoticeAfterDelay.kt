package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Review notice: cleared three seconds after it is shown. */
internal suspend fun clearReviewNoticeAfterDelay(reviewNotice: MutableState<String?>) {
    // A null notice needs no timer, so this returns at once.
    if (reviewNotice.value != null) {
        delay(3000)
        reviewNotice.value = null
    }
}
