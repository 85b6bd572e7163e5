package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.album.WatchRoomView
import video.pose.app.ui.library.NavFollowState

/** When the watch room is not owned, nav follow steps left. */
internal suspend fun dropDetachWhenRoomLeft(roomView: State<WatchRoomView>, navFollow: MutableState<NavFollowState>) {
    // Each run while the room is not owned steps left again.
    if (!roomView.value.owns) navFollow.value = navFollow.value.left()
}
