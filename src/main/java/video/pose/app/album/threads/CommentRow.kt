package video.pose.app.album.threads

/**
 * One timeline row: its identity, committed item, in-progress draft and display state.
 */
data class CommentRow(
    val key: String,
    /** Null for rows without a known identity. */
    val ref: ThreadRef?,
    /** Committed truth; null when the row has no committed item. */
    val item: ThreadItem.Live?,
    /** In-progress work. */
    val draft: CommentDraft?,
    val state: RowState,
    /** Null when unread is not defined for the row. */
    val unread: Boolean?,
    val highlight: Boolean = false,
    val bodyPending: Boolean = false,
    /** The remote-current text to compare against after a save returned [CommentWrite.Conflict]. */
    val conflictCurrent: String? = null,
    /** The committed row's own creation time, or null when it has none. */
    val createdAtMs: Long? = null,
) {
    /** Only whole-moment marks change position. */
    val canMove: Boolean
        get() = item?.ref?.kind == RefKind.MARK && item.anchor.scope == AnchorScope.MOMENT
}
