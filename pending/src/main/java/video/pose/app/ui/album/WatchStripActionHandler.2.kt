package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.album.AlbumClips
import video.pose.app.album.ClipKey
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchRoomView

/**
 * The watch strip's action handler: [watchStripAction] with its seven dependencies fixed. It
 * holds `watchView`'s `State` (never its `.value`), so the handler — like [watchStripAction]
 * itself — reads a fresh view per action.
 */
internal class WatchStripActionHandler(
    private val watch: WatchRoom,
    private val leavePlayer: () -> Unit,
    private val watchMissingCamera: MutableState<String>,
    private val watchView: State<WatchRoomView>,
    private val watchMismatch: MutableState<Boolean>,
    private val source: AlbumClips,
    private val key: ClipKey?,
) : (StripAction) -> Unit {
    /**
     * Arguments are positional and must follow watchStripAction's parameter order. key and source
     * are fixed when the handler is built, so a different open clip needs a new handler, not a
     * changed field.
     */
    override fun invoke(action: StripAction) =
        watchStripAction(
            watch,
            leavePlayer,
            watchMissingCamera,
            watchView,
            watchMismatch,
            source,
            key,
            action,
        )
}
