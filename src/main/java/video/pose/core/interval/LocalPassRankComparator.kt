/*
 * Extends a chained ordering of waiting entries: the wrapped comparator decides first, and only
 * its ties fall through to command rank.
 */
package video.pose.core.interval

/** Falls back to the command rank when [previous] sees a tie. */
internal class LocalPassRankComparator(
    private val previous: Comparator<RiderIntervalDispatcher.Waiting>,
) : Comparator<RiderIntervalDispatcher.Waiting> {
    override fun compare(a: RiderIntervalDispatcher.Waiting, b: RiderIntervalDispatcher.Waiting): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Lower localPassRank sorts first; ranks 0 and 2 give a negative result.
        return compareValues(RiderIntervalDispatcher.localPassRank(a.command), RiderIntervalDispatcher.localPassRank(b.command))
    }
}
