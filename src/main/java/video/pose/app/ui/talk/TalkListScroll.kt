package video.pose.app.ui.talk

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scroll the list so [target] lands at the top. The target is clamped
 * at zero and any throw from the scroll is swallowed: a missed scroll
 * is only cosmetic.
 */
private suspend fun scrollToTargetItem(
    listState: LazyListState,
    target: Int,
) {
    // A target of -3 scrolls to item 0.
    runCatching { listState.scrollToItem(target.coerceAtLeast(0)) }
}
