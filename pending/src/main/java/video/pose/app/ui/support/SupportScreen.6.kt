package video.pose.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import video.pose.app.support.SupportController
import video.pose.app.support.SupportTurnState
import video.pose.app.support.SupportTurnUi
import video.pose.app.ui.theme.Pose

// Draws an assistant chat bubble with its text and any status or retry line.
@Composable
private fun AssistantBubble(turn: SupportTurnUi, controller: SupportController, streaming: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A blank turn draws no empty bubble, so a stopped or failed turn with no text shows only
        // its status line.
        if (turn.text.isNotBlank()) {
            Text(
                turn.text,
                color = Pose.textPrimary,
                style = SupportType.bubble(),
                modifier =
                    Modifier
                        .padding(end = 24.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Pose.surface)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
        when (turn.state) {
            SupportTurnState.STOPPED -> StatusLine(SupportCopy.stopped(), retry = null)

            // Retry is offered only when the failed turn has retry text and no reply is streaming;
            // otherwise just the error line shows.
            SupportTurnState.FAILED ->
                StatusLine(
                    SupportCopy.error(),
                    retry =
                        if (turn.retryText != null && !streaming) {
                            // Keyed on controller and turn so the lambda keeps its identity across
                            // recompositions while the same failed turn is shown, and the
                            // clickable modifier is not rebuilt each time.
                            remember(controller, turn) { { controller.retry(turn) } }
                        } else {
                            null
                        },
                )

            else -> Unit
        }
    }
}

/**
 * Shows the status text alone when retry is null.
 */
@Composable
private fun StatusLine(
    text: String,
    retry: (() -> Unit)?,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text,
            color = Pose.textSecondary,
            style = SupportType.small(),
        )
        if (retry != null) {
            Text(" · ", color = Pose.textSecondary, style = SupportType.small())
            // The 44dp minimum height and the padding sit inside the clickable, so the whole
            // padded area takes taps.
            Text(
                SupportCopy.retry(),
                color = Pose.primary,
                style = SupportType.small().copy(fontWeight = FontWeight.SemiBold),
                modifier =
                    Modifier
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button, onClick = retry)
                        .padding(horizontal = 4.dp, vertical = 14.dp),
            )
        }
    }
}
