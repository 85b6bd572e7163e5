package video.pose.app.ui.album.player.comments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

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
private fun ListRow(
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
