/*
 * Forwards each call to the clip metadata sync's poke method.
 */
package video.pose.app

import video.pose.app.album.ClipMetadataSync

private class AppGraphAlbumPartsReviewsChanged(
    private val receiver: ClipMetadataSync,
) : () -> Unit {
    override fun invoke() = receiver.poke()
}
