package video.pose.app

import video.pose.app.album.AlbumCopyWorker

/**
 * Requests an expedited drain through AlbumCopyWorker for this graph's app.
 */
internal suspend fun AppGraph.enqueueDrain() {
    // Second parameter keeps its default; only the third is set.
    AlbumCopyWorker.enqueueDrain(app, expedite = true)
}
