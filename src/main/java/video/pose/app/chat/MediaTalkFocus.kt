/*
 * Requests transient, duckable audio focus for speech playback and forwards focus changes to the
 * supplied callbacks. One request object is used both to request and to abandon focus. Exceptions
 * from the callbacks are swallowed inside the listener, and a missing AudioManager makes request
 * return false.
 */
package video.pose.app.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

internal class MediaTalkFocus(
    context: Context,
    private val onLoss: () -> Unit,
    private val onGain: () -> Unit = {}
) : TalkFocus {
    private val manager = context.getSystemService(AudioManager::class.java)
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        .setOnAudioFocusChangeListener { change ->
            when {
                // isTalkFocusLoss decides which changes count as a loss; only a full
                // AUDIOFOCUS_GAIN triggers onGain.
                isTalkFocusLoss(change) -> runCatching { onLoss() }
                change == AudioManager.AUDIOFOCUS_GAIN -> runCatching { onGain() }
            }
        }
        .build()

    // Returns true only for AUDIOFOCUS_REQUEST_GRANTED; every other result, and any exception,
    // gives false.
    override fun request(): Boolean = runCatching {
        manager?.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }.getOrDefault(false)

    override fun abandon() {
        runCatching { manager?.abandonAudioFocusRequest(request) }
    }
}
