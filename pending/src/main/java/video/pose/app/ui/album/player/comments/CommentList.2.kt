package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private fun setMenuFor(menuFor: MutableState<CommentItem?>, item: CommentItem?) {
    menuFor.value = item
}

private fun getMenuFor(menuFor: MutableState<CommentItem?>) = menuFor.value

private fun getConfirmDelete(confirmDelete: MutableState<CommentItem?>) = confirmDelete.value

private fun setConfirmDelete(confirmDelete: MutableState<CommentItem?>, item: CommentItem?) {
    confirmDelete.value = item
}

private fun getEditing(editing: MutableState<CommentItem?>) = editing.value

private fun setEditing(editing: MutableState<CommentItem?>, item: CommentItem?) {
    editing.value = item
}

/** Dismiss-first ordering for every menu action. */
private fun onMenuEntry(
    host: CommentListHost,
    item: CommentItem,
    controller: CommentListController,
    target: PlayheadMoment,
    menuFor: MutableState<CommentItem?>,
    editing: MutableState<CommentItem?>,
    confirmDelete: MutableState<CommentItem?>,
    entry: RowMenuEntry,
) {
    // The menu is cleared before any action runs, so after EDIT or DELETE the item sits in only
    // one of the menu, edit or delete-confirm states.
    setMenuFor(menuFor, null)
    when (entry) {
        RowMenuEntry.REPLY -> host.reply(item)
        RowMenuEntry.COPY -> controller.copy(item)
        RowMenuEntry.EDIT -> setEditing(editing, item)
        RowMenuEntry.MOVE -> controller.move(item, target)
        RowMenuEntry.RETRANSCRIBE -> controller.retranscribe(item)
        RowMenuEntry.DELETE -> setConfirmDelete(confirmDelete, item)
    }
}

private fun onConfirmDelete(
    controller: CommentListController,
    item: CommentItem,
    confirmDelete: MutableState<CommentItem?>,
) {
    // The confirmation is cleared first, so the dialog no longer holds the item being deleted.
    setConfirmDelete(confirmDelete, null)
    controller.delete(item)
}

private fun onEdit(
    controller: CommentListController,
    item: CommentItem,
    editing: MutableState<CommentItem?>,
    text: String,
) {
    setEditing(editing, null)
    controller.edit(item, text)
}

/** Re-engages follow and, when auto-scroll is on, scrolls the list to the row at the playhead. */
private fun followNow(
    follow: FollowState,
    scope: CoroutineScope,
    state: CommentListState,
    items: List<CommentItem>,
    positionMs: Long,
    dividerBefore: Int,
) {
    follow.resume()
    val target = followTarget(items, positionMs)
    // A negative target means no row matches the playhead. Follow still resumes, but nothing
    // scrolls.
    if (target >= 0 && follow.autoScroll) {
        // lazyIndexOf turns the item index into a list index that accounts for the divider row.
        scope.launch { state.lazy.animateScrollToItem(lazyIndexOf(target, dividerBefore)) }
    }
}

/**
 * Feeds the list's scroll interactions to the follow state, and holds follow back while a
 * recording is playing or the row menu is open.
 */
@Composable
private fun FollowEffects(
    state: CommentListState,
    playingId: String?,
    menuOpen: Boolean,
) {
    // Keyed only on state, so the collector keeps running across other recompositions.
    LaunchedEffect(state) {
        state.lazy.interactionSource.interactions.collect { interaction: Interaction ->
            state.follow.onInteraction(interaction)
        }
    }
    // Each blocker has its own effect, so ending one never releases the other. A change of
    // playingId or menuOpen relaunches only its own begin/end.
    LaunchedEffect(state, playingId) {
        if (playingId != null) {
            state.follow.begin(FollowBlocker.RECORDING_PLAYING)
        } else {
            state.follow.end(FollowBlocker.RECORDING_PLAYING)
        }
    }
    LaunchedEffect(state, menuOpen) {
        if (menuOpen) {
            state.follow.begin(FollowBlocker.MENU)
        } else {
            state.follow.end(FollowBlocker.MENU)
        }
    }
}

/**
 * While auto-scroll is on, scrolls the row at the playhead into view once the list has been
 * laid out, unless that row is already fully visible.
 */
@Composable
private fun AutoScrollEffect(
    state: CommentListState,
    items: List<CommentItem>,
    positionMs: Long,
    dividerBefore: Int,
) {
    // Recomputed only when items or positionMs change.
    val target = remember(items, positionMs) { followTarget(items, positionMs) }
    // Reading autoScroll here, outside the effect, makes a change of it a key that relaunches the
    // effect and cancels any scroll still running.
    val auto = state.follow.autoScroll
    LaunchedEffect(target, auto) {
        if (auto && target >= 0) {
            val lazyIndex = lazyIndexOf(target, dividerBefore)
            // Wait for the first layout before checking the row's visibility.
            snapshotFlow { state.lazy.layoutInfo.totalItemsCount }
                .first { it > 0 }
            // Only bring the row into view when it is not fully visible.
            if (!rowFullyVisible(state.lazy.layoutInfo, lazyIndex)) {
                state.lazy.animateScrollToItem(lazyIndex)
            }
        }
    }
}
