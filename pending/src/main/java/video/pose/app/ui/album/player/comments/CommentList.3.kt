package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos

/**
 * An empty list counts as near the bottom. Long arithmetic keeps total - 1 - threshold from
 * overflowing.
 */
private fun LazyListState.isNearBottom(threshold: Int): Boolean {
    val info = layoutInfo
    val total = info.totalItemsCount.toLong()
    if (total == 0L) return true
    val lastVisible = info.visibleItemsInfo.lastOrNull()?.index?.toLong() ?: return total <= threshold
    // With 50 items and threshold 3, the last visible index must be at least 46.
    return lastVisible >= total - 1 - threshold
}

/** The lazy-list index of comment [index], shifted past the divider row placed before comment [dividerBefore]. */
fun lazyIndexOf(index: Int, dividerBefore: Int): Int = if (index < dividerBefore) index else index + 1

/** Room reserved for the follow pill. */
val FollowPillReserve: Float = 0f

/**
 * Scrolls the thread [openAt] to the top of the viewport, once. Re-runs when [openAt] changes or when [items]
 * becomes non-empty, so the lookup can succeed after the first page arrives.
 */
@Composable
private fun OpenAtEffect(
    state: CommentListState,
    items: List<CommentItem>,
    openAt: ThreadRef?,
    dividerBefore: Int,
) {
    // Remembered per openAt so each new target fires once.
    var done by remember(openAt) { mutableStateOf(false) }
    // Keyed on emptiness rather than the list itself, so later pages don't restart the effect.
    val hasItems = items.isNotEmpty()
    LaunchedEffect(openAt, hasItems) {
        if (done || openAt == null) return@LaunchedEffect
        val idx = items.indexOfFirst { it.ref == openAt }
        // done stays false, so a later key change can retry.
        if (idx < 0) return@LaunchedEffect // not loaded yet
        state.follow.manualScroll()
        // When the target is the first comment after the divider, land on the divider row so it
        // shows above the thread.
        state.lazy.scrollToItem(if (idx == dividerBefore) idx else lazyIndexOf(idx, dividerBefore))
        done = true
    }
}

/**
 * Keeps the expanded comment's row in view while the composer is up. Fires once per
 * `(composerUp, expandedId)` change.
 */
@Composable
private fun KeepExpandedInView(
    state: CommentListState,
    items: List<CommentItem>,
    dividerBefore: Int,
    composerUp: Boolean,
) {
    val id = state.expandedId
    // Reading expandedId outside the effect makes a change restart it.
    LaunchedEffect(composerUp, id) {
        if (!composerUp || id == null) return@LaunchedEffect
        val idx = items.indexOfFirst { it.id == id }
        if (idx < 0) return@LaunchedEffect
        val li = lazyIndexOf(idx, dividerBefore)
        // Wait one frame so the layout reflects the composer.
        withFrameNanos { }
        // Stop following the live tail so it can't scroll the row away.
        state.follow.manualScroll()
        val firstVisible = state.lazy.layoutInfo.visibleItemsInfo
        // A row that is already visible is left where it is.
        if (firstVisible.none { it.index == li }) state.lazy.scrollToItem(li)
        // Nudge the row so it sits inside the viewport.
        val layout = state.lazy.layoutInfo
        val headerInfo = layout.visibleItemsInfo.firstOrNull { it.index == li } ?: return@LaunchedEffect
        val topPadding = layout.viewportStartOffset
        val keepDelta = if (headerInfo.size < layout.viewportEndOffset - layout.viewportStartOffset) {
            // The row fits the viewport: bring whichever edge is outside back in.
            when {
                headerInfo.offset < topPadding -> headerInfo.offset - topPadding // underflow: pull the row's top into view
                // With a viewport of 0..800, a row at offset 750 of size 100 scrolls by 50.
                headerInfo.offset + headerInfo.size > layout.viewportEndOffset -> headerInfo.offset + headerInfo.size - layout.viewportEndOffset
                else -> 0
            }
        } else {
            // Taller than the viewport: align the row's top with the viewport top.
            headerInfo.offset - topPadding
        }
        if (keepDelta != 0) state.lazy.scrollBy(keepDelta.toFloat())
    }
}

val WriteFabClearancePx: Int get() = 0
