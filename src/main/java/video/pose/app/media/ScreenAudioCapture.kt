/*
 * Builds the screen-recording audio encoder factory, opening 48 kHz mono 16-bit PCM sources for
 * the requested mode. Playback capture through the media projection is opened first, then a routed
 * microphone. When both are open they are mixed into one input; otherwise the single input is
 * used. Any failure releases whatever was opened and reports its message to unavailable instead of
 * producing a session.
 */
package video.pose.app.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Build

import androidx.core.content.ContextCompat
import kotlin.math.max

internal object ScreenAudioCapture {
    /** Returns no session for silent mode or when the requested captures cannot be prepared, reporting the reason to `unavailable`. */
    fun factory(context: Context, projection: MediaProjection, mode: ScreenAudioMode, deviceKey: String?, shared: SharedMicrophone?): AudioEncoderFactory =
        { unavailable ->
            mode.takeIf { it != ScreenAudioMode.SILENT }?.let { requested ->
                AacAudioEncoder.prepareScreen {
                    // Checked before anything is opened, since both playback capture and the
                    // microphone record audio.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        throw IllegalStateException("audio permission missing")
                    }
                    val opened = mutableListOf<PcmInput>()
                    try {
                        if (requested.playback) {
                            // Playback capture configuration exists only from API 29.
                            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { "device audio requires Android 10" }
                            // Captures only media, game and unknown-usage playback; other usages,
                            // such as calls or alarms, are left out.
                            val filter = AudioPlaybackCaptureConfiguration.Builder(projection).addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .addMatchingUsage(AudioAttributes.USAGE_GAME).addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build()
                            val playback = AudioRecord.Builder().setAudioFormat(format()).setBufferSizeInBytes(bufferBytes())
                                .setAudioPlaybackCaptureConfig(filter).build()
                            // The record is released here because it has not been added to opened
                            // yet.
                            if (playback.state != AudioRecord.STATE_INITIALIZED) {
                                playback.release()
                                throw IllegalStateException("playback capture unavailable")
                            }
                            opened += DirectPcmInput(playback)
                        }
                        if (requested.mic) {
                            // Creates a fresh SharedMicrophone when none is passed in.
                            opened += RoutedScreenMicrophone.open(context, shared ?: SharedMicrophone(context), deviceKey)
                        }
                        // Holds one or two inputs, since SILENT never reaches here and every other
                        // mode requests at least one. Playback is passed first to the mixer.
                        if (opened.size == 2) MixedScreenPcmInput(opened[0], opened[1]) else opened.single()
                    } catch (failure: Throwable) {
                        opened.forEach { input -> input.runCatching { release() } }
                        throw failure
                    }
                }.getOrElse { unavailable(it.message ?: "screen_audio_unavailable"); null }
            }
        }

    private fun format(): AudioFormat =
        AudioFormat.Builder().setSampleRate(48_000).setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()

    /**
     * At least 8192 bytes and at least twice the platform minimum. For example, a 3840-byte
     * minimum gives 8192 and a 6000-byte minimum gives 12000.
     */
    private fun bufferBytes(): Int = max(8192, 2 * AudioRecord.getMinBufferSize(48_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
}
