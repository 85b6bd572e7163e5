package video.pose.app

import video.pose.app.album.ClipMetadataSync

private class AppGraphAlbumPartsReviews1(
    private val receiver: ClipMetadataSync,
) : () -> Unit {
    /**
     * Not suspending, so it can be called outside a coroutine.
     */
    override fun invoke() = receiver.poke()
}
