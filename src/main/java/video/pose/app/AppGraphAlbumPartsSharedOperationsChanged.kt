/*
 * Forwards each call to the clip metadata sync's poke method, as a plain callback.
 */
package video.pose.app

import video.pose.app.album.ClipMetadataSync

private class AppGraphAlbumPartsSharedOperationsChanged(
    private val receiver: ClipMetadataSync,
) : () -> Unit {
    override operator fun invoke() = receiver.poke()
}
