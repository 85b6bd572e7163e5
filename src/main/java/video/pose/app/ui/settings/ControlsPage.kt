/*
 * Builds the controls settings page, with rows for the record and talk hardware keys, the
 * Bluetooth shutter switch, and the voice, tone and vibration prompts. Every value is read from a
 * ControlSettings object and written back through its callbacks. Three boolean states open the
 * record-key, talk-key and voice dialogs, and each dialog clears its own flag when it is
 * dismissed. A launched effect loads text-to-speech voices for the resolved speech language,
 * polling while the engine starts. Its result decides whether the prompt section offers a voice
 * picker or an install row.
 */
package video.pose.app.ui.settings

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.camera.RecordKeyChoice
import video.pose.app.chat.TalkKeyChoice
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.SwitchRow
import video.pose.app.ui.SystemRecordingKeySettings
import video.pose.app.ui.VoiceOption
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

@Composable
internal fun ControlsPage(controls: ControlSettings, onOpen: (SettingsPage) -> Unit = {}) {
    // Each dialog flag is set by its row's click and cleared only through that dialog's dismiss or
    // close callback.
    var voiceOpen by remember { mutableStateOf(false) }
    var recordKeyOpen by remember { mutableStateOf(false) }
    var talkKeyOpen by remember { mutableStateOf(false) }
    // TTS voices can load after the settings row composes; reload them when the
    // voice dialog opens or the language changes.
    var voiceList by remember { mutableStateOf<List<VoiceOption>>(emptyList()) }
    var engineReady by remember { mutableStateOf(false) }
    val speechLang = controls.resolvedSpeechLanguage
    // The effect restarts whenever one of its keys changes, so opening or closing the voice dialog
    // reloads the list. Toggling voice prompts or changing the language does the same. A restart
    // cancels any poll still running.
    LaunchedEffect(speechLang, controls.recordingVoice, voiceOpen) {
        voiceList = controls.voiceOptions(speechLang)
        // The loop stops at the first non-empty list, as soon as the engine reports ready, or
        // after 25 tries, whichever comes first. For example, if the engine becomes ready on the
        // third poll with no voices, the loop ends and engineReady becomes true.
        var tries = 0
        // Poll for up to 25 × 200 ms while the engine is still starting up.
        while (voiceList.isEmpty() && !controls.voiceEngineReady() && tries < 25) {
            delay(200)
            voiceList = controls.voiceOptions(speechLang)
            tries++
        }
        // Only an engine that is ready but lists no voices gets the install row.
        engineReady = controls.voiceEngineReady()
    }
    SectionTitle(t("Buttons", "按键"))
    SettingsRow(
        "${t("Record", "录像")} · ${recordKeyLabel(controls.recordKey)}",
        onClick = { recordKeyOpen = true },
    )
    // The caption appears only in double-press mode, where a single press stops recording.
    if (controls.recordKey == RecordKeyChoice.VOLUME_UP_DOUBLE) {
        Caption(t(
            "Press once to stop. Screen off: stop only.",
            "按一下停止；息屏时仅可停止。",
        ))
    }
    // On devices without talk-key support, the row and the dialog show OFF whatever value is
    // stored. controls.talkKey itself is left unchanged.
    val talkKey = controls.talkKey.takeIf { controls.keyTalkSupported } ?: TalkKeyChoice.OFF
    SettingsRow(
        "${t("Talk", "对讲")} · ${talkKeyLabel(talkKey)}",
        onClick = { talkKeyOpen = true },
    )
    if (controls.keyTalkSupported) {
        // Explain when the talk key takes effect.
        Caption(t(
            "Screen on, Listen on. Otherwise it changes volume.",
            "需亮屏并开启收听，否则照常调音量。",
        ))
    }

    if (recordKeyOpen) KeyDialog(t("Record", "录像"), { recordKeyOpen = false }) { close ->
        RecordKeyChoice.entries.forEach { choice ->
            ChoiceRow(recordKeyLabel(choice), choice == controls.recordKey) {
                // Picking the current choice skips the callback but still closes the dialog.
                if (choice != controls.recordKey) controls.onRecordKey(choice)
                close()
            }
        }
    }
    if (talkKeyOpen) KeyDialog(t("Talk", "对讲"), { talkKeyOpen = false }) { close ->
        // Only Off is available when the device can't route the talk key.
        TalkKeyChoice.entries.forEach { choice ->
            val supported = choice == TalkKeyChoice.OFF || controls.keyTalkSupported
            // Say why it's greyed out.
            ChoiceRow(talkKeyLabel(choice), choice == talkKey, enabled = supported,
                disabledHint = if (supported) null else t("Android 10", "需 Android 10")) {
                // The comparison uses the stored controls.talkKey, not the displayed talkKey. So
                // on an unsupported device with VOLUME_DOWN stored, tapping Off still calls
                // onTalkKey(OFF).
                if (choice != controls.talkKey) controls.onTalkKey(choice)
                close()
            }
        }
    }
    SwitchRow(
        t("Bluetooth shutter remote", "蓝牙快门遥控器"),
        controls.shutterRemote, controls.onShutterRemote,
    )
    Caption(t("Off if you use a Bluetooth keyboard.", "使用蓝牙键盘时请关闭。"))
    SystemRecordingKeySettings()
    SectionTitle(t("Prompts", "提示"))
    SwitchRow(
        t("Voice prompts", "语音提示"),
        controls.recordingVoice, controls.onRecordingVoice,
    )
    if (controls.recordingVoice) {
        SettingsRow(
            "${t("Speech language", "语音语言")} · ${speechLanguageSummary(controls.speechLanguage, speechLang)}",
            onClick = { onOpen(SettingsPage.SPEECH_LANGUAGE) },
        )
        // Offer to install voice data only when the engine is ready but has no voices.
        val chosenName = controls.voices[speechLang]
        // engineReady stays false when polling timed out, so an empty list from an engine that
        // never became ready still shows the Voice row instead of the install row.
        if (engineReady && voiceList.isEmpty()) {
            val context = LocalContext.current
            SettingsRow(t("Install more voices…", "安装更多语音…"), onClick = {
                runCatching {
                    // runCatching discards the failure if no activity handles this action.
                    // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
                    // activity.
                    context.startActivity(
                        Intent("android.speech.tts.engine.INSTALL_TTS_DATA")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            })
        } else {
            // Show the saved voice's label, or Automatic when none is chosen.
            val chosen = chosenName
                ?.let { name -> voiceList.firstOrNull { it.name == name }?.label ?: name }
                ?: t("Automatic", "自动")
            // If the saved name is missing from the current voice list, the raw name is shown
            // instead of a label.
            SettingsRow(t("Voice", "语音") + " · $chosen", onClick = { voiceOpen = true })
        }
    }
    // The dialog stays open after a pick. Only its Close button or dismissal clears voiceOpen, and
    // choices are saved under the current speechLang.
    if (voiceOpen) {
        VoiceDialog(
            choice = controls.voices[speechLang], lang = speechLang, options = voiceList,
            onChoose = { controls.onVoice(speechLang, it) },
            onPreview = controls.onPreviewVoice,
            onDismiss = { voiceOpen = false },
        )
    }
    SwitchRow(
        t("Recording tones", "录制提示音"),
        controls.recordingTones, controls.onRecordingTones,
    )
    SwitchRow(
        t("Recording vibration", "录制振动"),
        controls.recordingVibration, controls.onRecordingVibration,
    )
    SwitchRow(
        t("Chat tones", "聊天提示音"),
        controls.talkTones, controls.onTalkTones,
    )
    Caption(t("Speak after the beep.", "听到提示音后再说。"))
    Caption(t(
        "Prompts may be heard by a nearby recording.",
        "提示音可能被附近的录制拾取。",
    ))
    // The button keeps at least the theme's button height so it stays easy to tap.
    GhostButton(t("Test prompts", "测试提示"), controls.onTest, Modifier.heightIn(min = Pose.buttonHeight))
    Spacer(Modifier.height(16.dp))
}

/**
 * The when is exhaustive over the enum, so adding a RecordKeyChoice entry will not compile until
 * it gets a label here.
 */
private fun recordKeyLabel(choice: RecordKeyChoice): String = when (choice) {
    RecordKeyChoice.OFF -> t("Off", "关")
    RecordKeyChoice.VOLUME_UP -> t("Volume Up", "音量上键")
    RecordKeyChoice.VOLUME_UP_DOUBLE ->
        t("Volume Up, double-press to start", "音量上键，双击开始")
}

/**
 * Like recordKeyLabel, a new TalkKeyChoice entry must get a branch here before the code compiles.
 */
private fun talkKeyLabel(choice: TalkKeyChoice): String = when (choice) {
    TalkKeyChoice.OFF -> t("Off", "关")
    TalkKeyChoice.VOLUME_DOWN -> t("Volume Down, hold", "音量下键，按住")
}

// Dialog listing choices; each choice gets a callback that closes the dialog.
@Composable
private fun KeyDialog(
    title: String,
    onDismiss: () -> Unit,
    choices: @Composable (close: () -> Unit) -> Unit,
) {
    // The close callback given to choices is the same onDismiss, so choosing an entry closes the
    // dialog exactly like the Close button does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = Pose.textPrimary) },
        text = { Column { choices(onDismiss) } },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 44.dp)) {
                Text(t("Close", "关闭"))
            }
        },
        containerColor = Pose.surface,
    )
}

