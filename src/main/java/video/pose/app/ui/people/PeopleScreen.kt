package video.pose.app.ui.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.home.GroupBar
import video.pose.app.ui.home.Link
import video.pose.app.ui.home.PhoneRow
import video.pose.app.ui.home.PhoneTokenView
import video.pose.app.ui.t
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.theme.Pose
import java.util.Locale

/**
 * The People tab: the channel bar, then this phone and the people reachable now, and the others
 * folded under Offline. A row's own buttons add it to the channel, remove it or leave the channel; Members opens
 * the channel's members with their presence.
 */
@Composable
fun PeopleScreen(rows: List<PersonRow>, talk: TalkModel, actions: PeopleActions, nowMs: Long) {
    LaunchedEffect(Unit) { actions.shown() }
    val group = talk.groups.firstOrNull { it.selected }?.id
    var removing by remember { mutableStateOf<PersonRow?>(null) }
    var leaving by remember { mutableStateOf(false) }
    val row: @Composable (PersonRow) -> Unit = { person ->
        PersonLine(person, presenceOf(person, nowMs), nowMs, group, actions, { removing = person }, { leaving = true })
    }
    Column(Modifier.fillMaxSize()) {
        GroupBar(talk, actions.openGroups, actions.openSettings, onNotice = actions.acknowledgeNotice)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = Pose.gutter)) {
            val (online, offline) = rows.partition { it.self || presenceOf(it, nowMs)?.online == true }
            online.forEach { row(it) }
            // One key for the tab: the members can show before their channel is selected, and a key that then changed
            // would fold the section a tap had opened.
            OfflineSection("peopleOffline", offline, row)
            Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The channel's members and their presence, in the people overlay.
                if (group != null) GhostButton(t("Members", "成员"), actions.openPresence)
                GhostButton(t("Join a channel", "加入频道"), actions.openJoin)
                if (rows.none { it.self && it.account }) GhostButton(t("Sign in", "登录"), actions.login)
            }
        }
    }
    removing?.let { person ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = { removing = null; group?.let { actions.removeFromTalk(it, person.id) } },
                    content = PeopleScreenLabels.removeLabel)
            },
            dismissButton = { TextButton(onClick = { removing = null }, content = PeopleScreenLabels.cancelLabel) },
            text = { DialogBody(t("{name} leaves the channel.", "{name} 将离开频道。", "name" to person.name)) },
        )
    }
    if (leaving) {
        AlertDialog(
            onDismissRequest = { leaving = false },
            confirmButton = {
                TextButton(onClick = { leaving = false; group?.let(actions.leaveGroup) },
                    content = PeopleScreenLabels.leaveRemoveLabel)
            },
            dismissButton = { TextButton(onClick = { leaving = false }, content = PeopleScreenLabels.leaveCancelLabel) },
            text = PeopleScreenLabels.leaveBody,
        )
    }
}

/** One person: the name, how the phone is reached, and the buttons the roster allows. */
@Composable
private fun PersonLine(
    person: PersonRow,
    presence: Presence?,
    nowMs: Long,
    group: String?,
    actions: PeopleActions,
    onRemove: () -> Unit,
    onLeave: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = person.canPreview) { actions.preview(person.id) }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The phone's colour and icon from its identity sheet, as its Record tab cell draws them.
        val link = if (person.self) Link.SELF else Link.UNKNOWN
        PhoneTokenView(PhoneRow(person.id, person.name, null, false, true, link, recentlyActive = true, colorKey = person.colorKey, iconKey = person.iconKey), 32.dp)
        Column(Modifier.weight(1f)) {
            Text(person.name, color = Pose.textPrimary, style = MaterialTheme.typography.bodyLarge)
            val line = when {
                person.self -> t("This phone", "本机")
                presence?.online == true -> presence.route?.let(::routeWord) ?: t("Online", "在线")
                person.invited -> t("Invited", "已邀请")
                else -> null
            }
            line?.let { Caption(it) }
            // Where the member is and their wall-clock time, as they shared it.
            LocalTime.line(person.local, nowMs, AppLanguage.lang, Locale.getDefault()).takeIf { it.isNotEmpty() }?.let { Caption(it) }
        }
        if (group != null) {
            if (person.canAddToTalk) TextButton({ actions.addToTalk(group, person.id) }) { Text(t("Add", "添加")) }
            if (person.canRemoveFromTalk) TextButton(onRemove) { Text(t("Remove", "移出"), color = Pose.recordDot) }
            if (person.self && person.canLeaveGroup) TextButton(onLeave) { Text(t("Leave", "离开"), color = Pose.recordDot) }
        }
    }
}
