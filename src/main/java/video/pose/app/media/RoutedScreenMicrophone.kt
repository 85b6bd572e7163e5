/*
 * Exposes a shared microphone's input as a PcmInput while holding this instance's route claim on a
 * chosen input device. Construction claims the route under a private owner token, raises the SCO
 * link for a Bluetooth SCO device, then starts watching for device removal. If any of these steps
 * throws, what was already acquired is undone and the failure is rethrown. When the chosen device
 * disappears, onRemoved routes to null. Release tears down the watcher, link, route and input,
 * guarded so it runs once.
 */
package video.pose.app.media

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTimestamp
import android.os.Handler
import android.os.Looper

internal class RoutedScreenMicrophone(
    private val shared: SharedMicrophone,
    chosen: AudioDeviceInfo?,
    private val link: ScoLink,
    watchRemoved: ((Array<AudioDeviceInfo>) -> Unit) -> AutoCloseable,
) : PcmInput {
    /**
     * Identity token that keys this instance's claim in shared.route and shared.releaseRoute.
     */
    private val owner = Any()
    private val input = shared.input()
    /**
     * Volatile so that other threads see the null that onRemoved writes; for instances built by
     * open, onRemoved runs on the main looper.
     */
    @Volatile var device: AudioDeviceInfo? = chosen
        private set
    private var released = false
    /**
     * The watcher is acquired last, so a failure in route or link.up leaves no callback
     * registered.
     */
    private val watch: AutoCloseable =
        try {
            shared.route(owner, chosen)
            if (chosen?.takeIf { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } != null) link.up(chosen)
            watchRemoved { onRemoved(it) }
        } catch (failure: Throwable) {
            // Each cleanup step is wrapped so that one failing step neither skips the rest nor
            // replaces the original failure.
            runCatching { link.down() }
            runCatching { shared.releaseRoute(owner) }
            runCatching { input.release() }
            throw failure
        }

    /**
     * Drops the route when the chosen input device is among the removed devices,
     * bringing the SCO link down first if the device was a Bluetooth SCO input.
     */
    @Synchronized internal fun onRemoved(removed: Array<AudioDeviceInfo>) {
        // A device that was never chosen, or was already dropped, needs no further handling.
        val mine = device ?: return
        // A removed device matches only when id, type and address all agree; removals of other
        // devices, and any removal after release, leave the route alone.
        if (released || removed.none { it.id == mine.id && it.type == mine.type && ScreenAudioPreferences.address(it) == ScreenAudioPreferences.address(mine) }) {
            return
        }
        device = null
        if (mine.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) link.down()
        shared.route(owner, null)
    }

    override val recordingState: Int get() = input.recordingState
    override fun startRecording() = input.startRecording()
    override fun read(bytes: ByteArray, offset: Int, size: Int, mode: Int): Int =
        input.read(bytes, offset, size, mode)
    override fun getTimestamp(timestamp: AudioTimestamp, timebase: Int): Int =
        input.getTimestamp(timestamp, timebase)
    override fun stop() = input.stop()
    /**
     * Synchronized with onRemoved, so a late removal cannot re-route after teardown. The watcher
     * closes first and its failure is swallowed, so the link, route and input are still released.
     */
    @Synchronized override fun release() {
        if (released) return
        released = true
        watch.runCatching { close() }
        link.down()
        shared.releaseRoute(owner)
        input.release()
    }

    companion object {
        /**
         * Resolves deviceKey against the current input devices using ScreenAudioPreferences.key.
         * An absent or unmatched key yields a null device.
         */
        fun open(context: Context, shared: SharedMicrophone, deviceKey: String?): RoutedScreenMicrophone {
            val manager = context.getSystemService(AudioManager::class.java)!!
            val chosen = deviceKey?.let { key ->
                manager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { ScreenAudioPreferences.key(it) == key }
            }
            return RoutedScreenMicrophone(shared, chosen, AndroidScoLink(context)) { remove ->
                val callback = object : AudioDeviceCallback() {
                    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                        // Copied into a plain Array because the callback receives Array<out
                        // AudioDeviceInfo>.
                        remove(arrayOf(*removedDevices))
                    }
                }
                // Removals are delivered on the main looper, where @Synchronized serializes them
                // against release.
                manager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
                AutoCloseable { manager.unregisterAudioDeviceCallback(callback) }
            }
        }
    }
}
