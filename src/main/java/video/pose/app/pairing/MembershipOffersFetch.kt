/*
 * Fetches a PairingsAnswer, possibly null, and may throw URISyntaxException.
 */
package video.pose.app.pairing

import java.net.URISyntaxException

interface MembershipOffersFetch {
    @Throws(URISyntaxException::class)
    suspend fun fetch(): PairingsAnswer?
}
