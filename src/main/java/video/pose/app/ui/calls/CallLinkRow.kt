/*
 * Builds the Compose UI for sharing channel and call invite links, and for choosing a per-channel
 * call reminder mode. Both entry points read the optional CallsParts from LocalCallsParts.
 * CallLinkRow binds links to the group and generation, and on a tap asks links.ensure for a URL
 * and passes any non-null one to the system share chooser. Without parts, only the channel share
 * button can appear and the reminder menu item renders nothing. ChannelCallRemindItem loads prefs
 * for its group and opens a dialog that reads the prefs state and writes the chosen mode back
 * through setChannelMode.
 */
package video.pose.app.ui.calls

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallsParts
import video.pose.app.chat.ChannelLinks
import video.pose.app.ui.GhostButton
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseModalSheet

/**
 * 通话部件(links/prefs)。拿不到(未装配会话)时 [CallLinkRow] 只渲染频道钮，[ChannelCallRemindItem] 不渲染。
 */
val LocalCallsParts = compositionLocalOf<CallsParts?> { null }

/**
 * 通话「邀请」一栏：传了 [channelUrl] 就带「分享频道链接」钮；有 parts 时再加 [通话] 钮，
 * 点击取邀请链接走系统分享。[group] 或 [generation] 变时重新 `bind`。
 */
@Composable
fun CallLinkRow(
    group: String,
    generation: Long,
    modifier: Modifier = Modifier,
    channelUrl: String? = null,
) {
    // Null means calls are unavailable, and that decides which of the two layouts below is used.
    val parts = LocalCallsParts.current
    val ctx = LocalContext.current
    // 分享频道链接：与 parts 无关，无 parts 时也能分享。
    val onChannel = remember(ctx, channelUrl) {
        // Gives null when channelUrl is null, so the channel button is left out; keyed on ctx and
        // channelUrl so a new URL yields a new callback.
        channelUrl?.let { url -> { ctx.startActivity(ChannelLinks.shareIntent(url, t("Channel", "频道"))) } }
    }
    // Returning here skips bind, so links are never touched without parts; with no channel URL as
    // well, nothing is drawn.
    if (parts == null) { if (onChannel != null) ShareChannelButton(onChannel, modifier); return }
    // group 或 generation 变时重新 bind。
    LaunchedEffect(group, generation) { parts.links.bind(group, generation) }
    // ensure reports through a callback, and a null URL is ignored, so a tap can do nothing; the
    // trailing Unit fixes the lambda as () -> Unit whatever ensure returns.
    val onLink = remember(parts, ctx) { { parts.links.ensure { u -> u?.let { share(ctx, it) } }; Unit } }
    InviteLine(onChannel, onLink, modifier)
}

/**
 * 邀请一栏：**频道 | 通话**，等宽 weight(1f)。
 * [onChannel] = null 时整行只摆通话钮。
 */
