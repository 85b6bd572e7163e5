package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatTurn
import video.pose.app.summary.ChatTurnState
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

// Chat bubble for the user's message, with a status line under it for failed or limited turns.
@Composable
private fun UserBubble(turn: ChatTurn, chat: ChatController) {
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // The first padding sits outside the clip and background, keeping a 48dp gap on the left.
        // The last padding sits inside the tinted bubble.
        Text(
            text = turn.text,
            style = ChatType.bubble(),
            color = Pose.textPrimary,
            modifier = Modifier
                .padding(start = 48.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Pose.primaryTint)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
        when (turn.state) {
            ChatTurnState.NOT_SENT ->
                StatusLine(t("Not sent", "未发送")) { chat.retry(turn) }
            ChatTurnState.NO_RESPONSE ->
                StatusLine(t("No response", "没有回应")) { chat.retry(turn) }
            // Passes null, so this state shows no Retry link. Only NOT_SENT and NO_RESPONSE offer
            // a retry.
            ChatTurnState.TOO_MANY ->
                StatusLine(t("Too many questions today", "今天问得太多了"), null)
            else -> Unit
        }
    }
}

/**
 * Small status text with an optional "Retry" action, right-aligned under the user's bubble.
 */
@Composable
private fun StatusLine(text: String, retry: (() -> Unit)?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, style = ChatType.small(), color = Pose.textSecondary)
        // The separator is shown only when a Retry link follows it.
        if (retry != null) {
            Text(" · ", style = ChatType.small(), color = Pose.textSecondary)
            // Order matters: clip comes before clickable so the press ripple stays inside the
            // rounded corners, and clickable comes before padding so the padded area is tappable
            // too. The 44dp minimum height plus 14dp vertical padding gives a touch target much
            // taller than the small text.
            Text(
                text = t("Retry", "重试"),
                style = ChatType.small().copy(fontWeight = FontWeight.SemiBold),
                color = Pose.primary,
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = retry)
                    .padding(horizontal = 4.dp, vertical = 14.dp),
            )
        }
    }
}
