/*
 * Data access for pairing revocation rows, looked up by peer and exchange, with paged listings of
 * pending peers and their rows.
 */
package video.pose.app.interval

interface PairingRevocationDao {
    suspend fun insert(row: PairingRevocationRow)

    suspend fun update(row: PairingRevocationRow)

    suspend fun byExchange(peer: String, exchange: String): PairingRevocationRow?

    /** Пиры с ожидающими revocation-строками, после курсора `after`. */
    suspend fun pendingPeers(after: String, limit: Int): List<String>

    /**
     * Returns at most limit rows for one peer, 32 when not given.
     */
    suspend fun pendingForPeer(peer: String, limit: Int = 32): List<PairingRevocationRow>
}
