/*
 * Shows one group's invite code and channel link. It asks PeopleActions for whichever is missing
 * when the sheet opens or the group changes. The invite, its request state and the link all come
 * in as parameters, so the sheet only starts requests and renders their results. Owners get a
 * regenerate button behind a RegenerateConfirm dialog. When the code changes after the first one
 * seen, a fresh channel link is asked for so that the QR matches.
 */
package video.pose.app.ui.people

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.chat.ChannelInvite
import video.pose.app.chat.ChannelLinkState
import video.pose.app.chat.InviteRequestState
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.settings.SectionTitle
import video.pose.app.ui.t
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.theme.Pose

/**
 * The invite of one group: its code, its channel link, and regenerating both. A missing invite or
 * link is asked for when the sheet opens.
 */
@Composable
fun InviteSheet(
    model: TalkModel,
    group: String,
    invite: ChannelInvite?,
    request: InviteRequestState,
    channelLink: ChannelLinkState?,
    actions: PeopleActions,
    onDismiss: () -> Unit,
) {
    // Null when the model does not know the group. The title then falls back to the raw id, and
    // regenerate is hidden.
    val talkGroup = model.groups.firstOrNull { it.id == group }
    // The root hands a new PeopleActions at each recomposition: the confirm stays, asking the latest action.
    val regenerate = rememberUpdatedState(actions.regenerateInvite)
    // Remembered once, so a question that is waiting survives recomposition.
    val confirm = remember { RegenerateConfirm { regenerate.value(it) } }
    LaunchedEffect(group) {
        // Only an IDLE request starts loading on its own. A FAILED one waits for Try again, so a
        // failure does not loop.
        if (invite == null && request == InviteRequestState.IDLE) actions.requestInvite(group)
        // Asked for when there is no link, or when the link belongs to another group.
        if (channelLink?.group != group) actions.requestChannelLink(group)
    }
    // A regenerated invite (another code) comes with a new channel link: it is asked again for the QR.
    val shownCode = remember(group) { mutableStateOf<String?>(null) }
    LaunchedEffect(group, invite?.code) {
        val code = invite?.code ?: return@LaunchedEffect
        // The first code is only recorded. For example, null then "A" records "A", while "A" then
        // "B" asks for a new link.
        if (shownCode.value != null && shownCode.value != code) actions.requestChannelLink(group)
        shownCode.value = code
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Pose.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
            SectionTitle(t("Invite to {name}", "邀请加入 {name}", "name" to (talkGroup?.name ?: group)))
            // An invite wins over the request state. Without one, a failure shows the retry, and
            // every other state shows the spinner.
            when {
                invite != null -> {
                    Text(invite.code, style = MaterialTheme.typography.headlineMedium, color = Pose.textPrimary)
                    GhostButton(label = t("Copy code", "复制邀请码"), onClick = actions.copyInviteCode)
                }
                request == InviteRequestState.FAILED -> {
                    Caption(t("The invite could not be loaded.", "无法获取邀请。"), color = Pose.warning)
                    GhostButton(label = t("Try again", "重试"), onClick = { actions.requestInvite(group) })
                }
                else -> CircularProgressIndicator()
            }
            // A link left over from another group is not shown.
            channelLink?.takeIf { it.group == group }?.let { link ->
                Spacer(Modifier.height(12.dp))
                link.url?.let { Caption(it) }
                // The URL and the failure note can both show at once.
                if (link.failed) Caption(t("The channel link could not be loaded.", "无法获取频道链接。"), color = Pose.warning)
            }
            // The QR appears only when inviteQr gives a value for this group, link and invite.
            inviteQr(group, channelLink, invite)?.let { PairingCode(it, t("Invite QR code", "邀请二维码")) }
            // An unknown group, where talkGroup is null, gets no regenerate button.
            if (talkGroup?.own == true) {
                Spacer(Modifier.height(12.dp))
                GhostButton(label = t("Regenerate", "重新生成"), onClick = { confirm.ask(group) })
            }
            Spacer(Modifier.height(16.dp))
        }
    }
    // Shown while confirm holds a waiting group. Its confirm and cancel handlers go straight to
    // the buttons and to outside taps.
    if (confirm.asking != null) {
        AlertDialog(
            onDismissRequest = confirm::cancel,
            confirmButton = { TextButton(onClick = confirm::confirm, content = PeopleScreenLabels.regenerateLabel) },
            dismissButton = { TextButton(onClick = confirm::cancel, content = PeopleScreenLabels.regenerateCancelLabel) },
            title = PeopleScreenLabels.regenerateTitle,
            text = PeopleScreenLabels.regenerateText,
        )
    }
}
