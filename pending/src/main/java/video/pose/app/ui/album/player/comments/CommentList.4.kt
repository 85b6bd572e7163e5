package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Scrolls the expanded row into view: jumps to it when it is off-screen, then
 * nudges the list so the whole row fits (or its top is aligned when it is taller
 * than the viewport).
 */
@Composable
private fun EnsureExpandedRowShown(state: CommentListState, items: List<CommentItem>, dividerBefore: Int) {
    val id = state.expandedId
    LaunchedEffect(id) {
        if (id == null) return@LaunchedEffect
        val index = items.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return@LaunchedEffect
        val lazyIndex = lazyIndexOf(index, dividerBefore)
        // Wait a frame so layoutInfo reflects the current items before checking visibility.
        withFrameNanos { }
        if (state.lazy.layoutInfo.visibleItemsInfo.none { it.index == lazyIndex }) {
            state.lazy.scrollToItem(lazyIndex)
        }
        state.follow.manualScroll()
        // Wait two frames so the expanded row has been measured and laid out.
        withFrameNanos { }
        withFrameNanos { }
        val info = state.lazy.layoutInfo
        val row = info.visibleItemsInfo.firstOrNull { it.index == lazyIndex } ?: return@LaunchedEffect
        val bottom = info.viewportEndOffset
        val delta = when {
            // A row taller than the viewport, or one starting above it, gets its top aligned;
            // otherwise only the overflow past the bottom is scrolled. For example, with a
            // viewport of 0..800 and a row at offset 600 with size 300, delta is 100.
            row.size >= bottom - info.viewportStartOffset || row.offset < info.viewportStartOffset ->
                row.offset - info.viewportStartOffset
            row.offset + row.size > bottom -> row.offset + row.size - bottom
            else -> 0
        }
        if (delta != 0) {
            state.lazy.animateScrollBy(delta.toFloat())
        }
    }
}

/**
 * Reports comments as seen once their rows become visible. String keys of the
 * visible rows are matched against [items]; each thread is reported at most once
 * per composition.
 */
@Composable
private fun MarkSeenEffect(
    state: CommentListState, items: List<CommentItem>, controller: CommentListController
) {
    // Not keyed on items, so threads already reported stay suppressed when the list changes.
    val sent = remember { HashSet<ThreadRef>() }
    LaunchedEffect(items) {
        val itemById = items.associateBy { it.id }
        snapshotFlow { state.lazy.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }.distinctUntilChanged()
            .collect { keys: List<String> ->
                keys.forEach { key ->
                    val item = itemById[key] ?: return@forEach
                    val ref = item.threadRef
                    // Several comments may share a threadRef; only the first visible one reports.
                    if (!sent.add(ref)) return@forEach
                    controller.markSeen(seenAt = item.seenAt, id = ref)
                }
            }
    }
}
