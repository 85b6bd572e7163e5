/*
 * Picks one sentence about whether this phone's recordings have sound. It checks, in order: no
 * sound decision yet, sound never asked for, background encoding, and then the reason the
 * microphone was withheld, if any.
 */
package video.pose.app.ui.home

import video.pose.app.camera.CaptureController
import video.pose.app.ui.t

/** Whether this phone's recordings take sound, and why not when they don't. */
fun soundCopy(sound: CaptureController.Sound?, backgroundEncoding: Boolean): String = when {
    sound == null -> t("Sound is decided when the camera starts.", "相机启动时决定是否录制声音。")
    !sound.asked -> t("Recordings here are silent.", "本机录像不含声音。")
    // Background encoding is checked before the withheld reason, so while encoding in the
    // background any specific block reason is not shown.
    backgroundEncoding -> t(
        "In the background Android gives the camera no microphone, so these recordings are silent.",
        "在后台时 Android 不向相机提供麦克风，因此这些录像没有声音。",
    )
    else -> when (sound.withheld) {
        null -> t("Recordings here take sound.", "本机录像包含声音。")
        CaptureController.MicrophoneBlock.PERMISSION -> t("The microphone is not allowed, so recordings are silent.", "未允许麦克风，录像没有声音。")
        CaptureController.MicrophoneBlock.ARMED_WITHOUT_MICROPHONE -> t(
            "Available in background started without the microphone, so recordings are silent.",
            "后台可用启动时没有麦克风，录像没有声音。",
        )
        CaptureController.MicrophoneBlock.UNAVAILABLE_AT_START -> t("The microphone was busy when recording started, so it is silent.", "开始录制时麦克风被占用，录像没有声音。")
        CaptureController.MicrophoneBlock.VOICEOVER -> t("A voiceover holds the microphone, so recordings are silent.", "配音正在使用麦克风，录像没有声音。")
    }
}
