/*
 * Lets a replay start from a playback selection by invoking a stored object.
 */
package video.pose.app.ui

import video.pose.app.rider.RiderReplay
import video.pose.core.media.IndexedPlaybackSelection

// Bound reference to RiderReplay.start.
private class ReplayStartRef(private val replay: RiderReplay) {
    operator fun invoke(source: IndexedPlaybackSelection) = replay.start(source)
}
