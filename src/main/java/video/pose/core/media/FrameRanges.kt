package video.pose.core.media

/** A compact union of frame numbers, kept as at most [max] sorted runs. */
internal class FrameRanges(private val max: Int) {
    private val from = ArrayList<Long>()
    private val to = ArrayList<Long>()

    fun add(n: Long) {
        // This finds the first run whose end is at least n, and relies on the runs being sorted
        // and disjoint.
        val i = from.indices.firstOrNull { n <= to[it] } ?: from.size
        if (i < from.size && n >= from[i]) return
        val extendsBelow = i > 0 && n - to[i - 1] == 1L
        val extendsAbove = i < from.size && from[i] - n == 1L
        when {
            extendsBelow -> to[i - 1] = n
            extendsAbove -> from[i] = n
            else -> {
                from.add(i, n); to.add(i, n)
            }
        }
        val at = if (extendsBelow) i - 1 else i
        // Example: with runs 1..2 and 4..5, adding 3 extends the first run to 1..3 and then joins
        // it into 1..5.
        if (at + 1 < from.size && from[at + 1] - to[at] <= 1) join(at)
        if (at > 0 && from[at] - to[at - 1] <= 1) join(at - 1)
        // Over the limit, the oldest runs are merged with their successors, so the gaps between them
        // count as contained
        while (from.size > max) join(0)
    }

    operator fun contains(n: Long): Boolean = from.indices.any { n in from[it]..to[it] }
    val runs: Int get() = from.size

    private fun join(i: Int) {
        to[i] = to[i + 1]; from.removeAt(i + 1); to.removeAt(i + 1)
    }
}
