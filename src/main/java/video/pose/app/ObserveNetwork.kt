package video.pose.app

import kotlinx.coroutines.flow.update

import video.pose.app.media.originals.OriginalsMount

/** Feed the originals network state into the entry view. */
internal suspend fun observeNetwork(mount: OriginalsMount, graph: AppGraph) {
    // update retries on contention, keeping concurrent edits to other view fields.
    mount.network.collect { up ->
        graph._view.update { it.copy(networkAvailable = up) }
    }
}
