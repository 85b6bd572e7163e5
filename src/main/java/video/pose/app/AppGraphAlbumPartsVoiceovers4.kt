package video.pose.app

import video.pose.app.album.RunVoiceoversSync
import video.pose.app.album.VoiceoverKey

private class AppGraphAlbumPartsVoiceovers4(
    private val receiver: RunVoiceoversSync,
) : suspend (VoiceoverKey) -> Boolean {
    /**
     * The Boolean comes straight from fetchFace, unchanged.
     */
    override suspend operator fun invoke(p1: VoiceoverKey) = receiver.fetchFace(p1)
}
