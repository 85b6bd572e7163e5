package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallTimelineEntry
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

@Composable
private fun CallAvatar(name: String) {
    Box(
        modifier = Modifier.size(32.dp).clip(CircleShape).background(Pose.primaryTint),
        contentAlignment = Alignment.Center,
    ) {
        // An empty name leaves the circle blank.
        Text(
            name.take(1).uppercase(),
            style = MaterialTheme.typography.labelLarge,
            color = Pose.primary,
        )
    }
}

@Composable
private fun CallPlainBody(
    card: CallTimelineEntry.Card,
    onLong: () -> Unit,
) {
    val missed = card.missed
    val text = if (missed) {
        t(
            "Missed \u00b7 {kind} \u00b7 {n} min",
            "\u672a\u63a5 \u00b7 {kind} \u00b7 {n} \u5206\u949f",
            "kind" to callKind(card.video),
            "n" to card.minutes,
        )
    } else {
        "📞 " + callTitle(card)
    }
    // The empty onClick keeps the text a tap target so only the long press acts. The 44dp minimum
    // height keeps it large enough to press.
    Text(
        text,
        modifier = Modifier
            .heightIn(min = 44.dp)
            .combinedClickable(onClick = {}, onLongClick = onLong)
            .padding(vertical = 10.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = if (missed) Pose.recordDot else Pose.textSecondary,
    )
}

@Composable
private fun CallLiveBody(card: CallTimelineEntry.Card, model: CallsUiModel?) {
    // A card without live data renders nothing, so this body is only for calls still in progress.
    val live = card.live ?: return
    // An empty participant list gives an empty name string.
    val names = live.inCall.joinToString(", ") { it.displayName }
    val title = if (card.inCall) {
        t("You're in the call", "\u4f60\u5728\u901a\u8bdd\u4e2d")
    } else {
        t(
            "{kind} \u00b7 \u25cf Live \u00b7 {who}",
            "{kind} \u00b7 \u25cf \u8fdb\u884c\u4e2d \u00b7 {who}",
            "kind" to callKind(card.video),
            "who" to names,
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Pose.cardRadius))
            .background(Pose.primaryTint)
            .clickable(enabled = model != null, role = Role.Button) {
                if (card.inCall) model?.onOpen?.invoke() else model?.onJoin?.invoke()
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null content description marks the icon as decorative.
        Icon(Icons.Rounded.Call, null, tint = Pose.success, modifier = Modifier.size(20.dp))
        // Weight 1 lets the title take the leftover width and ellipsize, so the Join label is
        // never pushed out.
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = Pose.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (!card.inCall) {
            Text(
                t("Join", "\u52a0\u5165"),
                style = MaterialTheme.typography.labelLarge,
                color = Pose.primary,
            )
        }
    }
}
