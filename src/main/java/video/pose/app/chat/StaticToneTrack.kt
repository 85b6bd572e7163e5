package video.pose.app.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/** A [TalkToneTrack] backed by one static-mode AudioTrack (48 kHz mono 16-bit) loaded once with the
 *  tone PCM. Each [play] stops the track if needed and rewinds it with `reloadStaticData()`, so every
 *  fire starts from the beginning of the tone. Construction fails, releasing the track, when the PCM
 *  could not be loaded in full. */
internal class StaticToneTrack(
    context: Context,
    pcm: ShortArray,
) : TalkToneTrack {

    /**
     * Null when no built-in speaker is listed. play() then sets no preferred device even when
     * speaker is requested.
     */
    private val speaker = context.getSystemService(AudioManager::class.java)
        ?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        ?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }

    /**
     * The buffer holds the tone exactly, at 2 bytes per 16-bit mono sample. For example, 4_800
     * samples (100 ms at 48 kHz) take 9_600 bytes.
     */
    private val track = AudioTrack.Builder()
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .setAudioFormat(
            AudioFormat.Builder()
                .setSampleRate(48000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build(),
        )
        .setBufferSizeInBytes(pcm.size * 2)
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        .build()

    init {
        // A throwing write counts as -1, so it fails the check below like a short write.
        val written = runCatching { track.write(pcm, 0, pcm.size) }.getOrDefault(-1)
        if (written != pcm.size || track.state != AudioTrack.STATE_INITIALIZED) {
            // Released here because the throw leaves no instance for a caller to release.
            runCatching { track.release() }
            error("talk tone load wrote $written of ${pcm.size}")
        }
    }

    override fun play(gain: Float, speaker: Boolean) {
        // Stopping first lets reloadStaticData() rewind a tone still playing from the previous
        // fire.
        if (track.playState != AudioTrack.PLAYSTATE_STOPPED) track.stop()
        val reloaded = track.reloadStaticData()
        // A failed rewind throws IllegalStateException instead of playing from a wrong position.
        check(reloaded == AudioTrack.SUCCESS) { "talk tone reload failed ($reloaded)" }
        track.setVolume(gain)
        track.preferredDevice = if (speaker) this.speaker else null
        track.play()
    }

    override fun release() {
        track.release()
    }
}
