package video.pose.app.ui.album.player.comments

import video.pose.app.ui.t

/**
 * Reply threading over the loaded comment list. A reply's `replyTo` holds the
 * parent's ref, so a single lookup in the loaded items resolves the parent.
 */

/** Snippet length in the quote band; longer text is trimmed to this many chars. */
private const val SNIPPET_MAX = 80

/**
 * The loaded parent comment [item] replies to, or null when it is a root (no
 * `replyTo`) or the parent isn't in [items].
 */
fun replyParent(item: CommentItem, items: List<CommentItem>): CommentItem? {
    val parentRef = item.replyTo ?: return null
    // The id check keeps a row whose own ref matches its replyTo from resolving to itself.
    return items.firstOrNull { it.ref == parentRef && it.id != item.id }
}

/**
 * The display snippet for a parent row: its first non-blank line, trimmed to
 * [SNIPPET_MAX] with an ellipsis; otherwise a label for the parent's kind.
 */
fun quoteSnippet(parent: CommentItem): String {
    val body = parent.text?.trim()
        ?.lineSequence()
        ?.firstOrNull { it.isNotBlank() }
        ?.trim()
        .orEmpty()
    if (body.isNotEmpty()) {
        // Keeps the result within SNIPPET_MAX chars: a 100-char line becomes at most 79 chars plus
        // the ellipsis, 80 in all.
        return if (body.length > SNIPPET_MAX) body.take(SNIPPET_MAX - 1).trimEnd() + "\u2026" else body
    }
    // There is no else branch, so each new CommentKind needs its own label here.
    return when (parent.kind) {
        CommentKind.WHOLE_DRAWING, CommentKind.DRAWING -> t("Drawing", "\u7ed8\u56fe")
        CommentKind.VOICE_NOTE -> t("Voice comment", "\u8bed\u97f3\u8bc4\u8bba")
        CommentKind.VOICE_OVER -> t("Voice-over", "\u8bb2\u89e3")
        CommentKind.FEEDBACK_VIDEO -> t("Feedback video", "\u53cd\u9988\u89c6\u9891")
        CommentKind.MARK -> t("Marked", "\u5df2\u6807\u8bb0")
        // A TEXT row without text: only a neutral tag to quote.
        CommentKind.TEXT -> t("Comment", "\u8bc4\u8bba")
    }
}

/**
 * The quote band for [item], or null for a root. A parent that isn't loaded
 * still yields a quote whose snippet reads "Deleted comment".
 */
fun replyQuote(item: CommentItem, items: List<CommentItem>): ReplyQuote? {
    val parentRef = item.replyTo ?: return null
    // A self-referential replyTo is treated as a root.
    if (parentRef == item.ref) return null
    val parent = replyParent(item, items)
    return if (parent != null) {
        ReplyQuote(parentId = parent.id, author = parent.author, snippet = quoteSnippet(parent))
    } else {
        ReplyQuote(
            parentId = null,
            author = "",
            snippet = t("Deleted comment", "\u5df2\u5220\u9664\u7684\u8bc4\u8bba"),
        )
    }
}

/** The loaded replies to [parent], in list order. */
fun repliesOf(parent: CommentItem, items: List<CommentItem>): List<CommentItem> {
    val rootRef = parent.ref ?: return emptyList()
    // A parent without a ref has no replies, and the id check leaves the parent out of its own
    // list.
    return items.filter { it.replyTo == rootRef && it.id != parent.id }
}

/**
 * The row ids to render highlighted: [selectedId] when it is in the list,
 * otherwise the first row of [items] whose id is in [highlighted].
 */
fun highlightedRows(
    items: List<CommentItem>,
    highlighted: Set<String>,
    selectedId: String?,
): Set<String> {
    // The selection wins only while its row is loaded, and the result never holds more than one
    // id.
    if (selectedId != null && items.any { it.id == selectedId }) return setOf(selectedId)
    val firstHighlighted = items.firstOrNull { it.id in highlighted }?.id
    return if (firstHighlighted != null) setOf(firstHighlighted) else emptySet()
}

/** The banner text while replying — "Replying to {name}" / "Replying to a comment". */
fun replyBanner(replying: Boolean, name: String?): String? {
    if (!replying) return null
    return if (name != null) {
        t("Replying to {name}", "\u56de\u590d {name}", "name" to name)
    } else {
        t("Replying to a comment", "\u56de\u590d\u8bc4\u8bba")
    }
}
