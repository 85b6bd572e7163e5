/*
 * Renders a background camera setting in Compose: a switch row bound to a BackgroundCamera value,
 * warning captions with retry buttons, and two dialogs. State comes in only as parameters, and
 * every user action goes out through a callback. None of these composables keeps state of its own,
 * so the caller must pass a new BackgroundCamera value before any change appears.
 */
package video.pose.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import video.pose.app.ui.home.BACKGROUND_LABEL
import video.pose.app.ui.home.BACKGROUND_RETRY_HINT
import video.pose.app.ui.home.BACKGROUND_STOP_UNCONFIRMED
import video.pose.app.ui.home.BACKGROUND_UNSAVED_OFF
import video.pose.app.ui.home.BACKGROUND_UNSAVED_ON
import video.pose.app.ui.home.BackgroundCamera
import video.pose.app.ui.home.copy
import video.pose.app.ui.theme.Pose

/**
 * The whole row is one toggleable target with Role.Switch, so a tap on the label or the switch
 * calls onChange with the opposite of checked. The status line appears only when status is not
 * null.
 */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier, status: String? = null) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text all the leftover width, which keeps the switch pinned to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge, color = Pose.textPrimary)
            status?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Pose.textSecondary) }
        }
        Spacer(Modifier.width(12.dp))
        // The whole row is toggleable, so the switch itself takes no click handler
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Each warning block is checked on its own, so several captions can stack. Two retry buttons can
 * also show at once: the blocked one calls onRetrySafety, which does nothing unless the caller
 * supplies it, and the canRetry one calls onRetry.
 */
@Composable
fun BackgroundCameraControl(
    state: BackgroundCamera,
    onChange: (Boolean) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onRetrySafety: () -> Unit = {}
) {
    Column(modifier.fillMaxWidth()) {
        SwitchRow(
            label = BACKGROUND_LABEL,
            checked = state.enabled,
            onChange = onChange,
            status = copy(state.status)
        )
        // The retrySafety button sits inside this block, so it never shows while blocked is null,
        // even if retrySafety is true.
        state.blocked?.let {
            Caption(copy(it), color = Pose.warning)
            if (state.retrySafety) {
                Spacer(Modifier.heightIn(min = 6.dp))
                GhostButton(t("Try again", "重试"), onRetrySafety, Modifier.heightIn(min = 56.dp))
            }
        }
        if (state.stopUnconfirmed) Caption(BACKGROUND_STOP_UNCONFIRMED, color = Pose.warning)
        // The unsaved caption follows the current switch value: with enabled true and unsaved
        // true, the caption is BACKGROUND_UNSAVED_ON.
        if (state.unsaved) Caption(if (state.enabled) BACKGROUND_UNSAVED_ON else BACKGROUND_UNSAVED_OFF, color = Pose.warning)
        if (state.canRetry) {
            Caption(BACKGROUND_RETRY_HINT, color = Pose.warning)
            Spacer(Modifier.heightIn(min = 6.dp))
            GhostButton(t("Try again", "重试"), onRetry, Modifier.heightIn(min = 56.dp))
        }
    }
}

/**
 * Only the confirm button calls onAccept. The Cancel button, a tap outside the dialog and the back
 * action all call onDismiss, so the caller cannot tell them apart.
 */
@Composable
fun BackgroundCameraDisclosure(onAccept: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onAccept, Modifier.heightIn(min = 56.dp)) { Text(t("Continue to system setting", "继续前往系统设置")) } },
        dismissButton = { TextButton(onDismiss, Modifier.heightIn(min = 56.dp)) { Text(t("Cancel", "取消")) } },
        title = { Text(t("Allow background camera", "允许后台摄像头")) },
        text = { Text(t("This opens Android's background camera access. POSE should then restore the \"Allow only while in use\" state if it is still available. If Android does not return to that state, your normal camera preference and settings are unchanged and the final choice stays with Android.", "这会进入 Android 的后台摄像头权限。授权后，POSE 应当尽快恢复“仅使用期间允许”的状态（如当前仍可用）。如果系统并未回到该状态，POSE 不会改变你原有的摄像头偏好或设置，最终结果仍由 Android 决定。")) },
        containerColor = Pose.surface
    )
}

/**
 * Both the OK button and any dismiss request call the same onDismiss.
 */
@Composable
fun BackgroundDefaultNote(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss, Modifier.heightIn(min = 56.dp)) { Text(t("OK", "好")) } },
        title = { Text(t("Default turned off", "默认关闭")) },
        text = { Text(t("Allowing access does not schedule captures. Enable background capture on each pose so it shows when it will run.", "允许访问不会安排捕捉。请在每个姿势上开启后台捕捉，并查看它会在何时运行。")) },
        containerColor = Pose.surface
    )
}
