package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.AppGraph
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.CuePosition
import video.pose.app.album.RecentVideos
import video.pose.core.interval.RunKey
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab
import video.pose.core.media.ReplayRun

/**
 * Opens the clip player on [cameraId]'s take of run [key], coming back to [from]. The moment to start at and
 * whether to play come with the thread target the player takes (its thread panel seeks to the target's comment),
 * so [startAt] and [playOnOpen] are not read here; no screen lists [recentVideos] yet.
 */
internal fun poseRootOpenPlayer(
    mediaPlayer: PlayerWorkspaceState,
    selectedChannel: String,
    graph: AppGraph,
    tab: MutableState<HomeTab>,
    clipList: State<List<Clip>>,
    recentVideos: RecentVideos,
    key: ClipKey,
    cameraId: String,
    from: Screen,
    startAt: CuePosition?,
    playOnOpen: Boolean,
    riderId: String? = null,
) {
    mediaPlayer.beginOpen()
    mediaPlayer.playerClipState.value = ReplayRun(cameraId, RunKey(key.sessionId, key.runId))
    mediaPlayer.playerFrom = from
    mediaPlayer.screen = Screen.CLIP_PLAYER
}
