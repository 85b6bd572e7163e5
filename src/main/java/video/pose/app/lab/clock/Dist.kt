/*
 * Sorts the samples once. Empty input gives n 0 and nulls.
 */
package video.pose.app.lab.clock

/** Distribution summary of one sample family: min, max and nearest-rank P50/P95. */
class Dist(values: Collection<Long>) {
    private val sorted = values.sorted()
    val n: Int get() = sorted.size

    fun rank(percent: Int): Long? =
        if (sorted.isEmpty()) {
            null
        } else {
            // Index is ceil(percent·n/100)−1. With n=10, P50 gives (500+99)/100−1=4 and P95 gives
            // 9. coerceIn clamps out-of-range percents.
            sorted[(((percent.toLong() * sorted.size + 99) / 100) - 1).toInt().coerceIn(0, sorted.size - 1)]
        }

    val min: Long? get() = sorted.firstOrNull()
    val max: Long? get() = sorted.lastOrNull()

    fun fields(name: String): List<Pair<String, Any?>> =
        listOf("${name}N" to n, "${name}Min" to min, "${name}P50" to rank(50), "${name}P95" to rank(95), "${name}Max" to max)
}
