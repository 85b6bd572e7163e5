/*
 * Maps a TrustedPeerRow onto Room's prepared INSERT into trusted_peers_v2, binding thirteen fields
 * in the column order of createQuery. A missing revokedAt, retiredAt or retireReason goes in as
 * SQL NULL, and null timestamps are what the DAO's IS NULL filters read as an active peer. The two
 * Boolean flags go in as integers.
 */
package video.pose.app.interval

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class TrustedPeerInsertAdapter : EntityInsertAdapter<TrustedPeerRow>() {
            /**
             * OR ABORT makes a repeated peerDeviceId, or any other constraint clash, fail this
             * statement and undo its changes, so the stored peer is kept.
             */
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `trusted_peers_v2` (`peerDeviceId`,`peerPublicSpkiBase64`,`ltkWrapped`,`peerPlatform`,`displayName`,`exchangeId`,`pairedAt`,`revokedAt`,`proofPutPending`,`provenance`,`retiredAt`,`retireReason`,`proofTombstoned`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: TrustedPeerRow) {
                statement.bindText(1, entity.peerDeviceId)
                statement.bindText(2, entity.peerPublicSpkiBase64)
                statement.bindText(3, entity.ltkWrapped)
                statement.bindText(4, entity.peerPlatform)
                statement.bindText(5, entity.displayName)
                statement.bindText(6, entity.exchangeId)
                statement.bindLong(7, entity.pairedAt)
                val _tmpRevokedAt: Long? = entity.revokedAt
                if (_tmpRevokedAt == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, _tmpRevokedAt)
                }
                // Stored as 1 for true and 0 for false, matching the proofPutPending = 1 test in
                // the DAO's retiringCount.
                val _tmp: Int = if (entity.proofPutPending) 1 else 0
                statement.bindLong(9, _tmp.toLong())
                statement.bindText(10, entity.provenance)
                val _tmpRetiredAt: Long? = entity.retiredAt
                if (_tmpRetiredAt == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindLong(11, _tmpRetiredAt)
                }
                val _tmpRetireReason: String? = entity.retireReason
                if (_tmpRetireReason == null) {
                    statement.bindNull(12)
                } else {
                    statement.bindText(12, _tmpRetireReason)
                }
                // proofTombstoned uses the same 1 or 0 encoding that markProofTombstoned and
                // retireExact write.
                val _tmp_1: Int = if (entity.proofTombstoned) 1 else 0
                statement.bindLong(13, _tmp_1.toLong())
            }
        }
