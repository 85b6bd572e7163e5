/*
 * Draws the call controls for a conversation: a top-bar action, a banner strip for a live call,
 * and a row picker for call entries in the timeline. Each composable takes a nullable CallsUiModel
 * and draws nothing when it is null; the bar action and strip also draw nothing when canCall is
 * false. The live call's participant list and the model's inCall flag decide whether the user sees
 * Join, Rejoin or Return. Taps go to the model's onJoin, onOpen, onStart or onBlocked callbacks.
 * Every label passes an English and a Chinese string to t.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallTimelineEntry
import video.pose.app.ui.BarIcon
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Reads as false wherever no provider above the composable supplies a value.
 */
val LocalCallAudioOwned: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

@Composable
fun CallBarAction(model: CallsUiModel?): Unit {
    if (model == null || !model.canCall) return
    val live = model.live
    // Branches in order: a live call the user is not in shows a pill whose label follows
    // model.rejoin and taps onJoin. A live call the user is in shows a Return pill that taps
    // onOpen. With no live call, a video icon taps onStart, or onBlocked with a disabled tint when
    // blocked.
    when {
        live != null && !model.inCall ->
            LivePill(live.call.inCall.size, model.rejoin, onClick = model.onJoin)
        live != null ->
            LivePill(
                live.call.inCall.size,
                false,
                inThisCall = true,
                onClick = model.onOpen,
            )
        else ->
            BarIcon(
                Icons.Rounded.Videocam,
                t("Video call", "视频通话"),
                onClick = if (model.blocked) model.onBlocked else model.onStart,
                tint = if (model.blocked) Pose.textDisabled else Pose.primary,
            )
    }
}

@Composable
private fun LivePill(
    count: Int,
    rejoin: Boolean,
    inThisCall: Boolean = false,
    onClick: () -> Unit,
) {
    // inThisCall wins over rejoin, so inThisCall = true with rejoin = true still reads "Return".
    val label = when {
        inThisCall -> t("Return", "返回")
        rejoin -> t("Rejoin", "重新加入")
        else -> t("Join", "加入")
    }
    // Clipping before the background makes the green fill circular. Placing clickable before the
    // inner padding keeps the padding inside the tap area.
    Row(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .clip(CircleShape)
            .background(Pose.success)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Call, null, Modifier.size(16.dp), tint = Pose.onPrimary)
        Spacer(Modifier.width(6.dp))
        // With three participants and no flags set this reads "3 · Join".
        Text(
            "$count · $label",
            color = Pose.onPrimary,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
fun CallCardStrip(model: CallsUiModel?, modifier: Modifier = Modifier): Unit {
    if (model == null) return
    val live = model.live ?: return
    if (!model.canCall) return
    val names = live.call.inCall.joinToString(", ") { it.displayName }
    // The recording suffix appears only when the state string is exactly "on".
    val rec = if (live.call.recording.state == "on")
        " · " + t("Recording", "录制中") else ""
    // Tapping the strip opens the call if the user is already in it, and joins it otherwise.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Pose.gutter, vertical = 6.dp)
            .clip(RoundedCornerShape(Pose.cardRadius))
            .background(Pose.primaryTint)
            .clickable(
                role = Role.Button,
                onClick = if (model.inCall) model.onOpen else model.onJoin,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Call, null, Modifier.size(20.dp), tint = Pose.success)
        val root = if (model.inCall) t("You're in the call", "你在通话中")
        else t("● Live", "● 进行中")
        // Names are left out when the user is in the call or every display name is blank. For
        // example, participants A and B, the user not in the call, and recording on give "● Live ·
        // A, B · Recording". The weight lets the text shrink and end in an ellipsis, leaving room
        // for the Join label.
        Text(
            root + (if (live.call.inCall.all { it.displayName.isBlank() } || model.inCall) "" else " · $names") + rec,
            modifier = Modifier.weight(1f),
            color = Pose.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (!model.inCall) Text(
            t("Join", "加入"),
            color = Pose.primary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Card entries get the model for their actions; Fold entries are drawn from the entry alone.
 */
@Composable
fun CallTimelineRow(entry: CallTimelineEntry, model: CallsUiModel?): Unit = when (entry) {
    is CallTimelineEntry.Card -> CallItem(entry, model)
    is CallTimelineEntry.Fold -> CallFoldRow(entry)
}
