/*
 * Requests transient audio focus that lets others duck, and returns a lease that gives it up once;
 * null means no audio manager or refused focus.
 */
package video.pose.app.album.annotation

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

class AndroidAnnotationAudioFocus(context: Context) : AnnotationAudioFocus {
    private val manager = context.applicationContext.getSystemService(AudioManager::class.java)

    override fun request(onLoss: () -> Unit): AnnotationAudioFocusLease? {
        val audio = manager ?: return null
        val released = AtomicBoolean(false)
        // Every focus change except a gain calls onLoss until the lease is released, and onLoss
        // failures are swallowed.
        val listener = AudioManager.OnAudioFocusChangeListener { change ->
            if (!released.get() && change != AudioManager.AUDIOFOCUS_GAIN) {
                runCatching(onLoss)
            }
        }
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setOnAudioFocusChangeListener(listener, Handler(Looper.getMainLooper()))
            .setWillPauseWhenDucked(false)
            .build()
        val lease = AnnotationAudioFocusLease {
            // compareAndSet lets abandon run at most once and silences the listener afterwards.
            if (released.compareAndSet(false, true)) runCatching { audio.abandonAudioFocusRequest(request) }
        }
        val granted = runCatching {
            audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }.getOrDefault(false)
        // A refused or throwing request still abandons, marking the lease released before null is
        // returned.
        if (!granted) {
            lease.abandon()
            return null
        }
        return lease
    }
}
