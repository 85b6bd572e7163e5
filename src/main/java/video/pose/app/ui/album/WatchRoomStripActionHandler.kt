/*
 * Holds the seven values that watchStripAction needs, fixed at construction, and adds each
 * incoming StripAction. Callers can then pass one named handler object instead of a lambda that
 * captures all of them.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.album.AlbumClips
import video.pose.app.album.ClipKey
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchRoomView

/** Named [(StripAction) -> Unit] that forwards to `watchStripAction`. */
internal class WatchRoomStripActionHandler(
    private val watch: WatchRoom,
    private val leavePlayer: () -> Unit,
    private val watchMissingCamera: MutableState<String>,
    private val watchView: State<WatchRoomView?>,
    private val watchMismatch: MutableState<Boolean>,
    private val source: AlbumClips,
    private val key: ClipKey,
) : (StripAction) -> Unit {
    override fun invoke(action: StripAction) {
        // Arguments go positionally, so this order must match watchStripAction's parameters.
        watchStripAction(watch, leavePlayer, watchMissingCamera, watchView, watchMismatch, source, key, action)
    }
}
