package video.pose.app.ui.album.player.comments

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import androidx.compose.foundation.lazy.LazyColumn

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
    retranscriber: CommentRetranscriber = (actions as? CommentRetranscriber) ?: NoRetranscribe,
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
    val menuFor = remember { mutableStateOf<CommentItem?>(null) }
    // These hold the item as it was when chosen, not as later updates change it.
    val confirmDelete = remember { mutableStateOf<CommentItem?>(null) }
    val editing = remember { mutableStateOf<CommentItem?>(null) }

    val follow = state.follow
    // Tells the follow logic whether a row menu is open.
    FollowEffects(state, playingId, getMenuFor(menuFor) != null)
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
            ) { Text(t("Older comments", "更早的评论")) }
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
                    { setMenuFor(menuFor, it) },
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
    getMenuFor(menuFor)?.let { item ->
        // the playhead moment is taken once per menu target
        val currentMoment = remember(item) { host.currentMoment() }
        // Uses the moment remembered for this item, so the menu's spec does not follow the
        // playhead while it is open.
        val spec = controller.spec(item, currentMoment?.moment)
        CommentRowMenu(
            spec,
            { entry -> onMenuEntry(host, item, controller, currentMoment, menuFor, editing, confirmDelete, entry) },
            { setMenuFor(menuFor, null) },
        )
    }

    getConfirmDelete(confirmDelete)?.let { item ->
        DeleteCommentDialog({ onConfirmDelete(controller, item, confirmDelete) }, { setConfirmDelete(confirmDelete, null) })
    }

    getEditing(editing)?.let { item ->
        // A comment without text opens the editor with an empty draft.
        EditCommentDialog(item.text.orEmpty(), { text -> onEdit(controller, item, editing, text) }, { setEditing(editing, null) })
    }
}

/** Bottom space kept free below the rows while the follow pill shows. */
private val FollowPillReserve = 60.dp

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
    target: PlayheadMoment?,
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
        state.lazy.interactionSource.interactions.collect(FollowEffectsCollector(state))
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
            .collect(MarkSeenCollector(controller, itemById, sent))
    }
}

/**
 * Header for the comment list. With a null onClose neither placement shows a close control.
 */
@Composable
private fun ListHeader(count: Int, placement: CommentListPlacement?, onClose: (() -> Unit)?) {
    Column(Modifier.fillMaxWidth()) {
        // Drag handle, shown only when the list sits in a bottom sheet.
        if (placement == CommentListPlacement.SHEET) {
            Box(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // A 2dp corner radius is half the 4dp height, so the handle has fully rounded
                // ends.
                Box(
                    Modifier
                        .size(width = 36.dp, height = 4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Pose.outline)
                )
            }
        }
        // The 48dp minimum height keeps the clickable sheet header a full-size touch target. The
        // end padding is only 4dp because the close button brings its own 48dp bounds.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .then(
                    // In the sheet the whole header row closes the comments.
                    if (onClose != null && placement == CommentListPlacement.SHEET)
                        Modifier.clickable(
                            onClickLabel = t("Close comments", "收起评论"),
                            onClick = onClose
                        )
                    else Modifier
                )
                .padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight pushes the close button to the end, and the heading semantics let screen
            // readers jump to the title.
            Text(t("Comments · {n}", "评论 · {n}", "n" to count),
                Modifier.weight(1f).semantics { heading() },
                color = Pose.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge)
            // The side panel gets an explicit close button instead.
            if (onClose != null && placement == CommentListPlacement.SIDE) {
                IconButton(onClose, Modifier.size(48.dp)) {
                    // The content description gives the icon-only button a spoken label.
                    Icon(Icons.Default.Close, t("Close comments", "收起评论"))
                }
            }
        }
    }
}

fun a11yEntries(spec: RowMenuSpec): List<RowMenuEntry> =
    rowMenuEntries(spec).filter {
        // Edit and delete are never exposed as accessibility actions, and neither is any entry the
        // spec disables.
        it !in setOf(RowMenuEntry.EDIT, RowMenuEntry.DELETE) && rowMenuEnabled(it, spec)
    }

