package video.pose.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.VolumeProvider
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.SystemClock
import android.view.KeyEvent
import androidx.core.content.IntentCompat

/**
 * The recording key while the screen is off, when key events no longer reach the accessibility
 * service: a media session with remote volume takes the volume keys (and, when a shutter remote
 * is wanted, its media buttons) and turns each press into [press]. Open from screen off to screen
 * on, and only while the key is [wanted].
 */
internal class ScreenOffRecordingKey(
    private val context: Context,
    private val wanted: () -> Boolean,
    private val shutterWanted: () -> Boolean,
    private val press: () -> Boolean,
) {
    private var session: MediaSession? = null
    // Only a volume raise is a press, and a held key's repeats within DarkKeyPresses.REPEAT_MS are one.
    private val presses = DarkKeyPresses(SystemClock::uptimeMillis) { press() }

    private val screen = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> if (wanted()) open()
                Intent.ACTION_SCREEN_ON -> release()
            }
        }
    }

    init {
        context.registerReceiver(screen, IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) })
    }

    private fun open() {
        if (session != null) return
        session = MediaSession(context, "pose-recording-key").apply {
            setPlaybackToRemote(object : VolumeProvider(VOLUME_CONTROL_RELATIVE, 2, 1) {
                override fun onAdjustVolume(direction: Int) {
                    if (direction > 0) presses.raised()
                }
            })
            if (shutterWanted()) setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                    val key = IntentCompat.getParcelableExtra(mediaButtonIntent, Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                    if (key?.action == KeyEvent.ACTION_DOWN && key.repeatCount == 0) press()
                    return true
                }
            })
            setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
            isActive = true
        }
    }

    private fun release() {
        session?.release()
        session = null
    }

    fun close() {
        runCatching { context.unregisterReceiver(screen) }
        release()
    }
}
