/*
 * Exposes an album's clip refresh as a no-argument function value.
 */
package video.pose.app.ui

import video.pose.app.album.AlbumClips

internal class CompareChooserRefreshAction(private val receiver: AlbumClips) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
