package video.pose.app.album.threads

import java.util.Comparator

/**
 * Orders ops by ascending localOrder; equal values compare as 0.
 */
private class OpLocalOrderComparator : Comparator<VideoThreadOpRow> {
    override fun compare(a: VideoThreadOpRow, b: VideoThreadOpRow) = compareValues(a.localOrder, b.localOrder)
}
