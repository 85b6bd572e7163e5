/*
 * Reads and changes rows in trusted_peers_v2 and the pairing acceptance and scanner-intent tables.
 * A peer's state lives in two nullable timestamps: active while revokedAt and retiredAt are both
 * null, ended once either is set. The newWork queries select active peers, and transport queries
 * select retired ones. Page queries use keyset paging: pass the last key seen as after, starting
 * from a value that sorts before every key. Flow queries emit again when their tables change.
 */
package video.pose.app.interval

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TrustedPeerDao {
    @Query("SELECT * FROM trusted_peers_v2 WHERE revokedAt IS NULL AND retiredAt IS NULL ORDER BY pairedAt ASC")
    suspend fun newWorkPeers(): List<TrustedPeerRow>

    /**
     * Includes rows that are both retired and revoked, unlike retiringPage; peerDeviceId breaks
     * ties between equal pairedAt values so the order is stable.
     */
    @Query("SELECT * FROM trusted_peers_v2 WHERE retiredAt IS NOT NULL ORDER BY pairedAt ASC, peerDeviceId ASC")
    suspend fun retiringPeers(): List<TrustedPeerRow>

    /**
     * Returns active and retired peers alike, since only revokedAt is tested, in no set order.
     */
    @Query("SELECT * FROM trusted_peers_v2 WHERE revokedAt IS NULL")
    suspend fun transportPeers(): List<TrustedPeerRow>

    /**
     * Returns at most limit rows whose peerDeviceId sorts after the given key; feed the last id of
     * one page back as after, and a page shorter than limit is the last.
     */
    @Query("SELECT * FROM trusted_peers_v2 WHERE retiredAt IS NOT NULL AND revokedAt IS NULL AND peerDeviceId > :after ORDER BY peerDeviceId LIMIT :limit")
    suspend fun retiringPage(after: String, limit: Int): List<TrustedPeerRow>

    @Query("SELECT * FROM trusted_peers_v2 WHERE peerDeviceId = :peerDeviceId")
    suspend fun byId(peerDeviceId: String): TrustedPeerRow?

    @Query("SELECT * FROM trusted_peers_v2 WHERE revokedAt IS NULL AND retiredAt IS NULL AND peerDeviceId > :after ORDER BY peerDeviceId ASC LIMIT :limit")
    suspend fun newWorkPage(after: String, limit: Int): List<TrustedPeerRow>

    /**
     * Emits an empty list while the peer is not active and at most one id otherwise, since
     * peerDeviceId is the key the update adapter matches on.
     */
    @Query("SELECT exchangeId FROM trusted_peers_v2 WHERE peerDeviceId = :peerDeviceId AND revokedAt IS NULL AND retiredAt IS NULL")
    fun newWorkExchange(peerDeviceId: String): Flow<List<String>>

    @Query("SELECT exchangeId FROM trusted_peers_v2 WHERE peerDeviceId = :peerDeviceId AND retiredAt IS NOT NULL")
    fun transportExchange(peerDeviceId: String): Flow<List<String>>

    /**
     * UNION drops repeated exchangeIds, so an exchange with both an active peer and a scanner
     * intent counts once; an intent counts while it has no responseWire or still holds qrWrapped.
     */
    @Query(
        "SELECT COUNT(*) FROM (" +
            "SELECT exchangeId FROM trusted_peers_v2 WHERE revokedAt IS NULL AND retiredAt IS NULL " +
            "UNION " +
            "SELECT exchangeId FROM pairing_scanner_intents_v2 " +
            "WHERE responseWire IS NULL OR qrWrapped IS NOT NULL" +
        ")"
    )
    fun newWorkCount(): Flow<Int>

    /**
     * Counts ended peers, revoked or retired, that still owe a proof put, came from a scanner
     * intent, or have an acceptance row for their exchange; the LEFT JOIN keeps peers with no
     * acceptance so the other two tests still apply.
     */
    @Query(
        "SELECT COUNT(*) FROM trusted_peers_v2 AS peer " +
            "LEFT JOIN pairing_acceptances_v2 AS acceptance ON acceptance.exchangeId = peer.exchangeId " +
            "WHERE (peer.revokedAt IS NOT NULL OR peer.retiredAt IS NOT NULL) AND (" +
            "peer.proofPutPending = 1 OR peer.provenance = 'SCANNER_INTENT' OR acceptance.exchangeId IS NOT NULL" +
            ")"
    )
    fun retiringCount(): Flow<Int>

    @Query("SELECT * FROM trusted_peers_v2 WHERE retiredAt IS NOT NULL AND peerDeviceId > :after ORDER BY peerDeviceId ASC LIMIT :limit")
    suspend fun transportPage(after: String, limit: Int): List<TrustedPeerRow>

    @Query("SELECT * FROM trusted_peers_v2 WHERE peerDeviceId = :peerDeviceId AND retiredAt IS NOT NULL")
    suspend fun transportPeer(peerDeviceId: String): TrustedPeerRow?

    @Query("SELECT * FROM trusted_peers_v2 WHERE peerDeviceId = :peerDeviceId AND revokedAt IS NULL AND retiredAt IS NULL")
    suspend fun newWorkPeer(peerDeviceId: String): TrustedPeerRow?

    @Insert
    suspend fun insert(row: TrustedPeerRow)

    @Query("UPDATE trusted_peers_v2 SET revokedAt = :at, proofPutPending = 1 WHERE peerDeviceId = :peerDeviceId")
    suspend fun revoke(peerDeviceId: String, at: Long): Int

    /**
     * Also matching exchangeId means a row that now carries another exchange is left alone and 0
     * is returned.
     */
    @Query("UPDATE trusted_peers_v2 SET revokedAt = :at, proofPutPending = 1 WHERE peerDeviceId = :peerDeviceId AND exchangeId = :exchangeId")
    suspend fun revokeExact(peerDeviceId: String, exchangeId: String, at: Long): Int

    /**
     * Clears revokedAt, so a retired row also shows up in transportPeers; the single tombstoned
     * argument sets both proofPutPending and proofTombstoned to the same 1 or 0.
     */
    @Query(
        "UPDATE trusted_peers_v2 SET revokedAt = NULL, retiredAt = :at, retireReason = :reason, " +
            "proofPutPending = :tombstoned, proofTombstoned = :tombstoned " +
            "WHERE peerDeviceId = :peerDeviceId AND exchangeId = :exchangeId"
    )
    suspend fun retireExact(
        peerDeviceId: String,
        exchangeId: String,
        at: Long,
        reason: String,
        tombstoned: Boolean,
    ): Int

    /**
     * Touches only ended rows: the put stops being pending and the proof is marked tombstoned; 0
     * means no ended row matched.
     */
    @Query(
        "UPDATE trusted_peers_v2 SET proofPutPending = 0, proofTombstoned = 1 " +
            "WHERE peerDeviceId = :peerDeviceId AND exchangeId = :exchangeId " +
            "AND (revokedAt IS NOT NULL OR retiredAt IS NOT NULL)"
    )
    suspend fun markProofTombstoned(peerDeviceId: String, exchangeId: String): Int

    @Update
    suspend fun updatePeer(row: TrustedPeerRow)

    @Insert
    suspend fun insertAcceptance(row: PairingAcceptanceRow)

    @Insert
    suspend fun insertScannerIntent(row: PairingScannerIntentRow)

    @Update
    suspend fun updateScannerIntent(row: PairingScannerIntentRow)

    @Query("SELECT * FROM pairing_acceptances_v2 WHERE peerDeviceId = :peerDeviceId AND exchangeId = :exchangeId")
    suspend fun acceptance(exchangeId: String, peerDeviceId: String): PairingAcceptanceRow?

    @Query("SELECT * FROM pairing_scanner_intents_v2 WHERE requestId = :requestId")
    suspend fun scannerIntent(requestId: String): PairingScannerIntentRow?

    @Query("SELECT * FROM pairing_scanner_intents_v2 WHERE exchangeId = :exchangeId AND hostDeviceId = :hostDeviceId")
    suspend fun scannerIntentFor(exchangeId: String, hostDeviceId: String): PairingScannerIntentRow?

    @Query("SELECT * FROM pairing_scanner_intents_v2 WHERE requestId > :after ORDER BY requestId ASC LIMIT :limit")
    suspend fun pendingScannerIntents(after: String, limit: Int): List<PairingScannerIntentRow>

    /**
     * Removes an intent only while neither responseWire nor qrWrapped is stored; returns 0 if the
     * intent has moved on or does not exist.
     */
    @Query("DELETE FROM pairing_scanner_intents_v2 WHERE requestId = :requestId AND responseWire IS NULL AND qrWrapped IS NULL")
    suspend fun deletePendingScannerIntent(requestId: String): Int
}
