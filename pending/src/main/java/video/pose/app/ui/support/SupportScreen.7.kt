package video.pose.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MailOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import video.pose.app.support.SupportUiState
import video.pose.app.ui.theme.Pose

// ---------------------------------------------------------------------------
// Escalated — the escalation notice plus where it was addressed.
// ---------------------------------------------------------------------------

@Composable
private fun EscalatedCard(to: String) {
    // The first padding sits outside the clip and background as a top margin; the last one is
    // inner spacing inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(Pose.cardRadius))
            .background(Pose.surface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.MailOutline,
            contentDescription = null, // Decorative: the copy carries the meaning.
            tint = Pose.primary,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                text = SupportCopy.escalated(),
                style = SupportType.bubble(),
                color = Pose.textPrimary,
            )
            // A blank recipient gets no line, so the card shows only the notice.
            if (to.isNotBlank()) {
                Text(text = to, style = SupportType.small(), color = Pose.textSecondary)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Stage line — the in-progress stage under the streaming bubble.
// ---------------------------------------------------------------------------

/**
 * The in-progress stage under the streaming bubble:
 *  - awaiting, or stage "wait": the tap prompt;
 *  - look: the looking copy;
 *  - act: the acting copy;
 *  - a bare "…" only while streaming and the last turn has no text yet.
 * Otherwise nothing is drawn.
 */
@Composable
private fun StageLine(state: SupportUiState, awaiting: Boolean) {
    // Null when nothing is streaming, so every stage branch below falls through.
    val stage = state.streaming?.stage
    // The else branch returns from the composable, so nothing is emitted and no padding space is
    // left behind.
    val text = when {
        // Awaiting is checked first, so it wins over any streaming stage, including look and act.
        awaiting || stage == "wait" -> SupportCopy.awaitTap()
        stage == "look" -> SupportCopy.stageLook()
        stage == "act" -> SupportCopy.stageAct()
        // With no turns yet, lastOrNull gives null and isNullOrEmpty is true, so the ellipsis also
        // shows before the first turn while streaming.
        state.streaming != null && state.turns.lastOrNull()?.text.isNullOrEmpty() -> "\u2026"
        else -> return
    }
    Text(
        text = text,
        style = SupportType.small(),
        color = Pose.textSecondary,
        modifier = Modifier
            .padding(start = 4.dp, top = 8.dp),
    )
}
