package video.pose.app

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The host's AudioTrack takes 16-bit samples written as shorts, as it takes bytes: Robolectric's shadow writes bytes only,
 * so a short write made no progress and talk's track gave up. As Robolectric's counts written bytes, the samples written
 * (the app's tracks are mono) are the frames played; [played] lists each start with what the track held then.
 */
@Implements(AudioTrack::class)
class AudioTrackShortsShadow : ShadowAudioTrack() {
    private var written = 0

    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int =
        sizeInShorts.also { written += it }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = written

    @Implementation
    override fun play() {
        super.play()
        synchronized(played) { played += written }
    }

    companion object {
        /** The samples each track held when it was started, in order: a static tone's are its whole tone. */
        val played = mutableListOf<Int>()
    }
}
