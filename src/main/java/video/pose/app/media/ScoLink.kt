/*
 * Raises and tears down a Bluetooth SCO input link for a device.
 */
package video.pose.app.media

import android.media.AudioDeviceInfo

internal interface ScoLink {
    fun up(device: AudioDeviceInfo): Boolean
    fun down()
}
