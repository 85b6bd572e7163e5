/*
 * A source with no offers: snapshot is always UNKNOWN, refresh is always Unknown, and kick does
 * nothing.
 */
package video.pose.app.pairing

object NoMembershipOffers : MembershipOffersSource {
    override fun snapshot() = MembershipOffers.UNKNOWN
    override suspend fun refresh() = MembershipOffersSource.Refresh.Unknown
    override fun kick() {} // nothing is polling
}
