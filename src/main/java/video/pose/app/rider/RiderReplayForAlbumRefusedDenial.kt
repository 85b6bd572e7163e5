/*
 * Turns each emitted set of refused runs into REFUSED or null for one run, with one emission per
 * set.
 */
package video.pose.app.rider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.AlbumAuthority
import video.pose.core.media.ReplayRun

/** Emits `REFUSED` while [run] is in the latest set, `null` otherwise. */
class RiderReplayForAlbumRefusedDenial(
    private val flow: Flow<Set<ReplayRun>>,
    private val run: ReplayRun,
) : Flow<AlbumAuthority.LiveDenial?> {
    override suspend fun collect(collector: FlowCollector<AlbumAuthority.LiveDenial?>) {
        // A repeated set emits again, since nothing here drops unchanged values.
        flow.collect { refusedRuns ->
            collector.emit(AlbumAuthority.LiveDenial.REFUSED.takeIf { run in refusedRuns })
        }
    }
}
