package video.pose.app.pairing

import java.util.concurrent.atomic.AtomicBoolean
import video.pose.app.interval.ChatPairingOfferRow
import video.pose.app.interval.ChatPairingOffersMetaRow
import video.pose.app.interval.PoseV2Database

/**
 * The mount's membership offers, kept in Room (QRs wrapped) and refreshed from [fetch]. The
 * snapshot is unknown until [load] or a stored refresh.
 */
internal class RoomMembershipOffers(
    internal val db: PoseV2Database,
    internal val owner: String,
    private val fetch: MembershipOffersFetch,
    private val wrap: (String) -> String,
    private val unwrap: (String) -> String,
    internal val nowEpochMs: () -> Long = System::currentTimeMillis,
) : MembershipOffersSource {
    @Volatile private var current = MembershipOffers.UNKNOWN
    private val kicked = AtomicBoolean(false)

    override fun snapshot(): MembershipOffers = current

    override fun kick() = kicked.set(true)

    /** Whether a kick was pending; clears it. */
    fun takeKick(): Boolean = kicked.getAndSet(false)

    /** Reads the stored offers; without a meta row the snapshot stays unknown. */
    suspend fun load() {
        val meta = db.channelDao().offersMeta(owner) ?: return
        val offers = db.channelDao().offers(owner).map { ManagedOffer(it.peer, it.exchangeId, it.host, unwrap(it.qrWrapped)) }
        current = MembershipOffers(true, meta.version, offers)
    }

    override suspend fun refresh(): MembershipOffersSource.Refresh {
        val answer = fetch.fetch() ?: return MembershipOffersSource.Refresh.Unknown
        val wrapped = answer.offers.map { ChatPairingOfferRow(owner, it.exchangeId, it.peer, it.host, wrap(it.qr)) }
        if (!StoredOffers(this, answer, wrapped)()) return MembershipOffersSource.Refresh.Older
        current = MembershipOffers(true, answer.version, answer.offers)
        return MembershipOffersSource.Refresh.Stored(answer.version)
    }

    /**
     * Drops the stored offers and marks the kept version non-authoritative, so only a newer
     * answer is stored again.
     */
    suspend fun logout() {
        val version = db.channelDao().offersMeta(owner)?.version ?: current.version
        db.channelDao().deleteOffers(owner)
        db.channelDao().upsertOffersMeta(ChatPairingOffersMetaRow(owner, version, nowEpochMs(), false))
        current = MembershipOffers(true, version, emptyList())
    }
}
