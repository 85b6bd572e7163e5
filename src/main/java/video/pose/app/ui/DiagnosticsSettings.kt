/*
 * Shows a diagnostics row with a switch that turns SentryReporter on or off, a button that sends a
 * manual report, and a caption with the latest message. Both actions set a shared busy flag that
 * disables the switch and the button. They run the SentryReporter call on the IO dispatcher, then
 * update state and clear busy in the composition's scope.
 */
package video.pose.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import video.pose.app.log.SentryReporter
import video.pose.app.ui.theme.Pose

@Composable
fun DiagnosticsSettings() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var enabled by remember { mutableStateOf(SentryReporter.isEnabled()) }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                t("Automatic diagnostics", "自动诊断"),
                color = Pose.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Caption(
                t(
                    "Sentry: crash, ANR and sync errors. Manual report includes recent process exits, camera/sync state and error details. No video bytes or credentials.",
                    "Sentry：崩溃、ANR 和同步错误。手动报告包含最近的进程退出、相机/同步状态和错误详情。不包含视频数据或凭据。",
                ),
            )
        }
        Switch(
            checked = enabled,
            enabled = !busy,
            onCheckedChange = { value ->
                busy = true
                scope.launch {
                    // runCatching turns any exception from setEnabled into ok = false instead of
                    // failing the coroutine.
                    val ok = withContext(Dispatchers.IO) {
                        runCatching { SentryReporter.setEnabled(context, value) }.isSuccess
                    }
                    // The switch shows the reporter's actual state, not the requested value, so if
                    // enabling fails the switch stays off.
                    enabled = SentryReporter.isEnabled()
                    result = if (!ok) t("Could not change diagnostics setting", "无法修改诊断设置") else null
                    busy = false
                }
            },
        )
    }

    TextButton(
        onClick = {
            busy = true
            scope.launch {
                // On success the caption shows whatever sendTestReport returns, and any exception
                // shows the localized failure text instead.
                result = withContext(Dispatchers.IO) {
                    runCatching { SentryReporter.sendTestReport() }.getOrDefault(
                        t("Could not queue report", "无法排队发送报告")
                    )
                }
                // The button becomes clickable again only if diagnostics are still enabled.
                busy = false
            }
        },
        enabled = enabled && !busy,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
    ) {
        Text(t("Send report now", "立即发送报告"))
    }

    // A null result hides the caption, so a successful toggle clears any earlier message.
    result?.let { Caption(it) }
}
