/*
 * Builds the recording settings page from the entry's capture state and the RecordingSettings
 * values and callbacks. It shows the sound switch and captions, face video quality, screen audio,
 * then multi-angle maximum length and countdown pickers and a summary of who may use this phone as
 * a camera. RecordingPage keeps no state of its own, and every change goes through a
 * RecordingSettings callback. FaceQualitySetting is the exception: it keeps its choice in local
 * Compose state and mirrors it into FacePreferences.
 */
package video.pose.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import video.pose.app.AppGraph
import video.pose.app.camera.AppSettings
import video.pose.app.camera.BackgroundAvailability
import video.pose.app.ui.Caption
import video.pose.app.ui.DurationChoices
import video.pose.app.ui.GhostButton
import video.pose.app.ui.SwitchRow
import video.pose.app.ui.album.FacePreferences
import video.pose.app.ui.home.RECORD_SOUND_LABEL
import video.pose.app.ui.home.RECORD_SOUND_UNSAVED
import video.pose.app.ui.home.soundCopy
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** 录制 — recording settings page. */
@Composable
fun RecordingPage(entry: AppGraph.EntryView, recording: RecordingSettings) {
    // The switch appears only when capture is attached and the camera reports a sound object; if
    // either is missing, no switch is drawn.
    if (entry.captureAttached) {
        entry.camera?.sound?.let { sound ->
            SwitchRow(RECORD_SOUND_LABEL, sound.asked, recording.onRecordSound)
        }
    }
    // The unsaved-sound warning is checked separately, so it can show even when capture is not
    // attached.
    if (entry.soundUnsaved) {
        Caption(RECORD_SOUND_UNSAVED, color = Pose.warning)
    }
    // The camera sound passed here may be null. The background flag is true only for an ACTIVE
    // status without a microphone; ACTIVE with a microphone gives false.
    if (entry.captureAttached) {
        Caption(
            soundCopy(
                entry.camera?.sound,
                // Background recording is active but has no microphone.
                backgroundEncoding = entry.background.status == BackgroundAvailability.Status.ACTIVE &&
                    !entry.background.microphone,
            ),
        )
    }
    FaceQualitySetting()
    ScreenAudioSettings()

    Spacer(Modifier.height(8.dp))
    SectionTitle(t("Multi-angle · Maximum length", "多视角 · 最长录制时长"))
    Caption(
        t(
            "A run stops by itself at this length. The next run started from this phone uses it.",
            "到达此时长后录制会自动停止。从本机开始的下一次录制会使用它。",
        ),
    )
    DurationChoices(
        title = t("Maximum recording length", "最长录制时长"),
        options = AppSettings.RIDER_MAX_DURATION_CHOICES,
        selected = recording.maxDurationSeconds,
        range = AppSettings.RIDER_PLAN_SECONDS,
        onChoose = recording.onMaxDuration,
    )

    SectionTitle(t("Multi-angle · Countdown", "多视角 · 倒计时"))
    Caption(
        t(
            "REC waits this long before recording starts on each selected phone. 3–4 s requires updated cameras.",
            "REC 会在每台已选手机开始录制前等待这段时间。3–4 s 需要相机已更新。",
        ),
    )
    DurationChoices(
        title = t("Countdown", "倒计时"),
        options = AppSettings.RIDER_COUNTDOWN_CHOICES,
        selected = recording.countdownSeconds,
        range = AppSettings.RIDER_COUNTDOWN_SECONDS,
        onChoose = recording.onCountdown,
        true,
    )
    Caption(
        t(
            "This device's countdown and length are in ⏱ on the Record page",
            "本机摄像的倒计时和最长在录制页的 ⏱ 里",
        ),
    )
    GhostButton(
        text = t("Who can use this phone as a camera ›", "谁能用本机作相机 ›"),
        onClick = recording.onWhoCanUseCamera,
        modifier = Modifier.heightIn(min = Pose.buttonHeight),
    )
    // With everyone allowed the caption reads "Everyone"; otherwise {n} is the allowed list's
    // size, so three members give "Selected members only · 3".
    Caption(
        if (recording.cameraAccess.everyone) {
            t("Everyone", "所有成员")
        } else {
            t(
                "Selected members only · {n}",
                "仅选择的成员 · {n} 台",
                "n" to recording.cameraAccess.allowed.size,
            )
        },
    )
    Spacer(Modifier.height(16.dp))
}

/** Face video quality picker, stored in [FacePreferences]. */
@Composable
fun FaceQualitySetting() {
    val context = LocalContext.current
    // Remembering the preferences object keeps one instance across recompositions instead of
    // building a new one each frame.
    val prefs = remember { FacePreferences(context) }
    // The stored quality is read only once. After that, each tap writes both this state, which
    // redraws the checkmark, and the preferences.
    var quality by remember { mutableStateOf(prefs.quality) }
    val options = listOf(
        "1080p" to t("HD 1080p", "高清 1080p"),
        "720p" to t("Standard 720p", "标准 720p"),
        "480p" to t("Data saver 480p", "省流量 480p"),
    )
    SectionTitle(t("Face video quality", "讲解人像画质"))
    Row(verticalAlignment = Alignment.Top) {
        // Each pair holds the stored value and its label, so tapping the second button stores
        // "720p".
        options.forEach { (value, label) ->
            TextButton(onClick = {
                quality = value
                prefs.quality = value
            }) {
                // Only the option whose value equals the current quality gets the "✓ " prefix.
                Text("${if (quality == value) "✓ " else ""}$label")
            }
        }
    }
}
