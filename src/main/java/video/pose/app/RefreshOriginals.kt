package video.pose.app

import kotlinx.coroutines.flow.combine

import video.pose.app.media.originals.OriginalsMount

/**
 * Request a refresh whenever the upload projection or the playback access changes.
 */
internal suspend fun refreshOriginals(mount: OriginalsMount, graph: AppGraph) {
    // Nothing fires until both flows have emitted once; trySend never suspends here.
    combine(mount.uploader.projection, mount.access.access) { _, _ -> }
        .collect { graph.refreshRequests.trySend(Unit) }
}
