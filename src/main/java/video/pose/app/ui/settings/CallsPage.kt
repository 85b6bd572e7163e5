/*
 * Renders the Calls settings screen: three radio rows pick the global mode for new calls, a switch
 * with From/To rows and a time dialog edits do-not-disturb hours, and captions report why
 * background calls might not ring. Preferences come from the CallsParts supplied through
 * LocalCallsParts, whose prefs flow is loaded once and collected as state. Every choice writes
 * back through setGlobalMode or setDnd, and the screen redraws only when that flow emits, not from
 * local copies. Nothing is drawn when no CallsParts is provided.
 */
package video.pose.app.ui.settings

import android.app.NotificationManager
import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.RadioButtonChecked
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import java.util.TimeZone
import video.pose.app.calls.CallsParts
import video.pose.app.calls.Dnd
import video.pose.app.ui.Caption
import video.pose.app.ui.SwitchRow
import video.pose.app.ui.calls.LocalCallsParts
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

// Settings ▸ Calls.
@Composable
fun CallsPage(listenOn: Boolean) {
    val parts = LocalCallsParts.current ?: return
    // LaunchedEffect keyed on Unit runs load once while the page stays in composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { parts.prefs.load() }
    val prefs by parts.prefs.prefs.collectAsState()
    // While prefs is still null, g is null too, so no mode row shows as selected and the
    // do-not-disturb switch shows as off.
    val g = prefs?.global

    SectionTitle(t("New calls", "新通话时"))
    // Selection compares g.mode against the literal strings "ring", "silent" and "off", so any
    // other stored value leaves all three rows unselected.
    ModeRow(
        title = t("Ring", "响铃"),
        sub = t("Full-screen call, rings for 45 s", "全屏来电，响铃 45 秒"),
        selected = g?.mode == "ring",
        onClick = { parts.prefs.setGlobalMode("ring") },
    )
    ModeRow(
        title = t("Silent notification", "静音通知"),
        sub = null,
        selected = g?.mode == "silent",
        onClick = { parts.prefs.setGlobalMode("silent") },
    )
    ModeRow(
        title = t("Off", "关闭"),
        sub = t("You can still join from Chat", "仍可在 聊天 里加入"),
        selected = g?.mode == "off",
        onClick = { parts.prefs.setGlobalMode("off") },
    )

    DndSection(parts, g?.dnd)

    availabilityLine(listenOn)?.let {
        Caption(it, Modifier.padding(top = 8.dp))
    }
    Caption(
        t(
            "Each channel can be set in its channel menu.",
            "每个频道可在频道菜单里单独设置。",
        ),
        Modifier.padding(top = 4.dp),
    )
}

@Composable
private fun DndSection(parts: CallsParts, dnd: Dnd?) {
    // Switching on stores a new Dnd carrying the device's current time zone id, with its other
    // fields left at Dnd's defaults; switching off stores null.
    SwitchRow(
        label = t("Do not disturb hours", "免打扰时段"),
        checked = dnd != null,
        onChange = { on ->
            parts.prefs.setDnd(
                if (on) Dnd(timezone = TimeZone.getDefault().id) else null,
            )
        },
    )
    // The time rows and dialog appear only once the stored Dnd is non-null, which happens after
    // setDnd is reflected back through the prefs flow.
    dnd ?: return
    // true while editing the start time, false for the end time, null when no dialog is open
    var editing by remember { mutableStateOf<Boolean?>(null) }
    TimeRow(t("From", "开始"), dnd.start) { editing = true }
    TimeRow(t("To", "结束"), dnd.end) { editing = false }
    Caption(t("Only silent notifications during this time", "期间只静音通知"))
    // The picked value replaces only the field being edited through copy, keeping the other time
    // and the time zone, then closes the dialog.
    editing?.let { isStart ->
        TimeDialog(
            current = if (isStart) dnd.start else dnd.end,
            onDismiss = { editing = null },
            onPick = { hhmm ->
                parts.prefs.setDnd(if (isStart) dnd.copy(start = hhmm) else dnd.copy(end = hhmm))
                editing = null
            },
        )
    }
}

// --- primitives ---------------------------------------------------

@Composable
fun ModeRow(title: String, sub: String?, selected: Boolean, onClick: () -> Unit) {
    // The rounded clip also bounds the click ripple, and the RadioButton role lets accessibility
    // services announce the row as a radio option.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            if (selected) Icons.Rounded.RadioButtonChecked else Icons.Rounded.RadioButtonUnchecked,
            contentDescription = null,
            tint = if (selected) Pose.primary else Pose.textSecondary,
        )
        Column(Modifier.weight(1f)) {
            Text(title, color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
            sub?.let {
                Text(it, color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun TimeRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
        // The "tnum" font feature gives tabular digits, so times such as "11:11" and "08:00" line
        // up at the same width.
        Text(
            value,
            color = Pose.primary,
            style = MaterialTheme.typography.bodyLarge.copy(fontFeatureSettings = "tnum"),
        )
    }
}

// 24-hour picker; the picked time is passed on as "HH:mm".
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeDialog(current: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // Parsing splits on ":", so "07:30" gives hour 7 and minute 30; a value with no parsable hour
    // such as "" falls back to 22, and a missing minute falls back to 0.
    val initH = current.split(":").getOrNull(0)?.toIntOrNull() ?: 22
    val initM = current.split(":").getOrNull(1)?.toIntOrNull() ?: 0
    val state = rememberTimePickerState(initialHour = initH, initialMinute = initM, is24Hour = true)
    // Confirming zero-pads both fields, so hour 7 and minute 5 are passed on as "07:05";
    // dismissing or cancelling passes nothing back.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                { onPick("%02d:%02d".format(state.hour, state.minute)) },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(t("OK", "好")) }
        },
        dismissButton = {
            TextButton(onDismiss, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(t("Cancel", "取消"))
            }
        },
        text = { TimePicker(state = state) },
    )
}

@Composable
private fun availabilityLine(listenOn: Boolean): String? {
    val c = LocalContext.current
    // Checks run in order and only the first failing one is shown: listening off, then
    // notifications disabled, then on API 34 or later a denied full-screen intent. If the
    // NotificationManager lookup returns null, the comparison with false fails and no line is
    // shown.
    return when {
        !listenOn ->
            t("Background calls: turn on Chat listening", "后台来电：需要开启 聊天 收听")
        !NotificationManagerCompat.from(c).areNotificationsEnabled() ->
            t("Notification permission needed", "需要通知权限")
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            c.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == false ->
            t("Incoming calls will show as a banner", "来电将以横幅显示")
        else -> null
    }
}
