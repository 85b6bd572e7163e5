package video.pose.app.media

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Bluetooth SCO link: on API 31+ it pins the matching communication
 * device via setCommunicationDevice; below 31 it uses the legacy
 * startBluetoothSco path.
 */
internal class AndroidScoLink(context: Context) : ScoLink {

    private val manager = context.getSystemService(AudioManager::class.java)!!
    private var held: AudioDeviceInfo? = null
    // True while the pre-31 startBluetoothSco link is up.
    private var legacy = false

    /**
     * up and down share one monitor, so held and legacy never change halfway through the other
     * call.
     */
    @Synchronized
    override fun up(device: AudioDeviceInfo): Boolean {
        if (device.type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return false
        // A second up() fails instead of replacing the link already held.
        if (held != null || legacy) return false   // a link is already up
        return if (Build.VERSION.SDK_INT >= 31) {
            // The matching entry from availableCommunicationDevices, not the caller's instance, is
            // the one that is set and later compared in down().
            val ours = manager.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && it.address == device.address }
                ?: return false   // no communication device with this address
            // A throw counts as failure and leaves held null.
            val ok = runCatching { manager.setCommunicationDevice(ours) }.getOrDefault(false)
            if (ok) held = ours
            ok
        } else {
            // legacy is true only if both calls return without throwing.
            legacy = runCatching {
                manager.startBluetoothSco()
                manager.setBluetoothScoOn(true)
                true
            }.getOrDefault(false)
            legacy
        }
    }

    @Synchronized
    override fun down() {
        val d = held
        // Cleared first, so repeated down() calls do nothing.
        held = null
        if (d != null && Build.VERSION.SDK_INT >= 31) {
            // Only clear the route if it is still the device we set.
            if (manager.communicationDevice?.id == d.id) {
                runCatching { manager.clearCommunicationDevice() }
            }
        }
        if (legacy) {
            legacy = false
            // Undo what up() started.
            runCatching { manager.setBluetoothScoOn(false); manager.stopBluetoothSco() }
        }
    }
}
