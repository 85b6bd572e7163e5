package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

// Draws the comment list, or an empty-state message when there are no comments.
@Composable
internal fun CommentRows(
    key: VideoKey,
    items: List<CommentItem>,
    dividerBefore: Int,
    highlighted: Set<String>,
    listState: CommentListState,
    frames: CommentFrames,
    playingId: String?,
    playState: CommentPlayState,
    controller: CommentListController,
    host: CommentListHost,
    onMenu: (CommentItem) -> Unit,
) {
    // Returning early also skips the end footer.
    if (items.isEmpty()) {
        Text(
            text = t("No comments yet", "\u8fd8\u6ca1\u6709\u8bc4\u8bba"),
            modifier = Modifier.padding(16.dp),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
        return
    }
    // Taken once per items list, so every row measures relative time from the same instant, and
    // times stay fixed across recompositions until the list changes.
    val now = remember(items) { System.currentTimeMillis() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState.lazy,
    ) {
        items.forEachIndexed { index, item ->
            // Marks where the new comments begin.
            if (index == dividerBefore) {
                // Fixed keys must never match a comment id, since LazyColumn rejects duplicate
                // keys. No divider appears when dividerBefore is negative or not below items.size.
                item(key = "new-divider") {
                    NewDivider()
                }
            }
            item(key = item.id) {
                // Only the row whose id equals playingId gets the live play state. Every other
                // row, or all rows when playingId is null, gets IDLE.
                ListRow(
                    key = key,
                    item = item,
                    items = items,
                    now = now,
                    highlighted = item.id in highlighted,
                    frames = frames,
                    playState = if (item.id == playingId) playState else CommentPlayState.IDLE,
                    controller = controller,
                    host = host,
                    listState = listState,
                    onMenu = onMenu,
                )
            }
        }
        item(key = "end") { ListEndFooter() }
    }
}
