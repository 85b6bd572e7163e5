/*
 * Hands a torn-down playback to the replay's tornDown for that session.
 */
package video.pose.app.rider

import video.pose.app.media.playback.IndexedPlaybackOwner

internal fun fenceTornDown(replay: RiderReplay, current: RiderReplay.Session, teardown: IndexedPlaybackOwner.Teardown) {
    replay.tornDown(current, teardown)
}
