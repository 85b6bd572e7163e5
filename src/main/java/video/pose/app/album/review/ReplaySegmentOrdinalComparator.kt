/*
 * Orders replay segments by ascending ordinal using compareValues, so equal ordinals compare as
 * zero.
 */
package video.pose.app.album.review

import video.pose.core.media.ReplaySegment

private class ReplaySegmentOrdinalComparator : Comparator<ReplaySegment> {
    override fun compare(a: ReplaySegment, b: ReplaySegment) = compareValues(a.ordinal, b.ordinal)
}
