/*
 * Reacts to the album authority's live denials for one session: null leaves the replay running,
 * and REFUSED stops that session with a two-language message and the AUTHORITY_CHANGED outcome.
 */
package video.pose.app.rider

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.AlbumAuthority
import video.pose.app.ui.t

/** Stops the replay when the authority refuses the recording. */
internal class RiderReplayOpenDenialCollector(private val replay: RiderReplay, private val next: RiderReplay.Session) :
    FlowCollector<AlbumAuthority.LiveDenial?> {
    override suspend fun emit(value: AlbumAuthority.LiveDenial?) {
        when (value) {
            null -> Unit
            // The stop names the session this collector was built with, not whichever session the
            // replay holds now.
            AlbumAuthority.LiveDenial.REFUSED -> replay.stop(next, "REFUSED", t(
                "Replay stopped: the server does not give this phone that recording.",
                "回放已停止：服务器不向本机提供那段录像。",
            ), RiderReplay.Outcome.AUTHORITY_CHANGED)
        }
    }
}
