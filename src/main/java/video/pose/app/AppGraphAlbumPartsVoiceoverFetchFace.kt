/*
 * Exposes a RunVoiceoversSync's fetchFace as a plain suspending function from VoiceoverKey to
 * Boolean.
 */
package video.pose.app

import video.pose.app.album.RunVoiceoversSync
import video.pose.app.album.VoiceoverKey

/**
 * Keeps no state besides the sync.
 */
private class AppGraphAlbumPartsVoiceoverFetchFace(
    private val receiver: RunVoiceoversSync,
) : suspend (VoiceoverKey) -> Boolean {
    /**
     * The Boolean comes straight from fetchFace, unchanged.
     */
    override suspend operator fun invoke(key: VoiceoverKey) = receiver.fetchFace(key)
}
