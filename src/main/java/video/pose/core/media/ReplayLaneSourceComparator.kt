/*
 * Orders replay lanes by the declaration order of their source enum.
 */
package video.pose.core.media

class ReplayLaneSourceComparator : Comparator<ReplayLane> {
    override fun compare(a: ReplayLane, b: ReplayLane) = compareValues(a.source.ordinal, b.source.ordinal)
}
