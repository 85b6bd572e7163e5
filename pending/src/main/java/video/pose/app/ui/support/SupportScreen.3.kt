package video.pose.app.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import video.pose.app.support.CardOverlay
import video.pose.app.support.CardRender
import video.pose.app.support.SupportController
import video.pose.app.support.SupportUiState
import video.pose.app.ui.chat.ActionCardTaps
import video.pose.app.ui.theme.Pose

/** The support conversation: a spinner on the first load, otherwise the list of turn rows. */
@Composable
private fun SupportThread(
    state: SupportUiState,
    overlays: State<Map<String, CardOverlay>>,
    controller: SupportController,
    onDetails: () -> Unit,
    modifier: Modifier,
) {
    val taps = remember(controller) { ActionCardTaps(controller.desk) }
    val cards = overlays.value
    val unresolved = state.turns.lastOrNull()?.card
    val awaiting = unresolved?.let {
        // This is false when the last turn carries no card or there are no turns.
        controller.desk.ui(it, state.offline, cards).render == CardRender.PENDING
    } == true
    // Rows rebuild only when these inputs change. Including awaiting makes a card entering or
    // leaving PENDING refresh them.
    val pendingRows = remember(state.turns, state.next, state.streaming, awaiting) {
        rows(state, awaiting)
    }
    val listState = rememberLazyListState()
    FollowEnd(listState, pendingRows.size, state.turns.lastOrNull()?.text?.length ?: 0)
    Box(modifier = modifier.fillMaxWidth()) {
        // The spinner shows only before the first load. Later loads, such as an earlier page, keep
        // the list on screen.
        if (!state.loaded && state.loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Pose.primary)
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // Stable keys keep each row's state when earlier turns are added above it.
                items(pendingRows, key = { it.key }) { row ->
                    SupportThreadItem(row, state, controller, onDetails, overlays, taps, awaiting)
                }
            }
        }
    }
}

/** Keep the last row in view as rows are added and as the last turn's text grows. */
@Composable
private fun FollowEnd(scroll: LazyListState, count: Int, lastLength: Int) {
    // Keyed on the text length too, so a streaming reply keeps the view pinned as it grows. A new
    // change cancels a scroll still running.
    LaunchedEffect(count, lastLength) {
        // With no rows, count - 1 would be an invalid index of -1.
        if (count > 0) {
            // A huge offset brings the bottom of the last row into view even when that row is
            // taller than the viewport; the list clamps the offset to its end.
            scroll.scrollToItem(count - 1, scrollOffset = Int.MAX_VALUE / 2)
        }
    }
}

/** Row that loads the prior page of turns; shows a loading label while a page loads. */
@Composable
internal fun MoreRow(loading: Boolean, controller: SupportController) {
    Text(
        text = if (loading) SupportCopy.loading() else SupportCopy.loadMore(),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(role = Role.Button, onClick = controller::loadMore)
            .padding(vertical = 13.dp),
        color = Pose.primary,
        textAlign = TextAlign.Center,
        style = SupportType.row.copy(fontWeight = FontWeight.Medium),
    )
}
