package video.pose.app.chat

import kotlinx.coroutines.sync.withLock
import video.pose.app.ui.talk.TalkNotice

/** The invite request body, run under the selection gate so the
 *  selected group cannot change while the invite is requested. */
internal suspend fun requestInvite(
    graph: ChatGraph, model: ChatGraph.TalkViewModel, group: String,
) {
    graph.selectionGate.withLock {
        // An uncertain selection is resolved first; a failed resolve
        // ends in MEMBERS_FAILED below.
        val recomposedOk = if (graph.selectionUncertain) model.resolveSelection() else true
        // The selection has moved to another group: only that row's
        // invite is requested.
        if (recomposedOk && !graph.switchInProgress && graph.selectedGroup() != group) {
            model._inviteRequest.value =
                if (model.rowInvite(group, scheduledExpiry = false)) {
                    InviteRequestState.IDLE
                } else {
                    InviteRequestState.FAILED
                }
            // Returns before the notice and the refresh below, so this path changes only the
            // request state.
            return
        }
        var notice: TalkNotice? = when {
            !recomposedOk -> TalkNotice.MEMBERS_FAILED
            graph.switchInProgress -> TalkNotice.GROUP_CHANGED
            else -> null
        }
        var requested = false
        when {
            // A notice already set means the remote invite is never called.
            notice != null -> {}
            else -> when (val answer = graph.remote.invite(false)) {
                is ChatAnswer.Value -> {
                    val state = answer.value
                    model.groupState = state
                    // The answer is stored and persisted even when it names another group.
                    graph.persistInvite(state)
                    model.adoptInviteUrl(group, state)
                    // Success needs an answer for this group that carries an invite code; anything
                    // else ends FAILED.
                    requested = state.group == group && state.inviteCode != null
                }
                else -> notice = TalkNotice.MEMBERS_FAILED
            }
        }
        notice?.let { model.notice(it) }
        model._inviteRequest.value =
            if (requested) InviteRequestState.IDLE else InviteRequestState.FAILED
        model.scheduleRefresh()
    }
}
