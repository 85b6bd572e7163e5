package video.pose.app.ui.talk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.frameAdmission
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The channel list: active channels, then the archived and hidden ones behind disclosures, each
 * with its menu; a new channel, or sign-in when [onSignIn] is given, and the way to browse. While
 * [runActive] a recording is unresolved and the selected channel does not change.
 */
@Composable
internal fun TalkGroupsSheet(
    model: TalkModel,
    actions: TalkActions?,
    onBrowse: () -> Unit,
    onDismiss: () -> Unit,
    onSignIn: (() -> Unit)?,
    runActive: Boolean,
    visibility: TalkVisibility?,
    onInvite: (TalkGroup) -> Unit,
) {
    val sections = talkChannelSections(model.groups)
    var menuFor by remember { mutableStateOf<String?>(null) }
    var archivedOpen by rememberSaveable { mutableStateOf(false) }
    var hiddenOpen by rememberSaveable { mutableStateOf(false) }
    var creating by rememberSaveable { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<TalkGroup?>(null) }
    var confirming by remember { mutableStateOf<Pair<TalkGroup, Boolean>?>(null) }
    val menu = remember(actions, onInvite) {
        TalkGroupMenuActions(
            rename = { renaming = it },
            invite = onInvite,
            setPublic = { g, public -> actions?.setChannelPublic(g.id, public) },
            loadVisibility = { actions?.loadVisibility(it.id) },
            archive = { actions?.archiveChannel(it.id, true) },
            restore = { actions?.archiveChannel(it.id, false) },
            hide = { actions?.hideChannel(it.id, true) },
            leave = { confirming = it to false },
            delete = { confirming = it to true },
        )
    }
    @Composable
    fun GroupRow(group: TalkGroup) = TalkGroupMenuRow(
        group = group,
        canHide = sections.canHide,
        menuOpen = menuFor == group.id,
        onMenu = { open -> menuFor = if (open) group.id else null },
        onClick = {
            if (!runActive && !group.selected) actions?.selectGroup(group.id)
            if (!runActive) onDismiss()
        },
        menu = menu,
        visibility = visibility?.takeIf { it.group == group.id },
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.frameAdmission(),
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Pose.background,
        dragHandle = null,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Pose.gutter).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp).heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(t("Channels", "频道"), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, color = Pose.textPrimary)
                TalkSheetClose(onDismiss)
            }
            if (runActive) {
                Text(
                    t("Finish the recording to switch channels", "结束录制后才能切换频道"),
                    Modifier.padding(start = 4.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = Pose.textSecondary,
                )
            }
            sections.active.forEach { GroupRow(it) }
            if (sections.archived.isNotEmpty()) {
                TalkGroupsDisclosure(t("Archived ({n})", "已归档（{n}）", "n" to sections.archived.size), archivedOpen) { archivedOpen = !archivedOpen }
                if (archivedOpen) sections.archived.forEach { GroupRow(it) }
            }
            if (sections.hidden.isNotEmpty()) {
                TalkGroupsDisclosure(t("Hidden ({n})", "已隐藏（{n}）", "n" to sections.hidden.size), hiddenOpen) { hiddenOpen = !hiddenOpen }
                if (hiddenOpen) sections.hidden.forEach { g -> TalkHiddenGroupRow(g) { actions?.hideChannel(g.id, false) } }
            }
            TalkHairline(Modifier.padding(vertical = 4.dp))
            if (onSignIn != null) {
                TalkNavRow(t("Log in to create a channel", "登录后新建频道"), onClick = onSignIn)
            } else if (model.canCreateChannel) {
                TalkNavRow(t("New Channel", "新建频道")) { if (!model.createPending) creating = true }
            }
            TalkNavRow(t("Join a Channel", "加入频道"), onClick = onBrowse)
        }
    }
    if (creating) {
        TalkCreateChannelDialog(
            pending = model.createPending,
            onCreate = { name -> creating = false; actions?.createChannel(name) },
            onDismiss = { creating = false },
        )
    }
    renaming?.let { group ->
        var name by rememberSaveable(group.id) { mutableStateOf(group.name) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            modifier = Modifier.frameAdmission(),
            title = { Text(t("Rename channel", "重命名频道")) },
            text = { OutlinedTextField(name, { if (it.codePointCount(0, it.length) <= 40) name = it }, singleLine = true) },
            confirmButton = {
                TextButton({ renaming = null; actions?.renameGroup(group.id, name.trim()) }, enabled = name.isNotBlank()) {
                    Text(t("Rename", "重命名"), color = Pose.primary)
                }
            },
            dismissButton = { TextButton({ renaming = null }) { Text(t("Cancel", "取消"), color = Pose.primary) } },
        )
    }
    confirming?.let { (group, delete) ->
        val name = talkGroupRowName(group)
        TalkConfirmDialog(
            title = if (delete) t("Delete \"{a}\"?", "删除「{a}」？", "a" to name) else t("Leave \"{a}\"?", "退出「{a}」？", "a" to name),
            body = if (delete) t("Its messages are removed for everyone.", "频道中的消息将对所有人删除。")
            else t("You stop receiving its messages.", "你将不再收到其中的消息。"),
            action = if (delete) t("Delete", "删除") else t("Leave", "退出"),
            destructive = true,
            onConfirm = {
                confirming = null
                if (delete) actions?.deleteChannel(group.id) else actions?.leaveGroup(group.id)
            },
            onDismiss = { confirming = null },
        )
    }
}
