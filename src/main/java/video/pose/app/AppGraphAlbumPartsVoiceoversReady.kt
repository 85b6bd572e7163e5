/*
 * Suspends until the voiceover finalizer reports it has recovered, then returns.
 */
package video.pose.app

import video.pose.app.album.VoiceoverFinalizer

private class AppGraphAlbumPartsVoiceoversReady(
    private val receiver: VoiceoverFinalizer,
) : suspend () -> Unit {
    override suspend operator fun invoke() = receiver.awaitRecovered()
}
