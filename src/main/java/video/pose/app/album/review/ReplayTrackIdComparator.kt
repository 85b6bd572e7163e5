/*
 * Orders replay tracks by ascending trackId using compareValues, where a null sorts first.
 */
package video.pose.app.album.review

import video.pose.core.media.ReplayTrack

private class ReplayTrackIdComparator : Comparator<ReplayTrack> {
    override fun compare(a: ReplayTrack, b: ReplayTrack) = compareValues(a.trackId, b.trackId)
}
