package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatTarget
import video.pose.app.summary.ChatTurn
import video.pose.app.summary.ChatTurnState
import video.pose.app.ui.chat.ActionCardTaps
import video.pose.app.ui.chat.ActionCardView
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

object ChatScreenKt {

    private sealed class PlanItem {

        class Day(val day: String) : ChatScreenKt.PlanItem()

        class Turn(val turn: ChatTurn) : ChatScreenKt.PlanItem()
    }

    private sealed class Piece {

        class Plain(text: String) : ChatScreenKt.Piece()

        class Cite(n: Int) : ChatScreenKt.Piece()

        class Cmd(word: String) : ChatScreenKt.Piece()
    }

    @Composable
    private fun AssistantBubble(
        turn: ChatTurn,
        chat: ChatController,
        target: ChatTarget,
        labels: SummaryLabels,
        doors: ChatDoors,
        streaming: Boolean,
        followUp: Boolean,
    ) {
        // Citation number highlighted after tapping a marker in the answer
        var flash by remember(turn.id) { mutableStateOf<Int?>(null) }
        Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            // A turn with blank text and no citations gets no bubble, only its action cards and
            // status.
            if (turn.text.isNotBlank() || turn.citations.isNotEmpty()) {
                Column(
                    Modifier
                        .padding(end = 24.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Pose.surface)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    AnswerText(turn.text) { flash = it }
                    if (turn.citations.isNotEmpty()) {
                        HorizontalDivider(Modifier.padding(vertical = 6.dp), color = Pose.divider)
                        for (citation in turn.citations) {
                            // The row whose number matches the tapped marker is highlighted.
                            CitationRow(citation, target, labels, doors, flash == citation.n)
                        }
                    }
                }
            }
            for (card in turn.actions) {
                ActionCardRow(card, labels, chat::undo, Modifier.padding(top = 8.dp, end = 24.dp))
            }
            // Confirm cards need the desk, so they are dropped while chat.desk is null.
            chat.desk?.let { desk ->
                if (turn.confirms.isNotEmpty()) {
                    // A new tap handler is created only when the desk instance changes.
                    val taps = remember(desk) { ActionCardTaps(desk) }
                    val overlays by desk.overlays.collectAsState()
                    for (card in turn.confirms) {
                        // Keying on the card's overlay as well as its id rebuilds the card's
                        // remembered state whenever that overlay changes.
                        key(card.id, overlays[card.id]) {
                            ActionCardView(
                                desk.ui(card, false, overlays),
                                taps,
                                Modifier.padding(top = 8.dp, end = 24.dp),
                            )
                        }
                    }
                }
            }
            // Only the first action that passes fixPastChip gets a chip, and only on a follow-up
            // turn.
            turn.actions.firstOrNull { fixPastChip(it) }?.takeIf { followUp }?.let { card ->
                val words = t("Also fix past summaries", "\u4e5f\u6539\u4ee5\u524d\u7684\u603b\u7ed3")
                Chip(words, Modifier.padding(top = 8.dp)) { chat.fixPast(words, card) }
            }
            // States not listed here show no status line.
            when (turn.state) {
                ChatTurnState.STOPPED -> StatusLine(t("Stopped", "\u5df2\u505c\u6b62"), null)
                // Retry is offered only when the turn kept its retry text and no other answer is
                // streaming.
                ChatTurnState.NO_RESPONSE -> StatusLine(
                    t("No response", "\u6ca1\u6709\u56de\u5e94"),
                    if (turn.retryText != null && !streaming) ({ chat.retry(turn) }) else null,
                )
                ChatTurnState.FAILED -> StatusLine(
                    t("Something went wrong", "\u51fa\u9519\u4e86"),
                    if (turn.retryText != null && !streaming) ({ chat.retry(turn) }) else null,
                )
                // Hitting the daily limit offers no retry.
                ChatTurnState.TOO_MANY -> StatusLine(
                    t("Too many questions today", "\u4eca\u5929\u95ee\u5f97\u592a\u591a\u4e86"),
                    null,
                )
                else -> {}
            }
        }
    }

}
