package video.pose.app.ui.album

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import video.pose.app.media.VoiceDenoiseAudioProcessor

/**
 * Builds the audio sink with float output off and a [VoiceDenoiseAudioProcessor]
 * in its chain, keeping the requested playback-parameters setting.
 */
private class VoiceDenoiseRenderers(context: Context) : DefaultRenderersFactory(context) {
    /**
     * The requested float setting is ignored. With float output on, the sink can bypass its
     * processors, which would skip the denoiser. The playback-parameters flag is passed through
     * unchanged.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink = DefaultAudioSink.Builder(context)
        .setEnableFloatOutput(false)
        .setEnableAudioOutputPlaybackParameters(enableAudioTrackPlaybackParams)
        .setAudioProcessors(arrayOf<AudioProcessor>(VoiceDenoiseAudioProcessor()))
        .build()
}
