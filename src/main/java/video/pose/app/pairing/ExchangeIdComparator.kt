/*
 * Sorts ManagedOffer values by ascending exchangeId using compareValues, which ranks a null below
 * any value.
 */
package video.pose.app.pairing

import kotlin.comparisons.compareValues

class ExchangeIdComparator : Comparator<ManagedOffer> {
    override fun compare(left: ManagedOffer, right: ManagedOffer) =
        compareValues(left.exchangeId, right.exchangeId)
}
