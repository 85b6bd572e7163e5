/*
 * Versioned offer snapshot; UNKNOWN is the empty, version-zero, not-known value.
 */
package video.pose.app.pairing

/** One snapshot of membership offers. */
data class MembershipOffers(
    val known: Boolean,
    val version: Long,
    val offers: List<ManagedOffer>,
) {
    /**
     * The set is rebuilt on each read and collapses duplicate ids, while offer returns the first
     * match or null.
     */
    val exchanges: Set<String> get() = offers.mapTo(HashSet(), ManagedOffer::exchangeId)
    fun offer(exchangeId: String) = offers.firstOrNull { it.exchangeId == exchangeId }

    companion object {
        val UNKNOWN = MembershipOffers(false, 0, emptyList())
    }
}
