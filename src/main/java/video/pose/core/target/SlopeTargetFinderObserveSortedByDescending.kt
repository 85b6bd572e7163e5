/*
 * Orders Live entries by score, from highest to lowest.
 */
package video.pose.core.target

class SlopeTargetFinderObserveSortedByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as SlopeTargetFinder.Live).score, (a as SlopeTargetFinder.Live).score)
    }
}
