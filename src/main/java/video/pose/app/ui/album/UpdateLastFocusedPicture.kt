package video.pose.app.ui.album

import androidx.compose.runtime.MutableState

import video.pose.app.album.WatchPicture

/**
 * Stores [focusedPicture] as the last focused picture when it is non-null; otherwise the
 * previous value is kept. */
internal suspend fun updateLastFocusedPicture(
    focusedPicture: WatchPicture?,
    lastFocusedPicture: MutableState<WatchPicture?>,
) {
    // A null focus never clears the stored value, so the last non-null picture survives.
    focusedPicture?.let { lastFocusedPicture.value = it }
}
