/*
 * Supplies offer snapshots; refresh returns a Refresh: Stored with its version, Older or Unknown.
 */
package video.pose.app.pairing

/** Latest pairing membership. */
interface MembershipOffersSource {
    fun snapshot(): MembershipOffers
    fun kick()
    suspend fun refresh(): Refresh

    sealed interface Refresh {
        data class Stored(val version: Long) : Refresh
        data object Older : Refresh
        data object Unknown : Refresh
    }
}
