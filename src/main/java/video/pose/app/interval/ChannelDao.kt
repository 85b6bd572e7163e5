/*
 * Room data-access interface over several chat tables: admission epochs, camera access, liveness
 * offers and their metadata, a rendezvous cursor, pending join requests and issuer withdrawals.
 * Offer rows and their per-owner metadata live in separate tables, so deleting offers leaves the
 * metadata row untouched. Withdrawal state spans two tables: records in
 * chat_withdrawn_issuer_epochs_v1, and per-peer epoch counters in chat_liveness_exchange_heads_v1
 * that bumpWithdrawal raises and applyWithdrawal compares against. Every insert except
 * insertAdmissionEpoch uses REPLACE, so writing an existing primary key overwrites that row.
 */
package video.pose.app.interval

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface ChannelDao {
    /**
     * Uses Room's default ABORT strategy, so a duplicate key throws instead of replacing; returns
     * the new row id.
     */
    @Insert
    suspend fun insertAdmissionEpoch(row: IssuerAdmissionEpochRow): Long

    /** The settlement generation, stored in a single row. */
    @Query("SELECT generation FROM chat_settlement_generation_v1 WHERE singleton = 1")
    suspend fun settlementGeneration(): Long?

    @Query(
        "SELECT generation, exchange_id AS exchangeId, camera_id AS cameraId, " +
            "revision, ledger_state AS ledgerState, admission_id AS admissionId " +
            "FROM chat_admission_epochs_v1 " +
            "WHERE camera_id = :cameraId AND session_id = :sessionId AND run_id = :runId " +
            "ORDER BY exchange_id",
    )
    /**
     * Room maps only the first row of the ordered result to this single return, so the match with
     * the lowest exchange_id wins; null when nothing matches.
     */
    suspend fun admissionEpoch(
        cameraId: String,
        sessionId: String,
        runId: String,
    ): IssuerAdmissionEpochRow?

    @Query("SELECT enabled, updated_at AS updatedAt FROM chat_camera_access_v1 WHERE owner = :owner LIMIT 1")
    suspend fun cameraAccess(owner: String): CameraAccessRow?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCameraAccess(row: CameraAccessRow)

    /**
     * Re-inserting the same (owner, exchange_id, peer, host) key overwrites that offer, which is
     * how qr_wrapped gets updated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOffers(rows: List<ChatPairingOfferRow>)

    @Query(
        "SELECT owner, exchange_id AS exchangeId, peer, host AS host, qr_wrapped AS qrWrapped " +
            "FROM chat_liveness_offers_v1 WHERE owner = :owner ORDER BY exchange_id",
    )
    suspend fun offers(owner: String): List<ChatPairingOfferRow>

    @Query(
        "SELECT EXISTS(SELECT 1 FROM chat_liveness_offers_v1 WHERE owner = :owner " +
            "AND exchange_id = :exchangeId AND peer = :peer AND host = :host)",
    )
    /**
     * True only when a row matches all four primary-key columns; host is bound as a Boolean, which
     * Room stores as 0 or 1.
     */
    suspend fun offerHeld(owner: String, exchangeId: String, peer: String, host: Boolean): Boolean

    /**
     * Returns the number of rows removed, 0 when the owner had none; the metadata row is not
     * deleted.
     */
    @Query("DELETE FROM chat_liveness_offers_v1 WHERE owner = :owner")
    suspend fun deleteOffers(owner: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOffersMeta(row: ChatPairingOffersMetaRow)

    @Query(
        "SELECT owner, version, fetched_at AS fetchedAt, authoritative " +
            "FROM chat_liveness_offers_meta_v1 WHERE owner = :owner LIMIT 1",
    )
    suspend fun offersMeta(owner: String): ChatPairingOffersMetaRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCursor(row: PairingReconcileCursorRow)

    @Query("SELECT owner, fetched_at AS fetchedAt FROM chat_rendezvous_cursor_v1 WHERE owner = :owner LIMIT 1")
    suspend fun cursor(owner: String): PairingReconcileCursorRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putPendingJoin(row: PendingJoinRow)

    /**
     * The AS aliases map snake_case columns onto PendingJoinRow's camelCase properties, and Room
     * needs these names to match.
     */
    @Query(
        "SELECT recipient, request_id AS requestId, request_message AS requestMessage, " +
            "recipient_public_key_hash AS recipientPublicKeyHash, " +
            "sender_public_signature_key_hash AS senderPublicSignatureKeyHash, " +
            "sender_public_agreement_key_hash AS senderPublicAgreementKeyHash, " +
            "local_signature_private_key_source AS localSignaturePrivateKeySource, " +
            "local_signature_private_key_proof AS localSignaturePrivateKeyProof, " +
            "local_signature_public_key_hash AS localSignaturePublicKeyHash, " +
            "local_agreement_private_key_source AS localAgreementPrivateKeySource, " +
            "local_agreement_private_key_proof AS localAgreementPrivateKeyProof, " +
            "local_agreement_public_key_hash AS localAgreementPublicKeyHash, " +
            "sent_at_ms AS sentAtMs, delivery_index AS deliveryIndex, destination AS destination " +
            "FROM chat_pending_join_requests_v1 WHERE recipient = :owner LIMIT 1",
    )
    suspend fun pendingJoin(owner: String): PendingJoinRow?

    @Query(
        "DELETE FROM chat_pending_join_requests_v1 WHERE recipient = :owner " +
            "AND sent_at_ms = :createdAt AND request_id = :value",
    )
    /**
     * Deletes only when recipient, sent time and request id all match, so a different request
     * stored for the same recipient survives; returns 0 if nothing matched.
     */
    suspend fun completePendingJoin(owner: String, createdAt: Long, value: String): Int

    /** Removes the owner's pending join request if it was sent before the cutoff. */
    @Query(
        "DELETE FROM chat_pending_join_requests_v1 WHERE recipient = :owner " +
            "AND sent_at_ms < :before",
    )
    /**
     * The comparison is strict: with before = 1000, a request sent at 999 is removed but one sent
     * at 1000 is kept.
     */
    suspend fun expirePendingJoin(
        owner: String,
        before: Long,
    ): Int

    @Query(
        "SELECT owner, peer, epoch, withdrawn_at AS withdrawnAt, applied_epoch AS appliedEpoch, " +
            "applied_at AS appliedAt, status " +
            "FROM chat_withdrawn_issuer_epochs_v1 WHERE owner = :owner AND peer = :peer LIMIT 1",
    )
    suspend fun withdrawal(owner: String, peer: String): IssuerWithdrawalRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertWithdrawal(row: IssuerWithdrawalRow)

    @Query(
        "SELECT EXISTS(SELECT 1 FROM chat_withdrawn_issuer_epochs_v1 WHERE owner = :owner)",
    )
    /**
     * Filters on owner alone, so any withdrawal row counts, whatever its status.
     */
    suspend fun anyPendingWithdrawal(owner: String): Boolean

    @Query(
        "SELECT owner, peer, epoch, withdrawn_at AS withdrawnAt, applied_epoch AS appliedEpoch, " +
            "applied_at AS appliedAt, status " +
            "FROM chat_withdrawn_issuer_epochs_v1 WHERE owner = :owner AND peer > :after " +
            "ORDER BY peer LIMIT :limit",
    )
    /**
     * Pages by peer: each call returns up to limit rows whose peer sorts strictly after the given
     * value, so passing the last peer of one page fetches the next. With peers a, b, c, limit 2
     * and after = a, the result is b, c.
     */
    suspend fun pendingWithdrawals(owner: String, after: String, limit: Int): List<IssuerWithdrawalRow>

    @Query(
        "UPDATE chat_liveness_exchange_heads_v1 " +
            "SET local_withdrawal_epoch = local_withdrawal_epoch + 1, local_seq = 0 " +
            "WHERE owner = :owner AND peer = :peer",
    )
    /**
     * Raises the epoch and resets local_seq to 0 in one statement; does nothing if no head row
     * exists for the pair.
     */
    suspend fun bumpWithdrawal(owner: String, peer: String)

    @Query(
        "UPDATE chat_liveness_exchange_heads_v1 SET active = 0 WHERE owner = :owner AND peer = :peer " +
            "AND local_withdrawal_epoch < :epoch",
    )
    /**
     * Deactivates the head only while its local epoch is below epoch, so an epoch the head has
     * already reached is ignored. With a head epoch of 2, epoch 3 sets active = 0 but epoch 2
     * leaves it. Returns the number of rows updated.
     */
    suspend fun applyWithdrawal(owner: String, peer: String, epoch: Long): Int
}
