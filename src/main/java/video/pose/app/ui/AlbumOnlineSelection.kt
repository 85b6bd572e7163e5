package video.pose.app.ui

import video.pose.app.AppGraph
import video.pose.app.album.AlbumReadKey
import video.pose.core.interval.RunKey
import video.pose.core.media.IndexedPlaybackSelection
import video.pose.core.media.ReplayRun

// Resolves an album entry to a playback selection; null when there is no
// album authority or the exchange yields nothing.
internal suspend fun albumOnlineSelection(graph: AppGraph, full: AlbumReadKey): IndexedPlaybackSelection? {
    val exchange = graph.albumAuthority() ?: return null
    val resolved = exchange.exchange(full.cameraId) ?: return null
    // cameraId keys both the exchange and the run, so the selection stays tied to that camera.
    val run = ReplayRun(full.cameraId, RunKey(full.sessionId, full.runId))
    return IndexedPlaybackSelection(run, resolved)
}
