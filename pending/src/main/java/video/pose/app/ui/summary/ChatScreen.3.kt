package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import kotlinx.coroutines.launch
import video.pose.app.summary.ChatController
import video.pose.app.summary.ChatTarget
import video.pose.app.summary.daySummaryDateLong
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

fun chatDayTitle(day: LocalDate): String =
    if (day == LocalDate.now()) t("Today", "今天") + " · " + daySummaryDateLong(day)
    else daySummaryDateLong(day)

@Composable
fun ChatThread(
    chat: ChatController,
    target: ChatTarget,
    labels: SummaryLabels,
    doors: ChatDoors,
    modifier: Modifier = Modifier,
    focus: Boolean = false,
) {
    val state by chat.state.collectAsState()
    if (state.escalate) EscalateHost(chat)

    // Restore the saved scroll position, if any.
    val saved = state.scroll
    val list = rememberLazyListState(saved?.first ?: 0, saved?.second ?: 0)
    // Tracks the current list state so the dispose callback below passes the latest one to
    // leaveChat, not the one from the first composition.
    val leaving by rememberUpdatedState(list)
    DisposableEffect(chat) { onDispose { leaveChat(leaving, chat) } }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, chat) { lifecycleEffect(lifecycle, chat, this) }

    // Rows are rebuilt only when one of these fields changes.
    val rows = remember(state.turns, state.next, state.loadingMore, state.streaming, state.stages) {
        threadRows(state)
    }
    // A restored scroll position counts as already placed.
    var placed by remember { mutableStateOf(saved != null) }
    // Only flips when canScrollForward changes; content too short to scroll also counts as at the
    // bottom.
    val atBottom by remember { derivedStateOf { !list.canScrollForward } }
    var follow by remember { mutableStateOf(true) }
    val scroller = rememberCoroutineScope()

    // Dragging the list stops following the end; reaching the bottom again resumes it.
    LaunchedEffect(list) {
        list.interactionSource.interactions.collect { if (it is DragInteraction.Start) follow = false }
    }
    LaunchedEffect(atBottom) { if (atBottom) follow = true }

    // Scroll to the end on first content, and while following, whenever the thread grows.
    val last = state.turns.lastOrNull()
    // One key for the last turn, so the follow effect reruns as it streams text or gains citations
    // or actions: 120 chars, 2 citations and 1 action give 120 + 2000 + 100000 = 102120.
    val lastText = last?.let { it.text.length + it.citations.size * 1000 + it.actions.size * 100000 }
    LaunchedEffect(rows.size, lastText, state.loaded) {
        // With no rows there is no index to scroll to, and placed stays false so the first real
        // content still gets scrolled to the end.
        if (rows.isEmpty()) return@LaunchedEffect
        // The first placement always jumps to the end; after that, growth only scrolls while
        // following.
        if (!placed || follow) {
            toEnd(list, rows.lastIndex)
            placed = true
        }
    }

    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopStart) {
            // The spinner shows only before the first load; later loads keep the list visible.
            if (!state.loaded && state.loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Pose.primary)
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = list,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // Stable keys keep the scroll position anchored when rows are inserted above.
                    items(rows, key = { it.key }) { row ->
                        threadItem(row, chat, target, labels, doors, state)
                    }
                }
            }
            if (!atBottom && rows.isNotEmpty()) {
                Row(
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(16.dp)).background(Pose.surface).clickable(role = Role.Button) {
                            follow = true
                            // Uses the last index at click time; following then keeps up with
                            // later growth.
                            scroller.launch { toEnd(list, rows.lastIndex) }
                        }.heightIn(min = 32.dp).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.ArrowDownward, null, Modifier.size(16.dp), tint = Pose.primary)
                    Spacer(Modifier.width(4.dp))
                    Text(
                        t("Jump to latest", "回到底部"),
                        color = Pose.primary,
                        style = ChatType.small(),
                    )
                }
            }
        }
        ChatBottom(state, chat, target, focus, doors.makeNow)
    }
}
