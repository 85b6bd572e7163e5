/*
 * Forwards a request from Talk to open the shared player straight to openPlayer, passing every
 * argument through unchanged and in the same order. It adds no checks, defaults or state of its
 * own.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.AppGraph
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.CuePosition
import video.pose.app.album.RecentVideos
import video.pose.app.album.VoiceoverKey
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab

/**
 * Opens the shared player from Talk.
 */
fun talkRunOpenPlayer(
    mediaPlayer: PlayerWorkspaceState,
    selectedChannel: String,
    graph: AppGraph,
    tab: MutableState<HomeTab>,
    clipList: State<List<Clip>>,
    recentVideos: RecentVideos,
    clipKey: ClipKey,
    sessionId: String,
    screen: Screen,
    getCueBar: CuePosition?,
    playOnOpen: Boolean,
    playerTitle: String?,
    playerSubtitle: String?,
    voiceoverKey: VoiceoverKey?,
    workspaceState: PlayerWorkspaceState,
    currentTab: HomeTab?,
) {
    // Arguments go by position, so the order here must match openPlayer's parameters. Several
    // share a type: the two PlayerWorkspaceState values, the channel and session strings, and the
    // title and subtitle. Reordering any of them would still compile but swap their values.
    openPlayer(
        mediaPlayer,
        selectedChannel,
        graph,
        tab,
        clipList,
        recentVideos,
        clipKey,
        sessionId,
        screen,
        getCueBar,
        playOnOpen,
        playerTitle,
        playerSubtitle,
        voiceoverKey,
        workspaceState,
        currentTab,
    )
}