private fun a11yActions(
    item: CommentItem,
    spec: RowMenuSpec,
    controller: CommentListController,
    host: CommentListHost,
): List<Pair<String, () -> Unit>> =
    a11yEntries(spec).map { entry -> rowMenuLabel(entry) to a11yRun(entry, item, controller, host) }

/**
 * The when must cover every entry. Each branch returns a lambda that runs the action later, not at
 * build time.
 */
private fun a11yRun(
    entry: RowMenuEntry,
    item: CommentItem,
    controller: CommentListController,
    host: CommentListHost,
): () -> Unit =
    when (entry) {
        RowMenuEntry.REPLY -> { { host.reply(item) } }
        RowMenuEntry.COPY -> { { controller.copy(item) } }
        // Never offered: a11yEntries leaves these out.
        RowMenuEntry.EDIT, RowMenuEntry.DELETE -> { {} }
        RowMenuEntry.MOVE -> { { controller.moveNow(item) } }
        RowMenuEntry.RETRANSCRIBE -> { { controller.retranscribe(item) } }
    }

@Composable
internal fun ListRow(
    key: VideoKey,
    item: CommentItem,
    items: List<CommentItem>,
    now: Long,
    highlighted: Boolean,
    frames: CommentFrames,
    playState: CommentPlayState,
    controller: CommentListController,
    host: CommentListHost,
    listState: CommentListState,
    onMenu: (CommentItem) -> Unit,
) {
    val spec = remember(item, controller) { controller.spec(item, null) }
    // Each label is paired with its own action, in the order of the filtered entries.
    val a11yActions = remember(item, spec) { a11yActions(item, spec, controller, host) }
    val onSeek = remember(controller, item, listState) {
        { controller.open(item, listState) }
    }
    // Expansion is read from the list state on every recomposition rather than remembered, so it
    // follows changes to expandedId.
    val isExpanded = listState.expandedId == item.id
    val replyTo = remember(items, item) { replyParent(item, items) }
    val replyQuote = remember(items, item) { replyQuote(item, items) }
    // The reply count and the replies link both come from this list. With no replies the link is
    // null.
    val children = remember(items, item) { repliesOf(item, items) }
    CommentItemRow(
        item,
        timeAgo(now, item.createdAtMs),
        highlighted,
        rememberChipPicture(frames, key, item.moment),
        playState,
        a11yActions,
        if (item.anchor.atMs != null) onSeek else null,
        onPlay = remember(host, item) { { host.play(item) } },
        onMore =
            if (rowMenuEntries(spec).isNotEmpty()) remember(onMenu, item) { { onMenu(item) } }
            else null,
        onToggleExpand =
            remember(controller, item, listState) { { controller.toggle(item, listState) } },
        expanded = isExpanded,
        onReplyHere =
            if (isExpanded && spec.reply) {
                remember(controller, item) { { controller.reply(item) } }
            } else null,
        onRetry =
            if (item.retryable) {
                remember(controller, item) { { controller.retry(item) } }
            } else null,
        replyQuote = replyQuote,
        onQuoteClick =
            replyTo?.let { parent -> remember(controller, parent, listState) {
                { controller.open(parent, listState) }
            } },
        replyCount = children.size,
        onRepliesClick = children.firstOrNull()?.let { first ->
            remember(controller, first, listState) { { controller.open(first, listState) } }
        },
    )
}

@Composable
private fun FollowPill(modifier: Modifier, onFollow: () -> Unit) {
    // The pill is kept at least 48dp tall. Clip comes before background so the fill is cut to the
    // circle, and the border draws along the same circle outline.
    TextButton(
        onClick = onFollow,
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(CircleShape)
            .background(Pose.sunken)
            .border(1.5.dp, Pose.outline, CircleShape),
    ) {
        Text(
            text = t("Follow", "关注"),
            color = Pose.primary,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun NewDivider() {
    // One colour is shared by both lines and the label so they read as one marker.
    val blue = Pose.primary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both dividers take equal weight, so they split the leftover width evenly and the label
        // stays centred.
        HorizontalDivider(Modifier.weight(1f), color = blue)
        Text(
            t("New", "新"),
            color = blue,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        HorizontalDivider(Modifier.weight(1f), color = blue)
    }
}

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