@Composable
fun InviteLine(onChannel: (() -> Unit)?, onCall: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both buttons use weight(1f), so they split the width evenly; without a channel button
        // the call button fills the row.
        if (onChannel != null) ShareChannelButton(onChannel, Modifier.weight(1f))
        // 通话 = 圆形描边钮：图标 + 标签。
        Row(
            Modifier.weight(1f).heightIn(min = 48.dp).clip(CircleShape)
                .border(1.dp, Pose.surfaceBorder, CircleShape).clickable(onClick = onCall)
                .padding(horizontal = 8.dp).testTag("shareCallLink"),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Call, null, tint = Pose.textPrimary)
            Text(t("Call", "通话"), Modifier, Pose.textPrimary, maxLines = 1, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** 频道钮 = [GhostButton] + Share 图标 + 标签。 */
@Composable
private fun ShareChannelButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // runCatching swallows any exception from onClick, such as a failed startActivity, so a tap
    // cannot crash the row.
    GhostButton(t("Channel", "频道"), { runCatching(onClick) }, modifier.testTag("shareChannelLink"), icon = Icons.Rounded.Share)
}

/** 走系统分享 sheet。 */
private fun share(ctx: Context, url: String) {
    runCatching {
        // NEW_TASK lets startActivity run from a non-Activity context; runCatching drops failures
        // such as no activity being found.
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url),
                t("Call", "通话"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * 通话邀请底部表：[Pose.surface] 衬底的 [PoseModalSheet]，内含 [CallLinkRow]。
 */
@Composable
fun CallInviteSheet(group: String, generation: Long, onDismiss: () -> Unit) {
    PoseModalSheet(onDismiss, Pose.surface) {
        // No channelUrl is passed, so the sheet shows only the call button when parts exist and is
        // empty otherwise.
        CallLinkRow(group, generation, Modifier.padding(start = 24.dp, end = 24.dp, bottom = 24.dp))
    }
}

/**
 * 频道通话提醒菜单项 = 一行 [DropdownMenuItem]，点开 [ChannelCallRemindDialog]。
 * 拿不到 parts 时不渲染。
 */
@Composable
fun ChannelCallRemindItem(group: String, done: () -> Unit) {
    val parts = LocalCallsParts.current ?: return
    // Held by this item only; closing the dialog resets it to false.
    var open by remember { mutableStateOf(false) }
    // 进菜单即拉一次本地 prefs。
    LaunchedEffect(group) { parts.prefs.load() }
    DropdownMenuItem(
        text = {
            Text(
                t("Call reminder", "通话提醒"),
                color = Pose.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        onClick = { open = true },
        modifier = Modifier.heightIn(min = 48.dp),
        leadingIcon = { Icon(Icons.Rounded.Call, null, tint = Pose.textPrimary) },
    )
    // Every way of closing, whether a pick, Done or dismiss, hides the dialog and then calls done.
    if (open) ChannelCallRemindDialog(parts, group) { open = false; done() }
}

/**
 * Radio-style choice over four modes for one channel; prefs are collected as state, so a load that
 * finishes while the dialog is open updates the check mark.
 */
@Composable
private fun ChannelCallRemindDialog(parts: CallsParts, group: String, close: () -> Unit) {
    val prefs by parts.prefs.prefs.collectAsState()
    // Missing prefs and a channel with no entry both give null, which matches the first row's null
    // key, so Follow is checked.
    val own = prefs?.channels?.get(group)?.mode        // null = 跟随；"ring"/"silent"/"off"
    // 「跟随」一项带上当前全局模式。
    val global = prefs?.global?.mode
    // Any value other than silent or off, including null before prefs load, is labelled Ring.
    val globalLabel = when (global) {
        "silent" -> t("Silent notification", "静音通知")
        "off" -> t("Off", "关闭")
        else -> t("Ring", "响铃")
    }
    val rows = listOf(
        null to t("Follow settings ({mode})", "跟随设置（{mode}）", "mode" to globalLabel),
        "ring" to t("Ring", "响铃"),
        "silent" to t("Silent notification", "静音通知"),
        "off" to t("Off", "关闭"),
    )
    AlertDialog(
        onDismissRequest = close,
        title = { Text(t("Call reminder", "通话提醒"), color = Pose.textPrimary) },
        text = {
            Column {
                rows.forEach { (mode, label) ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .clickable(role = Role.RadioButton) {
                                // The mode is written before the dialog closes; the Follow row
                                // passes null as the mode.
                                parts.prefs.setChannelMode(group, mode); close()
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(label, Modifier.weight(1f), color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
                        // One row is checked when own is null or one of the three modes; any other
                        // stored string checks none.
                        if (own == mode) Icon(Icons.Rounded.Check, null, tint = Pose.primary)
                    }
                }
            }
        },
        // 点选即生效(setChannelMode)，「完成」只关对话框。
        confirmButton = { TextButton(close, Modifier.heightIn(min = 48.dp)) { Text(t("Done", "完成"), color = Pose.textPrimary) } },
    )
}
