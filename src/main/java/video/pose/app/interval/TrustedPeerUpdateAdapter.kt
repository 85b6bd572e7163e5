/*
 * Rewrites every column of a trusted_peers_v2 row from a TrustedPeerRow, finding the row by
 * peerDeviceId. Binding follows the insert adapter exactly, so nulls become SQL NULL and flags
 * become 1 or 0. A field left null in the object, such as revokedAt, clears the stored value,
 * which returns a revoked peer to active. An entity whose peerDeviceId is not stored changes
 * nothing.
 */
package video.pose.app.interval

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class TrustedPeerUpdateAdapter : EntityDeleteOrUpdateAdapter<TrustedPeerRow>() {
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `trusted_peers_v2` SET `peerDeviceId` = ?,`peerPublicSpkiBase64` = ?,`ltkWrapped` = ?,`peerPlatform` = ?,`displayName` = ?,`exchangeId` = ?,`pairedAt` = ?,`revokedAt` = ?,`proofPutPending` = ?,`provenance` = ?,`retiredAt` = ?,`retireReason` = ?,`proofTombstoned` = ? WHERE `peerDeviceId` = ?"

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
                // Booleans are written as 1 or 0, the values the DAO's proofPutPending = 1 filter
                // compares against.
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
                val _tmp_1: Int = if (entity.proofTombstoned) 1 else 0
                statement.bindLong(13, _tmp_1.toLong())
                // Placeholder 14 is the WHERE key; it repeats peerDeviceId from placeholder 1, so
                // the key column is written back with its own value.
                statement.bindText(14, entity.peerDeviceId)
            }
        }
