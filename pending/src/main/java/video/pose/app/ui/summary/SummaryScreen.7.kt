package video.pose.app.ui.summary

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import video.pose.app.summary.SummaryTabState
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import java.time.LocalDate

/**
 * The label reads "Create" until a summary exists, then "Update".
 */
private fun updateWord(state: SummaryTabState): String = if (state.summary != null) t("Update", "更新") else t("Create", "生成")

/** Overflow menu sheet: update, history, channel memory, copy, share, delete,
 * and for the owner the auto-update switch. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SummaryMenuSheet(
    state: SummaryTabState,
    canUpdate: Boolean,
    markdown: String?,
    onShare: () -> Unit,
    onUpdate: () -> Unit,
    onAuto: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onHistory: (() -> Unit)? = null,
    onMemory: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val day = state.day
    // The sheet opens fully expanded, with no half-height stop.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet, containerColor = Pose.surface) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            // Each action closes the sheet before running its callback. Update stays disabled
            // while a summary is generating, even when canUpdate is true.
            MenuRow(updateWord(state), canUpdate && !state.generating, onClick = { onDismiss(); onUpdate() })
            if (onHistory != null) {
                MenuRow(t("History", "历史"), enabled = true, onClick = { onDismiss(); onHistory() })
            }
            if (onMemory != null) {
                MenuRow(t("Channel memory", "频道记忆"), enabled = true, onClick = { onDismiss(); onMemory() })
            }
            // Copy is enabled only when both markdown and day are present. The click handler
            // checks them again because the lambda captures the nullable values, and the check
            // lets them be used as non-null.
            MenuRow(t("Copy", "复制"), enabled = markdown != null && day != null, onClick = {
                onDismiss()
                if (markdown != null && day != null) {
                    copySummary(context, markdown, day.date)
                }
            })
            // Share uses the same rule as Copy, though the text itself is built by onShare.
            MenuRow(t("Share", "分享"), enabled = markdown != null && day != null, onClick = {
                onDismiss()
                onShare()
            })
            if (onDelete != null) {
                // Delete is disabled while generating, so a summary is not removed mid-run.
                MenuRow(t("Delete", "删除"), enabled = !state.generating, onClick = { onDismiss(); onDelete() })
            }
            if (state.owner) {
                HorizontalDivider(Modifier.padding(vertical = 4.dp), color = Pose.divider)
                val title = t("Auto update", "自动更新")
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .clickable(role = Role.Switch) { onAuto(!state.auto) }
                        .padding(horizontal = 24.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(title, color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
                        Text(t("Made automatically every day", "每天自动生成"), color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // onCheckedChange is null so the switch ignores taps itself; the whole row
                    // toggles it instead, and Role.Switch lets accessibility services announce the
                    // row as a switch.
                    Switch(checked = state.auto, onCheckedChange = null)
                }
            }
        }
    }
}

@Composable
private fun MenuRow(text: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled rows show tertiary text, and clickable(enabled = false) drops their taps.
        Text(text, color = if (enabled) Pose.textPrimary else Pose.textTertiary, style = MaterialTheme.typography.bodyLarge)
    }
}

private fun copySummary(context: Context, markdown: String, day: LocalDate) {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    manager.setPrimaryClip(ClipData.newPlainText("daily_bond-${'$'}date", markdown))
    Toast.makeText(context, t("Copied", "已复制"), Toast.LENGTH_SHORT).show()
}
