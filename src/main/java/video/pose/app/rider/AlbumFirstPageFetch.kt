package video.pose.app.rider

import video.pose.app.AppGraph
import video.pose.app.album.CopyKey
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayRun

/**
 * The album-published first media page for one run, or null when the engine
 * isn't reachable at all.
 */
internal class AlbumFirstPageFetch(
    private val graph: AppGraph,
    private val mount: OriginalsMount,
) {

    /**
     * Returns null before building a key when no headless engine exists, so no wait happens then.
     */
    suspend operator fun invoke(run: ReplayRun, waitMs: Long): ReplayManifestPage? {
        val engine = graph.albumEngineHeadless() ?: return null
        // Argument order is device id from the mount, then session, run and owner.
        val copy = CopyKey(
            mount.deviceId,
            run.key.sessionId,
            run.key.runId,
            run.owner,
        )
        return engine.sharedFirstPage(copy, waitMs)
    }
}