@Composable
private fun VoiceDialog(
    choice: String?, lang: String, options: List<VoiceOption>,
    onChoose: (String?) -> Unit, onPreview: (String?, String) -> Unit, onDismiss: () -> Unit,
) {
    // The context is captured here because the button's click lambda runs outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("Voice", "语音"), color = Pose.textPrimary) },
        text = {
            // Voice lists can be long; let them scroll.
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Automatic clears the saved voice.
                ChoiceRow(t("Automatic", "自动"), choice == null) {
                    // Each pick saves and previews at once. Automatic previews with a null voice
                    // name for the same language.
                    onChoose(null)
                    onPreview(null, lang)
                }
                // The empty-list message appears below the Automatic row, which stays selectable.
                if (options.isEmpty()) {
                    Text(
                        t(
                            "No offline voice for this language is installed.",
                            "没有安装这种语言的离线语音。",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Pose.textSecondary,
                    )
                }
                for (o in options) {
                    // A row is marked selected when its name matches the saved choice. If the
                    // saved name is not listed, only Automatic can be unselected, and no row shows
                    // as chosen.
                    ChoiceRow(o.label, o.name == choice) {
                        onChoose(o.name)
                        onPreview(o.name, lang)
                    }
                }
            }
        },
        // Opens the system text-to-speech settings.
        dismissButton = {
            TextButton(onClick = {
                runCatching {
                    // As with the install row, a missing settings screen is ignored by runCatching
                    // and the dialog stays open.
                    context.startActivity(Intent("com.android.settings.TTS_SETTINGS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }, modifier = Modifier.heightIn(min = 44.dp)) { Text(t("TTS settings", "TTS 设置")) }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 44.dp)) {
                Text(t("Close", "关闭"))
            }
        },
    )
}
