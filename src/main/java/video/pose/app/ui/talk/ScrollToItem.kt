package video.pose.app.ui.talk

import androidx.compose.foundation.lazy.LazyListState

@Suppress("TooGenericExceptionCaught")
private suspend fun LazyListState.scrollToItem(index: Int) {
    try {
        // Callers cannot tell a finished scroll from a failed or cancelled one.
        animateScrollToItem(index)
    } catch (_: Throwable) {
        // Any failure of the scroll, cancellation included, is ignored.
    }
}
