package video.pose.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import video.pose.app.AppGraph
import video.pose.app.album.ClipKey
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab

// The open player shows a run that has been deleted: show a "Deleted" toast,
// leave the player and, when that lands on home, restore the tab it came from.
fun playerReturnCheck(
    notificationContext: Context,
    mediaPlayer: PlayerWorkspaceState,
    selectedChannel: String,
    graph: AppGraph,
    playerArgsState: MutableState<ArrayList<String>?>,
    screenState: MutableState<Screen>,
    deletedRuns: State<Set<ClipKey>>,
    playerFromState: MutableState<Screen>,
    tabState: MutableState<HomeTab>,
) {
    val args = playerArgsState.value
    // Runs tagged "demo" in slot 9 are never treated as deleted. A missing slot 0 or 1 becomes an
    // empty string in the key.
    if (
        screenState.value == Screen.CLIP_PLAYER &&
        args != null &&
        args.getOrNull(9) !=
        "demo" &&
        deletedRuns.value.contains(ClipKey(args.getOrNull(0) ?: "", args.getOrNull(1) ?: ""))
    ) {
        Toast.makeText(notificationContext, t("Deleted", "已删除"), Toast.LENGTH_SHORT).show()
        playerArgsState.value = null
        // The screen is updated first so the HOME check below sees where backFrom landed.
        screenState.value = backFrom(Screen.CLIP_PLAYER, playerFromState.value)
        val back =
            mediaPlayer.takeReturnTab(playerContext(selectedChannel, graph.account.identityEpoch.value))
        // takeReturnTab is called even when the screen is not HOME; its tab is then dropped.
        if (screenState.value == Screen.HOME && back != null) {
            tabState.value = back
        }
    }
}
