/*
 * Forwards each call to the run marks sync's poke method.
 */
package video.pose.app

import video.pose.app.album.RunMarksSync

private class AppGraphAlbumPartsRunMarksChanged(
    private val receiver: RunMarksSync,
) : () -> Unit {
    override fun invoke() = receiver.poke()
}
