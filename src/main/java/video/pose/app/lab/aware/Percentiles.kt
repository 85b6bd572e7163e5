package video.pose.app.lab.aware

import kotlin.math.ceil

object Percentiles {
    /**
     * Nearest-rank percentile. [sorted] must already be ascending.
     *
     * Null when there is nothing to report.
     */
    fun of(sorted: List<Long>, p: Int): Long? {
        if (sorted.isEmpty()) return null
        require(p in 0..100)
        // For p=50 over 4 values, rank is ceil(2.0)=2, the second value; p=0 is raised to rank 1.
        val rank = ceil(p / 100.0 * sorted.size).toInt().coerceIn(1, sorted.size)
        return sorted[rank - 1]
    }

    // Keys: <prefix>_n, <prefix>_p<rank> for each rank in [ps], <prefix>_min and <prefix>_max.
    fun summary(values: List<Long>, prefix: String, ps: List<Int> = listOf(10, 50, 95)): Map<String, Any?> {
        val sorted = values.sorted()
        return buildMap {
            put("${prefix}_n", sorted.size)
            // For empty [values] every percentile, min and max are null, and _n is 0.
            for (p in ps) put("${prefix}_p$p", of(sorted, p))
            put("${prefix}_min", sorted.firstOrNull())
            put("${prefix}_max", sorted.lastOrNull())
        }
    }
}
