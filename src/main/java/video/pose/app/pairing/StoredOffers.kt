/*
 * Replaces one owner's stored pairing offers with an answer's rows and records the answer's
 * version, unless the stored meta shows the answer is stale; returns whether it wrote.
 */
package video.pose.app.pairing

import video.pose.app.interval.ChatPairingOfferRow
import video.pose.app.interval.ChatPairingOffersMetaRow

internal class StoredOffers(private val offers: RoomMembershipOffers, private val answer: PairingsAnswer, private val wrapped: List<ChatPairingOfferRow>) {
    suspend operator fun invoke(): Boolean {
        val meta = offers.db.channelDao().offersMeta(offers.owner)
        // Stale means older, or equal to a positive stored version that is not authoritative;
        // stored 5 authoritative still accepts answer 5.
        if (meta != null &&
            (answer.version < meta.version || (!meta.authoritative && meta.version > 0L && answer.version == meta.version))
        ) return false
        offers.db.channelDao().run {
            deleteOffers(offers.owner)
            if (wrapped.isNotEmpty()) insertOffers(wrapped)
            upsertOffersMeta(ChatPairingOffersMetaRow(offers.owner, answer.version, offers.nowEpochMs(), true))
        }
        return true
    }
}
