/*
 * Orders Live entries by whether lastSeen equals i, placing false before true.
 */
package video.pose.core.target

class SlopeTargetFinderObserveCompareBy<T>(
    private val i: Int,
    ) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as SlopeTargetFinder.Live).lastSeen == i, (b as SlopeTargetFinder.Live).lastSeen == i)
    }
}
