package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallReply
import video.pose.app.calls.CallSession
import video.pose.app.calls.CallsParts
import video.pose.app.calls.ToastKey
import video.pose.app.ui.theme.Pose

/** Label for the video chip: the screen sharer when someone else shares, otherwise the remote
 *  participants with their camera on; null when video is off or nobody is shown. */
fun remoteVideoChip(s: CallSession): String? {
    val shared = s.snapshot?.takeIf { it.videoEnabled } ?: return null
    // Screen sharing takes precedence over cameras. A sharer missing from participants, or the
    // local user sharing, falls through to the camera list.
    shared.screen
        ?.let { sh -> shared.participants.firstOrNull { it.participantId == sh.participantId } }
        ?.takeIf { it.participantId != s.participantId }
        ?.let { return "🖥 ${it.displayName}" }
    val names = shared.inCall
        .filter { it.cam == "on" && it.participantId != s.participantId }
        .map { it.displayName }
    // An empty list gives null, so no chip is shown rather than a bare icon.
    return names.takeIf { it.isNotEmpty() }?.let { "📹 ${it.joinToString(", ")}" }
}

/** Pill-shaped clickable chip showing [label] on a single line. */
@Composable
private fun VideoChip(label: String, onClick: () -> Unit) {
    // The first padding is an outer margin outside the clip and click area; the last one insets
    // the label inside the pill.
    Row(
        Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .heightIn(min = 36.dp)
            .clip(CircleShape)
            .background(Pose.surface)
            .border(1.5.dp, Pose.outline, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A long joined name list is cut to one line instead of growing the chip.
        Text(label, style = MaterialTheme.typography.labelLarge, color = Pose.textPrimary, maxLines = 1)
    }
}

/** Opens a call link token. An invalid link shows a toast; a refused or offline preview starts
 *  the link directly; otherwise a member starts it and a non-member goes to the pre-join step. */
private suspend fun openLink(
    token: String,
    starter: CallStarter,
    parts: CallsParts,
    onPreJoin: (PreJoinRequest) -> Unit,
) {
    // Assigned only in the Ok branch; every other branch returns first.
    val name: String?
    val member: Boolean
    when (val r = parts.remote.linkPreview(token)) {
        is CallReply.Ok -> {
            name = r.value.channelName
            // Without an explicit answer from the preview, ask whether a known channel has this name.
            member = r.value.member ?: (name != null && parts.memberOfNamed(name))
        }
        is CallReply.Refused -> {
            // Only link_invalid stops here; any other refusal code still starts the link.
            if (r.code == "link_invalid") {
                parts.controller.toast(ToastKey.LINK_INVALID)
                return
            }
            starter.startLink(token, null, true, false)
            return
        }
        CallReply.Offline -> {
            starter.startLink(token, null, true, false)
            return
        }
    }
    // When the preview gives no answer and no channel name, this is false and the user goes to
    // pre-join.
    if (member) {
        starter.startLink(token, null, true, false)
    } else {
        onPreJoin(PreJoinRequest(token, name))
    }
}

/** Names of the remote participants with their camera on, or empty when video is off. */
fun remoteCameraNames(s: CallSession): List<String> =
    s.snapshot?.takeIf { it.videoEnabled }
        ?.let { shared ->
            shared.inCall
                .filter { it.cam == "on" && it.participantId != s.participantId }
                .map { it.displayName }
        }
        ?: emptyList()
