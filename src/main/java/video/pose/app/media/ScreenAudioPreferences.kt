/*
 * Persists the audio mode and the input device key in the app-settings preferences, and derives
 * which mode can actually run. A device key joins type, address and product name, and
 * RoutedScreenMicrophone.open matches devices again by that key. The effective function downgrades
 * the saved mode according to the sound setting, microphone permission and API level.
 */
package video.pose.app.media

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.os.Build

/** Stores the screen-recording audio source and the chosen input device. */
internal class ScreenAudioPreferences(context: Context) {
    val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("app-settings", Context.MODE_PRIVATE)
    var mode: ScreenAudioMode
        get() = ScreenAudioMode.from(preferences.getString(MODE, null))
        set(value) = preferences.edit().putString(MODE, value.key).apply()
    var inputDevice: String?
        get() = preferences.getString(DEVICE, null)
        set(value) = preferences.edit().putString(DEVICE, value).apply()

    companion object {
        const val MODE = "screenAudioSource"
        const val DEVICE = "screenAudioInputDevice"

        // Below API 28 the address part is empty, so the key matches any device with the same type
        // and product name.
        fun key(device: AudioDeviceInfo): String = "${device.type}|${address(device)}|${device.productName}"
        internal fun address(device: AudioDeviceInfo): String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) device.address else ""

        // Sound turned off or a missing microphone permission always gives SILENT. Below API 29,
        // BOTH keeps only the microphone, and DEVICE has no source left, so it becomes SILENT.
        fun effective(saved: ScreenAudioMode, sdk: Int, micGranted: Boolean, recordSound: Boolean = true): ScreenAudioMode = when {
            !recordSound -> ScreenAudioMode.SILENT
            !micGranted -> ScreenAudioMode.SILENT
            sdk < Build.VERSION_CODES.Q && saved == ScreenAudioMode.BOTH -> ScreenAudioMode.MICROPHONE
            sdk < Build.VERSION_CODES.Q && saved == ScreenAudioMode.DEVICE -> ScreenAudioMode.SILENT
            else -> saved
        }
    }
}
