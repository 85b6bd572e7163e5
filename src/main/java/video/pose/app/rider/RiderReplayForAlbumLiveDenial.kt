package video.pose.app.rider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.AlbumAuthority
import video.pose.core.media.ReplayRun

/** On every value of [flow], emits the authority's current live denial for [run]. */
class RiderReplayForAlbumLiveDenial(
    private val flow: Flow<Number>,
    private val authority: AlbumAuthority,
    private val run: ReplayRun,
) : Flow<AlbumAuthority.LiveDenial?> {
    override suspend fun collect(collector: FlowCollector<AlbumAuthority.LiveDenial?>) {
        // The upstream value is only a trigger; each tick asks the authority again, so emissions
        // follow its current state.
        flow.collect { _ ->
            collector.emit(authority.liveDenial(run))
        }
    }
}
