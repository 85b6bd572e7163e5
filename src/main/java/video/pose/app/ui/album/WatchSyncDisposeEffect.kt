package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult
import video.pose.app.album.WatchRoom

class WatchSyncDisposeEffect(
    private val room: WatchRoom?,
    private val token: List<Any>?,
) : DisposableEffectResult {
    override fun dispose() {
        // Unbinds the presentation from the room with its token.
        if (room != null && token != null) room.unbindPresentation(token)
    }
}
