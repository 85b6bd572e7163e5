package video.pose.core.interval

/** Falls back to the row ordinal when [previous] sees a tie; descending for ranks up to 1, ascending otherwise. */
internal class LocalPassRowComparator(
    private val previous: Comparator<RiderIntervalDispatcher.Waiting>,
) : Comparator<RiderIntervalDispatcher.Waiting> {
    override fun compare(a: RiderIntervalDispatcher.Waiting, b: RiderIntervalDispatcher.Waiting): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        val rankA = RiderIntervalDispatcher.localPassRank(a.command)
        val rankB = RiderIntervalDispatcher.localPassRank(b.command)
        // Negation reverses row order for ranks up to 1: ordinals 2 and 5 become -2 and -5, so 5
        // sorts first.
        val rowA = if (rankA <= 1) -a.row.ordinal else a.row.ordinal
        val rowB = if (rankB <= 1) -b.row.ordinal else b.row.ordinal
        return compareValues(rowA, rowB)
    }
}
