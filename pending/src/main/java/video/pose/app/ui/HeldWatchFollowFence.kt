package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

import video.pose.app.AppGraph
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchRoomView
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab

// Deferred check of fenceHolds against the captured watch state.
internal fun HeldWatchFollowFence(
    room: WatchRoom,
    presentPlayer: PlayerWorkspaceState,
    startedNavNonce: Int,
    held: WatchRoomView,
    graph: AppGraph,
    startedEpoch: Long,
    lifecycle: Lifecycle,
    watchInCall: Boolean,
    callExpanded: Boolean,
    tab: MutableState<HomeTab>,
    talkDraftDirty: MutableState<Boolean>,
    playerDraftDirty: MutableState<Boolean>,
): () -> Boolean = {
    fenceHolds(
        room, presentPlayer, startedNavNonce, held, graph, startedEpoch, lifecycle, watchInCall,
        callExpanded, tab, talkDraftDirty, playerDraftDirty,
    )
}
