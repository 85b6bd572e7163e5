package video.pose.app.ui.album.player.comments

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose

/**
 * The state is keyed on the lazy list state, so a new lazy state also brings a fresh FollowState.
 */
@Composable
fun rememberCommentListState(): CommentListState {
    val lazy = rememberLazyListState()
    return remember(lazy) { CommentListState(lazy, FollowState()) }
}

/** Maps an item index to its lazy-list slot, past the unread divider shown before item [dividerBefore]. */
internal fun lazyIndexOf(index: Int, dividerBefore: Int): Int = if (dividerBefore in 0..index) index + 1 else index

/**
 * Whether the lazy item at [index] is fully inside the viewport; false when it is not laid out.
 */
fun rowFullyVisible(info: LazyListLayoutInfo, index: Int): Boolean = info.visibleItemsInfo.firstOrNull { it.index == index }?.let { it.offset >= info.viewportStartOffset && it.offset + it.size <= info.viewportEndOffset } ?: false

/**
 * The comment list: an optional header, older-page buttons, the rows with the follow pill,
 * the caller's [composer] slot at the bottom, and the row menu and its dialogs.
 */
@Composable
fun CommentList(
    key: VideoKey,
    comments: CommentsState,
    actions: VideoComments,
    host: CommentListHost,
    positionMs: Long,
    playingId: String?,
    playState: CommentPlayState,
    frames: CommentFrames,
    modifier: Modifier = Modifier,
    state: CommentListState = rememberCommentListState(),
    retranscriber: CommentRetranscriber? = (actions as? CommentRetranscriber) ?: NoRetranscribe,
    writable: Boolean = true,
    canMove: Boolean = (actions as? CommentCapabilities)?.canMove ?: true,
    placement: CommentListPlacement? = CommentListPlacement.SHEET,
    canDelete: Boolean = true,
    openAt: ThreadRef? = null,
    onClose: (() -> Unit)? = null,
    composer: @Composable () -> Unit = {},
    header: Boolean = true,
    request: OpenCommentRequest? = null,
) {
    // Written on every composition, so the state always holds the current request, including null.
    state.store = request
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Any change to these inputs builds a new controller, which drops whatever the old one held.
    val controller = remember(key, actions, retranscriber, host, scope, clipboard, writable, canMove, canDelete) {
        CommentListController(key, actions, retranscriber, host, scope, clipboard, writable, canMove, canDelete)
    }

    // ── state ────────────────────────────────────────────────────────────────
    val items = remember(comments) { comments.items }
    // the unread divider sits before the first unread item, or nowhere (-1)
    val unreadRef = comments.firstUnreadRef
    // -1 when there is no first unread ref or it is not among the items, so lazyIndexOf shifts
    // nothing.
    val dividerBefore = remember(items, unreadRef) {
        comments.firstUnreadRef?.let { stable -> items.indexOfFirst { it.ref == stable } } ?: -1
    }
    // ids highlighted at the playhead, plus the selected one
    val papered = remember(items, positionMs, state.selectedId) {
        // The selected id is added even when it is not at the playhead, and it may appear twice if
        // it is.
        highlightedIds(items, positionMs) + listOfNotNull(state.selectedId)
    }
    val marked = remember(items, papered, state.selectedId) {
        highlightedRows(items, papered, state.selectedId)
    }

    // the expanded row resolved against the current items; null once it leaves the list
    val expanded = state.expandedId?.let { id -> items.firstOrNull { it.id == id } }
    val composerUp = host.composerOpen()

    // Back collapses the expanded row, unless the rail drives it, the composer is open or the
    // host can't navigate.
    val menuOpen = expanded != null && !state.viaRail && !composerUp && host.canNavigate()
    // Only enabled while menuOpen, so otherwise Back falls through to outer handlers.
    BackHandler(menuOpen) {
        state.expandedId = null
    }

    KeepExpandedInView(state, items, dividerBefore, composerUp)
    EnsureExpandedRowShown(state, items, dividerBefore)

    // Expands the requested row once the list holds it, then clears the request.
    request?.ref?.let { ref ->
        LaunchedEffect(ref, items) {
            // If the row is not loaded yet, the request stays set and the effect runs again when
            // items change.
            items.firstOrNull { it.ref == ref }?.let { row ->
                controller.expand(row, state)
                // Clearing the ref stops the same request from expanding the row a second time.
                request.ref = null
            }
        }
    }

    // row action menu, delete confirmation and edit targets
    var menuFor by remember { mutableStateOf<CommentItem?>(null) }
    // These hold the item as it was when chosen, not as later updates change it.
    var confirmDelete by remember { mutableStateOf<CommentItem?>(null) }
    var editing by remember { mutableStateOf<CommentItem?>(null) }

    val follow = state.follow
    // Tells the follow logic whether a row menu is open.
    FollowEffects(state, playingId, menuFor != null)
    AutoScrollEffect(state, items, positionMs, dividerBefore)
    OpenAtEffect(state, items, openAt, dividerBefore)
    MarkSeenEffect(state, items, controller)

    // ── render ───────────────────────────────────────────────────────────────
    Column(modifier.background(Pose.surface)) {
        if (header) ListHeader(comments.count, placement, onClose)

        // older-page button: loads each channel that still has older comments
        if (comments.olderWhole || comments.olderTimed) {
            // One tap loads every channel whose older flag is set, so both may load at once.
            TextButton(
                onClick = {
                    if (comments.olderWhole) actions.loadOlder(key, "whole")
                    if (comments.olderTimed) actions.loadOlder(key, "timed")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {}
        }

        // Weight gives the rows all height left between the header, the older-page button and the
        // composer.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Reserves 60.dp while the pill shows, so the pill, placed 8.dp above the bottom, does
            // not cover the last row.
            Box(Modifier.fillMaxSize().padding(bottom = if (follow.showPill) FollowPillReserve else 0.dp)) {
                CommentRows(
                    key,
                    items,
                    dividerBefore,
                    marked,
                    state,
                    frames,
                    playingId,
                    playState,
                    controller,
                    host,
                    { menuFor = it },
                )
            }
            // the follow pill over the space reserved below the rows
            if (follow.showPill) {
                FollowPill(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 8.dp),
                ) { followNow(follow, scope, state, items, positionMs, dividerBefore) }
            }
        }

        // the caller's composer slot sits at the bottom of the column
        composer()

    }

    // ── overlays ─────────────────────────────────────────────────────────────
    menuFor?.let { item ->
        // the playhead moment is taken once per menu target
        val currentMoment = remember(item) { host.currentMoment() }
        // Uses the moment remembered for this item, so the menu's spec does not follow the
        // playhead while it is open.
        val spec = controller.spec(item, currentMoment?.moment)
        CommentRowMenu(
            spec,
            { entry ->
                menuFor = null
                // menuFor is already cleared, so the menu closes whatever the entry does.
                when (entry) {
                    RowMenuEntry.Jump -> {
                        // Only timed anchors can be jumped to; other comments do nothing.
                        val anchor = item.ref.anchor as? Anchor.Timed
                        if (anchor != null) controller.jump(anchor.startMs)
                    }
                    RowMenuEntry.Copy -> controller.copy(item)
                    // A comment without text opens no translation.
                    RowMenuEntry.Translate -> item.text?.let { item.id to it }?.let(host::openTranslate)
                    RowMenuEntry.Rally -> controller.rally(item)
                    RowMenuEntry.Edit -> { editing = item }
                    // Does nothing when the host gives no current moment.
                    RowMenuEntry.MoveHere -> currentMoment?.moment?.let { controller.moveHere(item, it) }
                    RowMenuEntry.Delete -> confirmDelete = item
                    else -> Unit
                }
            },
            { menuFor = null },
        )
    }

    confirmDelete?.let { item ->
        DeleteCommentDialog(
            {
                // Delete is sent before the dialog closes.
                controller.delete(item)
                confirmDelete = null
            },
            { confirmDelete = null },
        )
    }

    editing?.let { item ->
        val original = item.text.orEmpty()
        // A comment without text opens the editor with an empty draft.
        EditCommentDialog(
            original,
            { draft ->
                controller.commitEdit(item, draft)
                editing = null
            },
            { editing = null },
        )
    }
}

/** Bottom space kept free below the rows while the follow pill shows. */
private val FollowPillReserve = 60.dp
