/*
 * Exposes receiver.callMicTap() as a no-argument function that produces a PcmInput.
 */
package video.pose.app

import video.pose.app.media.PcmInput

internal class AppGraphAlbumPartsVoiceoverSessionMic(
    private val receiver: AppGraph,
) : () -> PcmInput {
    override fun invoke() = receiver.callMicTap()
}
