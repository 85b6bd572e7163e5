/*
 * Turns each upstream tick into the run's current live denial, asking the authority again for
 * every value through LiveDenialMapCollector.
 */
package video.pose.app.rider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.AlbumAuthority
import video.pose.core.media.ReplayRun

/** Re-reads the run's live denial on every upstream tick. */
class LiveDenialFlow(
    private val flow: Flow<Any?>,
    private val authority: AlbumAuthority,
    private val run: ReplayRun,
) : Flow<AlbumAuthority.LiveDenial?> {
    /**
     * Upstream values that are not Numbers throw ClassCastException in the collector.
     */
    override suspend fun collect(collector: FlowCollector<AlbumAuthority.LiveDenial?>) =
        flow.collect(LiveDenialMapCollector(collector, authority, run))
}
