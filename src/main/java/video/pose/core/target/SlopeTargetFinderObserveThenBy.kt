/*
 * Wraps another comparator and, when it reports a tie, orders Live entries by ascending score; any
 * other type fails the cast.
 */
package video.pose.core.target

class SlopeTargetFinderObserveThenBy<T>(
    private val comparator: java.util.Comparator<T>,
    ) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as SlopeTargetFinder.Live).score, (b as SlopeTargetFinder.Live).score)
    }

}
