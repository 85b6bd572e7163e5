/*
 * Orders ManagedOffer values by exchangeId. compareValues places null before non-null, and any
 * other argument type throws ClassCastException.
 */
package video.pose.app.pairing

import java.util.Comparator

import kotlin.comparisons.compareValues

class ProductionPairingOwnerMembershipStepComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (a as ManagedOffer).exchangeId as Comparable<*>?,
            (b as ManagedOffer).exchangeId as Comparable<*>?,
        )
    }
}
