package video.pose.app.ui.album.player.comments

/**
 * Whether [item] may move to [target]: a live, saved drawing or mark, on the camera it was drawn
 * on, to another moment. The kind, pending and angle checks run before [canMove], so a source that
 * can't move still reports the camera a drawing needs.
 */
fun moveEligibility(item: CommentItem, target: ThreadMoment, canMove: Boolean): MoveCheck = when {
    item.kind != CommentKind.DRAWING && item.kind != CommentKind.MARK -> MoveCheck.Refused(MoveRefusal.KIND)
    !item.live || item.ref == null -> MoveCheck.Refused(MoveRefusal.PENDING)
    target.cameraId != item.cameraId -> MoveCheck.Refused(MoveRefusal.ANGLE, item.cameraId)
    target == item.moment -> MoveCheck.Refused(MoveRefusal.SAME)
    !canMove -> MoveCheck.Refused(MoveRefusal.UNSUPPORTED)
    else -> MoveCheck.Ok
}

/** The overflow menu of one row; the move entry shows for a paused moment, with its angle's name. */
fun rowMenuSpec(
    item: CommentItem,
    current: ThreadMoment?,
    canReply: Boolean,
    canMove: Boolean,
    canRestore: Boolean,
    canTranscribe: Boolean,
    canDelete: Boolean,
    angleName: (String) -> String? = RowMenuSpecNullLookup,
): RowMenuSpec {
    val saved = item.live && item.ref != null
    val move = current?.let { moveEligibility(item, it, canMove) }
    return RowMenuSpec(
        reply = canReply && saved,
        copy = !item.text.isNullOrBlank(),
        edit = canRestore && saved && item.text != null,
        move = move,
        moveAngleName = move?.let { ((it as? MoveCheck.Refused)?.cameraId ?: current?.cameraId)?.let(angleName) },
        retranscribe = canTranscribe,
        delete = canDelete,
    )
}
