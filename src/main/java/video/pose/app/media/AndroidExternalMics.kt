/*
 * Reads the current input devices and hands them to MicInputs.auto for a choice, returning null on
 * any failure. It also turns device add and remove events into a bare change callback, closed
 * through the returned handle.
 */
package video.pose.app.media

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/** Probes and watches audio input devices through [AudioManager]. */
class AndroidExternalMics(context: Context) : ExternalMics {
    /**
     * Construction throws if the audio service is unavailable.
     */
    private val manager = context.applicationContext.getSystemService(AudioManager::class.java)!!

    override fun current(): AudioDeviceInfo? =
        runCatching { MicInputs.auto(manager.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()) }.getOrNull()

    override fun watch(onChange: () -> Unit): AutoCloseable {
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = onChange()
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = onChange()
        }
        val registered = runCatching {
            // Events are posted on the main looper, so onChange always runs on the main thread.
            manager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        }.isSuccess
        return if (registered) {
            // Errors while unregistering are swallowed, so closing never throws.
            AutoCloseable { runCatching { manager.unregisterAudioDeviceCallback(callback) } }
        } else {
            // Registration failed: no change notifications are delivered.
            AutoCloseable { }
        }
    }
}
