/*
 * Builds the About section of settings as a flat run of composables placed into the caller's
 * layout: upload status with an optional recheck action, fixed usage notes, an optional targets
 * row, diagnostics, links, a version line and a quit flow. Actions come from the AboutSettings
 * callbacks, and the optional TargetSettings decides whether the targets row appears. Two
 * remembered flags drive quitting: one opens a confirmation dialog, and the other records whether
 * the last confirmed quit was refused so that a warning caption can show.
 */
package video.pose.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonSearch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.AppGraph
import video.pose.app.ui.Caption
import video.pose.app.ui.DiagnosticsSettings
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.t
import video.pose.app.ui.uploadsCopy
import video.pose.app.ui.theme.Pose

@Composable
fun AboutPage(entry: AppGraph.EntryView, about: AboutSettings, targets: TargetSettings? = null) {
    // Set by the Quit app row and cleared by every dialog path (confirm, cancel or dismiss), so
    // the dialog never stays open after a choice.
    var quitAsked by remember { mutableStateOf(false) }
    // True only after a confirmed quit where onQuit returned false. The row resets it when tapped
    // again, so an old warning does not sit beside a new dialog.
    var quitRefused by remember { mutableStateOf(false) }
    SectionTitle(t("Uploads", "上传"))
    Caption(uploadsCopy(entry))
    // Only offered while some originals still need attention.
    if ((entry.attentionOriginals ?: 0L) > 0L) {
        PrimaryButton(
            t("Recheck uploads", "重新检查上传"),
            onClick = about.onRecheckUploads,
        )
    }
    SectionTitle(t("How it works", "使用说明"))
    Caption(
        t(
            "Choose This phone to record here, or pair another phone with Connect phone and choose it to film. Then press REC.",
            "选择“本机”在这里录制，或用“连接手机”配对另一台手机并选择它拍摄。然后按 REC。",
        )
    )
    Caption(
        t(
            "The filming phone must have Pose Video open on screen when REC is pressed, unless Available in background is turned on there and shown as standing by. It keeps recording with its screen off.",
            "按下 REC 时，拍摄手机必须在屏幕上打开 Pose Video，除非该手机已开启“后台可用”并显示为待命。开启后屏幕关闭仍会继续录制。",
        )
    )
    Caption(
        t(
            "Available in background lets paired phones start that phone's camera while another app is open or its screen is off, until it is turned off. After a restart it becomes active again the next time Pose Video is opened on it.",
            "“后台可用”允许已配对的手机在其他应用打开或屏幕关闭时启动该手机的相机，直到被关闭。重启后，下次在该手机上打开 Pose Video 时会再次生效。",
        )
    )
    Caption(
        t(
            "This phone can record and play its recordings without the Internet.",
            "本机无需互联网即可录制和播放录像。",
        )
    )
    Caption(
        t(
            "Without the Internet, keep both phones close with Pose Video open, or available in the background; they talk over Bluetooth.",
            "没有互联网时，让两台手机靠近并保持 Pose Video 打开，或开启后台可用；它们通过蓝牙通信。",
        )
    )
    // Without TargetSettings both the spacer and the targets row are skipped. The row's subtitle
    // comes from targetsSummary, which is given the selected value and the error.
    if (targets != null) {
        Spacer(Modifier.height(8.dp))
        CategoryRow(
            Icons.Rounded.PersonSearch,
            t("My targets", "我的目标"),
            targetsSummary(targets.selected, targets.error),
            onClick = targets.onOpen,
        )
    }
    Spacer(Modifier.height(8.dp))
    DiagnosticsSettings()
    SettingsRow(t("Licences", "开源许可"), onClick = about.onLicenses)
    SettingsRow(t("Developer", "开发者"), onClick = about.onDeveloper)
    // The trailing lambda is the row's click action. It only opens the confirmation; quitting
    // itself happens in the dialog's confirm button.
    SettingsRow(t("Quit app", "完全退出应用")) {
        quitRefused = false
        quitAsked = true
    }
    // Shown when the last quit attempt was refused.
    if (quitRefused) {
        Caption(t("This phone is recording. Stop the recording first.", "本机正在录制，请先停止录制。"))
    }
    Text(
        "pose.video 0.58.81 (217)",
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        color = Pose.textTertiary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(16.dp))
    // AlertDialog draws in its own window, so placing it last does not change the page layout.
    // Confirming closes the dialog first and then inverts the result of onQuit. For example, if
    // onQuit returns false while something is running, quitRefused becomes true and the warning
    // caption above appears.
    if (quitAsked) {
        AlertDialog(
            onDismissRequest = { quitAsked = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        quitAsked = false
                        quitRefused = !about.onQuit()
                    },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) { Text(t("Quit", "退出")) }
            },
            dismissButton = {
                TextButton(
                    onClick = { quitAsked = false },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) { Text(t("Cancel", "取消")) }
            },
            title = { Text(t("Quit app?", "完全退出应用？")) },
            text = { Text(t("Pose Video will close completely.", "Pose Video 将完全关闭。")) },
        )
    }
}
