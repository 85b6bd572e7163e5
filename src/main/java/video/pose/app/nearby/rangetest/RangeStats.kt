package video.pose.app.nearby.rangetest

object RangeStats {
    /** Bits per second for [bytes] received over [ms]. Zero for an empty span. */
    fun rateBps(bytes: Int, ms: Long): Int {
        if (ms <= 0L || bytes <= 0) return 0
        // Long arithmetic avoids Int overflow: 1,000,000 bytes over 2,000 ms gives 8,000,000,000 /
        // 2,000 = 4,000,000 bps.
        return ((bytes * 8L * 1000L) / ms).toInt()
    }

    /** The [percentile]th percentile of the already sorted [sortedAscending], by floored index. Null when empty. */
    fun percentile(sortedAscending: List<Long>, percentile: Int): Long? {
        if (sortedAscending.isEmpty()) return null
        // Size 5 at 90 gives index 4*90/100 = 3.
        val idx = (((sortedAscending.size - 1L) * percentile.coerceIn(0, 100)) / 100).toInt()
        return sortedAscending[idx]
    }

    fun median(values: List<Long>): Long? = percentiles(values, 50)
    fun percentiles(values: List<Long>, percentile: Int): Long? = percentile(values.sorted(), percentile)
}
