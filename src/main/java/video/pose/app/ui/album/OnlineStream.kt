package video.pose.app.ui.album

import video.pose.app.album.AlbumReadKey
import video.pose.app.rider.RiderReplay
import video.pose.core.media.IndexedPlaybackSelection

/**
 * The online stream a clip was cut from.
 * [replay] supplies the whole run, [selection] reads one window of it, and [playhead] gives the run-wide ms;
 * by default it is resolved from the replay.
 */
class OnlineStream internal constructor(
    val replay: () -> RiderReplay,
    internal val selection: suspend (AlbumReadKey) -> IndexedPlaybackSelection,
    internal val playhead: (RiderReplay) -> Long? = ::onlineRunWideMs,
)
