/*
 * Forwards each call to the run voiceovers sync's poke method.
 */
package video.pose.app

import video.pose.app.album.RunVoiceoversSync

private class AppGraphAlbumPartsVoiceoversChanged(
    private val receiver: RunVoiceoversSync,
) : () -> Unit {
    override fun invoke() = receiver.poke()
}
