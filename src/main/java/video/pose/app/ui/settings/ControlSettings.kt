package video.pose.app.ui.settings

import android.os.Build
import video.pose.app.camera.RecordKeyChoice
import video.pose.app.chat.TalkKeyChoice
import video.pose.app.chat.keyTalkAvailable
import video.pose.app.ui.VoiceOption

/**
 * The Controls page's settings and their callbacks.
 */
class ControlSettings(
    /** Which hardware key is used for recording. */
    val recordKey: RecordKeyChoice = RecordKeyChoice.VOLUME_UP,
    val onRecordKey: (RecordKeyChoice) -> Unit = {},
    /** Which key holds the talk mic. */
    val talkKey: TalkKeyChoice = TalkKeyChoice.OFF,
    val onTalkKey: (TalkKeyChoice) -> Unit = {},
    /** False when the talk key is unavailable on this device (see [keyTalkAvailable]). */
    val keyTalkSupported: Boolean = keyTalkAvailable(Build.VERSION.SDK_INT),
    /** Whether the bluetooth shutter remote is enabled. */
    val shutterRemote: Boolean = false,
    val onShutterRemote: (Boolean) -> Unit = {},
    val recordingVoice: Boolean = true,
    val onRecordingVoice: (Boolean) -> Unit = {},
    /** Speech language tag, or `null` to follow [resolvedSpeechLanguage]. */
    val speechLanguage: String? = null,
    /** The language a `null` [speechLanguage] resolves to. */
    val resolvedSpeechLanguage: String = "en",
    val onSpeechLanguage: (String?) -> Unit = {},
    /** Voice choices keyed by language. */
    val voices: Map<String, String> = emptyMap(),
    /** Pin a voice for a language, or `null` to clear the choice. */
    val onVoice: (String, String?) -> Unit = { _, _ -> },
    /** The voices offered for a language. */
    val voiceOptions: (String) -> List<VoiceOption> = { emptyList() },
    /** Whether the text-to-speech engine is ready. */
    val voiceEngineReady: () -> Boolean = { false },
    /** Preview a voice without pinning it; the nullable argument is the
     *  voice id, `null` meaning the system default. */
    val onPreviewVoice: (String?, String) -> Unit = { _, _ -> },
    /** Tones while recording (default on). */
    val recordingTones: Boolean = true,
    val onRecordingTones: (Boolean) -> Unit = {},
    /** Vibration while recording (default on). */
    val recordingVibration: Boolean = true,
    val onRecordingVibration: (Boolean) -> Unit = {},
    /** Tones on talk (default on). */
    val talkTones: Boolean = true,
    val onTalkTones: (Boolean) -> Unit = {},
    /** Runs the controls test. */
    val onTest: () -> Unit = {},
)
