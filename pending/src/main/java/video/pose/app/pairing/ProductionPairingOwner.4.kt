package video.pose.app.pairing

import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.RetireReason

class ProductionPairingOwner(
    internal val db: PoseV2Database,
    private val nowEpochMs: () -> Long,
    private val reconcile: Mutex,
    private val offers: MembershipOffersSource,
    private val withdrawals: IssuerWithdrawals,
    private val republish: suspend () -> Unit,
) {
    /**
     * Logout authority sequence, all under the reconcile lock: log out of
     * the membership offers, retire all live managed rows locally and bump
     * their withdrawals, republish, replay what is already pending, and
     * republish again.
     */
    suspend fun logoutAuthority() = reconcile.withLock {
        // Fails before any row is touched when offers is not a RoomMembershipOffers.
        checkNotNull(offers as? RoomMembershipOffers).logout()
        db.withTransaction {
            val dao = db.trustedPeerDao()
            dao.transportPeers().forEach { row ->
                if (row.provenance == "managed" && row.retiredAt == null) {
                    val changed =
                        dao.retireExact(
                            row.peerDeviceId,
                            row.exchangeId,
                            nowEpochMs(),
                            RetireReason.OFFER_GONE.wire,
                            false,
                        )
                    // Exactly one row must change; any other count throws and rolls back every
                    // retirement and bump made so far in this transaction.
                    check(changed == 1)
                    db.channelDao().bumpWithdrawal(identity.deviceId, row.peerDeviceId)
                }
            }
        }
        republish()
        withdrawals.replay()
        // Throws before the second republish if any withdrawal is still pending after replay.
        check(!withdrawals.anyPending()) { "logout withdrawals remain pending" }
        republish()
    }

}
