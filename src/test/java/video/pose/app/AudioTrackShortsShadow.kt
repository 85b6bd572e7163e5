package video.pose.app

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The host's AudioTrack takes 16-bit samples written as shorts, as it takes bytes: Robolectric's shadow writes bytes only,
 * so a short write made no progress and talk's track gave up.
 */
@Implements(AudioTrack::class)
class AudioTrackShortsShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int =
        sizeInShorts
}
