/*
 * Sorts waiting entries by ascending turn, usable as the base of a comparator chain.
 */
package video.pose.core.interval

/** Orders waiting entries by turn. */
internal class LocalPassTurnComparator : Comparator<RiderIntervalDispatcher.Waiting> {
    override fun compare(a: RiderIntervalDispatcher.Waiting, b: RiderIntervalDispatcher.Waiting): Int = compareValues(a.turn, b.turn)
}
