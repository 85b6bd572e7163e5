package video.pose.app.rider

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.AlbumAuthority
import video.pose.core.media.ReplayRun

class LiveDenialMapCollector<T>(
    private val collector: FlowCollector<AlbumAuthority.LiveDenial?>,
    private val authority: AlbumAuthority,
    private val run: ReplayRun
) : FlowCollector<T> {
    /**
     * A non-numeric value throws ClassCastException, so no denial is emitted for it.
     */
    override suspend fun emit(value: T) = run {
        // Each upstream value is a numeric tick; only its type matters here.
        (value as Number).toLong()
        collector.emit(authority.liveDenial(run))
    }
}
