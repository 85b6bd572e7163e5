package video.pose.app.ui.album

import androidx.media3.common.Player
import video.pose.app.media.VoiceoverLifetime

/** The sound of one voiceover play: its own [player], released once through the voiceover lifetime. */
class VoiceoverAudio(private val player: Player) : VoiceoverLifetime.Resource {
    /** Whether the voice is sounding now; a face video follows it. */
    val playing: Boolean get() = player.isPlaying

    /** Pauses the voice, or resumes it. */
    fun setPlaying(on: Boolean) {
        player.playWhenReady = on
    }

    /** Moves the voice to [ms] of its timeline. */
    fun seekTo(ms: Long) = player.seekTo(ms)

    override fun release(onReleased: (released: Boolean) -> Unit) {
        player.release()
        onReleased(true)
    }
}
