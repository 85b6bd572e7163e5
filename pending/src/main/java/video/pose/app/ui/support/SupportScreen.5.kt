package video.pose.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.support.CardOverlay
import video.pose.app.support.SupportController
import video.pose.app.support.SupportRole
import video.pose.app.support.SupportTurnState
import video.pose.app.support.SupportTurnUi
import video.pose.app.support.SupportUiState
import video.pose.app.ui.chat.ActionCardTaps
import video.pose.app.ui.chat.ActionCardView
import video.pose.app.ui.theme.Pose

@Composable
private fun ChipRow(text: String, controller: SupportController) {
  // Clip comes before background so the fill is rounded, and clickable comes before padding so the
  // whole chip takes taps.
  Text(
    text = text,
    color = Pose.textPrimary,
    style = SupportType.bubble,
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 56.dp)
      .clip(RoundedCornerShape(16.dp))
      .border(1.dp, Pose.surfaceBorder, RoundedCornerShape(16.dp))
      .background(Pose.surface)
      .clickable(role = Role.Button) { controller.send(text) }
      .padding(horizontal = 16.dp, vertical = 16.dp),
  )
}

@Composable
internal fun TurnRow(
  turn: SupportTurnUi,
  state: SupportUiState,
  overlays: State<Map<String, CardOverlay>>,
  controller: SupportController,
  taps: ActionCardTaps,
) {
  // A card takes priority over the escalated flag and the role, and each branch returns, so a turn
  // draws only once.
  if (turn.card != null) {
    val ui = controller.desk.ui(turn.card, state.offline, overlays.value)
    ActionCardView(ui, taps, modifier = Modifier.padding(top = 8.dp, end = 24.dp))
    return
  }
  if (turn.escalated) {
    EscalatedCard(turn.text)
    return
  }
  when (turn.role) {
    SupportRole.USER -> UserBubble(turn, controller)
    // Streaming is true for every assistant turn while any reply streams, not only the latest one.
    SupportRole.ASSISTANT ->
      AssistantBubble(turn, controller, streaming = state.streaming != null)
    else ->
      if (turn.text.isNotBlank()) {
        // Other roles show as centered notes, and blank text draws nothing.
        Text(
          text = turn.text,
          color = Pose.textSecondary,
          style = SupportType.small,
          textAlign = TextAlign.Center,
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        )
      }
  }
}

@Composable
private fun UserBubble(turn: SupportTurnUi, controller: SupportController) {
  Column(
    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.End,
  ) {
    // The start padding is a margin outside the tint, while the last padding sits inside it.
    Text(
      text = turn.text,
      color = Pose.textPrimary,
      style = SupportType.bubble,
      modifier = Modifier
        .padding(start = 48.dp)
        .clip(RoundedCornerShape(16.dp))
        .background(Pose.primaryTint)
        .padding(horizontal = 12.dp, vertical = 8.dp),
    )
    when (turn.state) {
      SupportTurnState.NOT_SENT ->
        StatusLine(SupportCopy.notSent(), retry = { controller.retry(turn) })
      // A TOO_MANY turn gets no retry, unlike NOT_SENT.
      SupportTurnState.TOO_MANY -> StatusLine(SupportCopy.tooMany(), retry = null)
      else -> Unit
    }
  }
}
