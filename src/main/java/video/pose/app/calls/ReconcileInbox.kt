package video.pose.app.calls

/**
 * Inbox reconciliation: with no inbox item, a started session ends once the
 * inbox carries a fresher serverTime than its snapshot; otherwise refresh
 * from the item's call.
 */
internal suspend fun CallController.reconcileInbox(
    inbox: CallsState,
    known: CallSession,
    item: CallInboxItem?,
) {
    val fresher = inbox.serverTime > (known.snapshot?.serverTime ?: 0L)
    if (item == null) {
        val dangling = known.callId.isNotEmpty() && known.phase !== SessionPhase.STARTING
        if (dangling && fresher) endedByServer(known, true)
        return
    }
    refresh(item.call)
}
