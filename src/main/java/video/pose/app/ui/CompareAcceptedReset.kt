/*
 * When the room view is not following, drops the player's accepted compare picture; otherwise it
 * is left untouched.
 */
package video.pose.app.ui

import androidx.compose.runtime.State

import video.pose.app.album.WatchRoomView
import video.pose.app.ui.calls.PlayerWorkspaceState

internal suspend fun clearCompareAccepted(presentPlayer: PlayerWorkspaceState, roomView: State<WatchRoomView>) {
    if (!roomView.value.following) presentPlayer.compareAcceptedPicture = null
}
