/*
 * Shows an expandable "Advanced" section for choosing how screen audio is captured and which
 * microphone to use, backed by ScreenAudioPreferences. The screen keeps a live list of audio
 * inputs through an AudioManager callback. The string in picker decides whether a dialog opens and
 * which list it shows. Each choice updates the Compose state and the preference together, then
 * closes the dialog.
 */
package video.pose.app.ui.settings

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import video.pose.app.media.ScreenAudioMode
import video.pose.app.media.ScreenAudioPreferences
import video.pose.app.ui.Caption
import video.pose.app.ui.t

/**
 * Only these input types are offered in the device dialog; the row label below searches every
 * input, unfiltered.
 */
private val INPUT_TYPES = setOf(
    AudioDeviceInfo.TYPE_BUILTIN_MIC,
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_USB_DEVICE,
    AudioDeviceInfo.TYPE_USB_HEADSET,
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
)

/** User-facing label for a screen-audio mode. */
fun screenAudioLabel(mode: ScreenAudioMode): String = when (mode) {
    ScreenAudioMode.DEVICE -> t("Device audio", "手机声音")
    ScreenAudioMode.MICROPHONE -> t("Microphone", "麦克风")
    ScreenAudioMode.BOTH -> t("Both", "都有")
    ScreenAudioMode.SILENT -> t("Silent", "静音")
}

@Composable
fun ScreenAudioSettings() {
    val ctx = LocalContext.current
    // Prefs are read only once, to seed mode and selected, so every choice below writes both the
    // state and the preference to keep them equal.
    val prefs = remember { ScreenAudioPreferences(ctx) }
    var mode by remember { mutableStateOf(prefs.mode) }
    var selected by remember { mutableStateOf(prefs.inputDevice) }
    var advanced by remember { mutableStateOf(false) }
    // Null hides the dialog; "audio" shows the mode list, and any other value shows the device
    // list and its title.
    var picker by remember { mutableStateOf<String?>(null) }

    // The !! throws if the platform returns no AudioManager.
    val am = remember { ctx.getSystemService(AudioManager::class.java)!! }
    // Kept live (re-queried on device add/remove).
    var devices by remember {
        mutableStateOf(am.getDevices(AudioManager.GET_DEVICES_INPUTS).toList())
    }
    // Both callbacks re-query the whole input list instead of applying the added or removed
    // arrays. The callback is posted on the main looper, so the state writes happen on that
    // thread. Unregistering on dispose stops updates once the screen leaves composition.
    DisposableEffect(am) {
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
            }
        }
        am.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        onDispose { am.unregisterAudioDeviceCallback(callback) }
    }

    SettingsRow(
        title = "${t("Advanced", "高级")} ${if (advanced) "⌃" else "›"}",
        onClick = { advanced = !advanced },
    )
    if (advanced) {
        SettingsRow(
            title = "${t("Screen audio", "录屏声音")} · ${screenAudioLabel(mode)}",
            onClick = { picker = "audio" },
        )
        Caption(t("Some apps do not allow audio capture", "部分应用不允许录制声音"))
        // The saved key is matched against the current devices, so an unplugged device finds no
        // match. The row then reads "Automatic" while prefs still hold the old key.
        val current = devices.firstOrNull { ScreenAudioPreferences.key(it) == selected }
        SettingsRow(
            title = "${t("Input device", "输入设备")} · " +
                (current?.let { inputLabel(it) } ?: t("Automatic", "自动")),
            onClick = { picker = "device" },
        )
    }

    picker?.let { which ->
        AlertDialog(
            onDismissRequest = { picker = null },
            confirmButton = { TextButton(onClick = { picker = null }) { closeButtonLabel() } },
            title = { Text(if (which == "audio") t("Screen audio", "录屏声音") else t("Input device", "输入设备")) },
            text = {
                Column {
                    if (which == "audio") {
                        // Modes that need playback capture stay listed but disabled below Android
                        // 10, even if one is already selected.
                        ScreenAudioMode.entries.forEach { m ->
                            ChoiceRow(
                                title = screenAudioLabel(m),
                                selected = m == mode,
                                // Playback capture needs Android 10+.
                                enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                                    !m.playback,
                                onClick = {
                                    mode = m
                                    prefs.mode = m
                                    picker = null
                                },
                            )
                        }
                    } else {
                        // Automatic is stored as a null device key, which is also why it is
                        // selected when nothing was saved.
                        ChoiceRow(
                            title = t("Automatic", "自动"),
                            selected = selected == null,
                            onClick = {
                                selected = null
                                prefs.inputDevice = null
                                picker = null
                            },
                        )
                        // Devices that share a key collapse into one row, which keeps the first in
                        // the order getDevices returned. A key shared by two mics therefore picks
                        // out one of them, both here and in the row label.
                        devices.filter { it.type in INPUT_TYPES }
                            .distinctBy { ScreenAudioPreferences.key(it) }
                            .forEach { device ->
                                ChoiceRow(
                                    title = inputLabel(device),
                                    selected = selected == ScreenAudioPreferences.key(device),
                                    onClick = {
                                        selected = ScreenAudioPreferences.key(device)
                                        prefs.inputDevice = selected
                                        picker = null
                                    },
                                )
                            }
                    }
                }
            },
        )
    }
}

/**
 * Any type not matched here, including types outside INPUT_TYPES reached through the row label,
 * gets the USB prefix.
 */
private fun inputLabel(device: AudioDeviceInfo): String = when (device.type) {
    AudioDeviceInfo.TYPE_WIRED_HEADSET -> "${t("Wired", "有线")} · ${device.productName}"
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth SCO · ${device.productName}"
    AudioDeviceInfo.TYPE_BUILTIN_MIC -> t("Built-in microphone", "内置麦克风")
    else -> "USB · ${device.productName}"
}

/**
 * The dialog's only button; it closes without changing the current choice.
 */
@Composable
private fun closeButtonLabel() = Text(t("Close", "关闭"))
