/*
 * Opens a video thread card in the player. It picks a play or open target for the current time and
 * lets the comments sync remap that target and supply a cue moment. It then hands
 * openChatVideoThread callbacks that find the matching clip, refresh the album, probe the thread
 * and open the player.
 */
package video.pose.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import video.pose.app.AppGraph
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.CuePosition
import video.pose.app.album.RecentVideos
import video.pose.app.album.threads.VideoThreadCardModel
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.home.HomeTab
import video.pose.app.ui.talk.openChatVideoThread

internal suspend fun openVideoThread(
    play: Boolean,
    card: VideoThreadCardModel,
    graph: AppGraph,
    openInFlight: MutableSet<String>,
    clipList: State<List<Clip>>,
    clipSource: AlbumClips,
    mediaPlayer: PlayerWorkspaceState,
    selectedChannel: String,
    tab: MutableState<HomeTab>,
    recentVideos: RecentVideos,
    notificationContext: Context,
) {
    try {
        // When play is true, playTarget is tried first. A null result, or play being false, falls
        // back to openTarget.
        val requested = (if (play) card.playTarget(System.nanoTime()) else null) ?: card.openTarget(System.nanoTime())
        // Without a comments sync, or when resolveTarget returns null, the requested target is
        // used as is and moment stays null, so neither a cue position nor momentCameraId is passed
        // on.
        val (target, moment) = graph.videoCommentsSync()?.resolveTarget(requested) ?: (requested to null)
        // clipNow matches on session and run id, and a clip with a null riderId counts as matching
        // any rider. The open callback offers the resolved target to the graph before opening the
        // player on HOME.
        openChatVideoThread(
            card = card,
            clipNow = { clipList.value.firstOrNull { it.key == ClipKey(card.key.sessionId, card.key.runId) && (it.riderId ?: card.key.riderId) == card.key.riderId } },
            refresh = { refreshClipWithTimeout(clipSource) },
            probe = { probeThreadOpen(graph, card) },
            open = {
                graph.offerVideoThreadTarget(target)
                poseRootOpenPlayer(
                    mediaPlayer,
                    selectedChannel,
                    graph,
                    tab,
                    clipList,
                    recentVideos,
                    ClipKey(card.key.sessionId, card.key.runId),
                    it,
                    Screen.HOME,
                    moment?.let { m -> CuePosition(m.cameraId, m.streamId, m.sourcePtsUs) },
                    false,
                    riderId = card.key.riderId,
                )
            },
            onGone = { Toast.makeText(notificationContext, t("Deleted", "已删除"), Toast.LENGTH_SHORT).show() },
            onUnavailable = { Toast.makeText(notificationContext, t("Video unavailable", "视频不可用"), Toast.LENGTH_SHORT).show() },
            momentCameraId = moment?.cameraId,
        )
    } finally {
        // This runs in finally, so a throw or a cancellation still clears this thread's in-flight
        // mark.
        openInFlight -= card.threadId
    }
}
