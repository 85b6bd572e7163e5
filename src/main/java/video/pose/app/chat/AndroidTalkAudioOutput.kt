/*
 * Adapts a platform AudioTrack to TalkAudioOutput by passing playback control straight to the
 * track. The played-frame count comes from the track's playback head, fed through a
 * TalkHeadCounter under a lock that flush also takes. Both frame queries return null instead of
 * throwing.
 */
package video.pose.app.chat

import android.media.AudioTrack

/** [TalkAudioOutput] backed by a platform [AudioTrack] with blocking writes. */
internal class AndroidTalkAudioOutput(private val track: AudioTrack) : TalkAudioOutput {
    private val headLock = Any()
    private val head = TalkHeadCounter()

    override val isPlaying: Boolean get() = track.playState == AudioTrack.PLAYSTATE_PLAYING
    override fun play() = track.play()
    override fun write(frame: ShortArray, offset: Int, count: Int): Int =
        track.write(frame, offset, count, AudioTrack.WRITE_BLOCKING)

    override fun pause() = track.pause()
    override fun flush() {
        track.flush()
        // The counter is reset under the same lock that playedFrames uses, so a reset and a count
        // never overlap.
        synchronized(headLock) { head.reset() }
    }

    override fun release() = track.release()
    override fun setVolume(gain: Float) {
        track.setVolume(gain)
    }

    override fun playedFrames(): Long? = runCatching {
        synchronized(headLock) { head.count(track.playbackHeadPosition) }
    }.getOrNull()

    override fun underrunCount(): Long? = runCatching { track.underrunCount.toLong() }.getOrNull()
}
