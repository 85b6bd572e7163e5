package video.pose.app.ui.summary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatRole
import video.pose.app.summary.ChatState
import video.pose.app.summary.ChatTarget
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

// Jumps to the last item, waits one frame for layout, then scrolls as far as possible
// so the bottom of that item is fully visible.
private suspend fun LazyListState.toEnd(last: Int) {
    scrollToItem(last)
    // One frame lets the list lay out the newly placed last item, so the next scroll measures
    // against its real height rather than the stale one.
    withFrameNanos { }
    // The huge offset overshoots on purpose: scrollBy stops at the end of the content, so this
    // lands exactly at the bottom.
    scroll { scrollBy(1E06f) }
}

// Builds the visible rows: an optional "load more" row, the scope note, every turn and,
// while streaming, the stage line. Turns after the latest user question are marked current.
private fun threadRows(state: ChatState): List<ThreadRow> = buildList {
    // The load-more row appears only while an earlier page remains.
    if (state.next != null) {
        add(ThreadRow.More)
    }
    add(ThreadRow.Scope)
    // With no user turn this is -1, so every turn counts as current.
    val lastQuestion = state.turns.indexOfLast { it.role == ChatRole.USER }
    state.turns.forEachIndexed { index, turn ->
        add(ThreadRow.Turn(turn, index == state.turns.lastIndex, index > lastQuestion))
    }
    if (state.streaming) {
        add(ThreadRow.Stage)
    }
}

@Composable
private fun ThreadRow(
    row: ThreadRow,
    state: ChatState,
    chat: ChatController,
    target: ChatTarget,
    labels: SummaryLabels,
    doors: ChatDoors,
) {
    when (row) {
        ThreadRow.More -> Text(
            // "Load more" button above the opened messages. While loading it's "Loading…".
            if (state.loadingMore) t(
                "Loading…",
                "加载中…",
            ) else t(
                "Load more",
                "加载更多",
            ),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clickable(role = Role.Button, onClick = chat::loadMore)
                .padding(vertical = 13.dp),
            color = Pose.primary,
            textAlign = TextAlign.Center,
            style = ChatType.row().copy(fontWeight = FontWeight.Medium),
        )

        ThreadRow.Scope -> Text(
            t(
                "This channel only · AI-generated, may contain mistakes",
                "仅限本频道内容 · AI 生成，可能有误",
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            color = Pose.textSecondary,
            textAlign = TextAlign.Center,
            style = ChatType.small(),
        )

        is ThreadRow.Turn -> if (row.turn.role == ChatRole.USER) {
            UserBubble(turn = row.turn, chat = chat)
        } else {
            // Only the final turn shows the streaming state, and follow-ups appear on current
            // turns only once streaming has finished.
            AssistantBubble(
                turn = row.turn,
                chat = chat,
                target = target,
                labels = labels,
                doors = doors,
                streaming = state.streaming && row.last,
                followUp = row.current && !state.streaming,
            )
        }

        ThreadRow.Stage -> StageLine(state = state)
    }
}
