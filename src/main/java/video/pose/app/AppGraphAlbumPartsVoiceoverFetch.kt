/*
 * Exposes a RunVoiceoversSync's fetch as a plain suspending function from VoiceoverKey to Boolean.
 */
package video.pose.app

import video.pose.app.album.RunVoiceoversSync
import video.pose.app.album.VoiceoverKey

/**
 * Keeps no state of its own.
 */
private class AppGraphAlbumPartsVoiceoverFetch(
    private val receiver: RunVoiceoversSync,
) : suspend (VoiceoverKey) -> Boolean {
    /**
     * The Boolean comes straight from fetch, unchanged.
     */
    override suspend operator fun invoke(key: VoiceoverKey) = receiver.fetch(key)
}
