package video.pose.app.rider

import kotlinx.coroutines.flow.Flow
import video.pose.app.album.AlbumAuthority
import video.pose.core.media.ReplayRun

/**
 * Watches the authority's denials for the session's current streams
 * and stops the replay when one arrives.
 */
internal class RiderReplayOpenDenialWatch(private val denial: (ReplayRun, () -> Set<String>) -> Flow<AlbumAuthority.LiveDenial?>, private val run: ReplayRun, private val next: RiderReplay.Session, private val replay: RiderReplay) {
    suspend fun collect() {
        // The ids come through a lambda, so each check reads the cursor's streams at that moment.
        denial(run) { next.cursor.streamIds() }
            .collect(RiderReplayOpenDenialCollector(replay, next))
    }
}
