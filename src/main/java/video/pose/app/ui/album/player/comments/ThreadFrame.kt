package video.pose.app.ui.album.player.comments

import androidx.compose.ui.graphics.ImageBitmap

/** What the composer can show as a thread's frame. */
sealed interface ThreadFrame {
    /**
     * Pending and Unavailable hold no data, so each is one shared object.
     */
    data object Pending : ThreadFrame
    data object Unavailable : ThreadFrame
    data class Ready(val bitmap: ImageBitmap, val decodedPtsUs: Long) : ThreadFrame
}
