/*
 * Orders rows by trackId, casting each compared element to MediaTrackRow.
 */
package video.pose.app.album.recording

import kotlin.comparisons.compareValues

import video.pose.app.media.MediaTrackRow

private class DetailsTrackIdComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as MediaTrackRow).trackId, (b as MediaTrackRow).trackId)
}
