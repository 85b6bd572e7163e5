package video.pose.app.ui.album

import video.pose.app.album.AlbumPlaybackPort
import video.pose.app.album.AlbumPlaybackRequest
import video.pose.app.album.Playable

/** One resolved presentation read, and whether it has been forwarded. */
internal class PresentationRead(
    val identity: PresentationIdentity,
    val request: AlbumPlaybackRequest,
    val port: AlbumPlaybackPort,
    val playable: Playable,
) {
    /**
     * Starts false for every read, and being a var it can be marked without rebuilding the read.
     */
    var forwarded: Boolean = false
}
