/*
 * Picks the rider replay selections for a clip's session and run, and starts watching directly
 * only when exactly one of them matches.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState

import video.pose.app.album.Clip
import video.pose.app.rider.RiderControl
import video.pose.app.rider.RiderReplay
import video.pose.core.media.IndexedPlaybackSelection

internal suspend fun WatchClipSelections(
    rider: RiderControl?,
    clip: Clip,
    replay: RiderReplay,
    watchCameraId: MutableState<String?>,
    playerFrom: MutableState<Screen>,
    screen: MutableState<Screen>,
    watchOptions: MutableState<List<IndexedPlaybackSelection>?>,
) {
    val sessionIds = rider?.replaySelections().orEmpty()
        .filter { it.run.key.sessionId == clip.key.sessionId && it.run.key.runId == clip.key.runId }
    // Zero or several matches go into watchOptions, so a null rider or no match stores an empty
    // list instead of starting playback.
    if (sessionIds.size != 1) watchOptions.value = sessionIds
    else startWatch(replay, watchCameraId, playerFrom, screen, sessionIds.single())
}
