/*
 * Picks an external microphone: USB or wired-headset source devices qualify, and among several the
 * one with the highest device id wins, or null when none.
 */
package video.pose.app.media

import android.media.AudioDeviceInfo

object MicInputs {
    private val EXTERNAL = setOf(
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
    )

    fun external(device: AudioDeviceInfo): Boolean =
        device.isSource && device.type in EXTERNAL

    fun auto(devices: List<AudioDeviceInfo>): AudioDeviceInfo? =
        devices.filter(::external).maxByOrNull(AudioDeviceInfo::getId)
}
