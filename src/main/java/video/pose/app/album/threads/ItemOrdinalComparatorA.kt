package video.pose.app.album.threads

import java.util.Comparator

/**
 * Orders item rows by ascending ordinal; equal values compare as 0.
 */
private class ItemOrdinalComparatorA : Comparator<VideoThreadItemRow> {
    override fun compare(a: VideoThreadItemRow, b: VideoThreadItemRow) = compareValues(a.ordinal, b.ordinal)
}
