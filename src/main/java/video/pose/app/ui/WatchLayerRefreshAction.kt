package video.pose.app.ui

import video.pose.app.album.AlbumClips

/** Bound reference to [AlbumClips.refresh] used by the call watch layer. */
internal class WatchLayerRefreshAction(private val receiver: AlbumClips) : () -> Unit {
    /**
     * Zero-argument call of refresh on the receiver that was bound when this was built.
     */
    override fun invoke() {
        receiver.refresh()
    }
}
