/*
 * Rewrites a whole pairing_scanner_intents_v2 row from a PairingScannerIntentRow, matched by
 * requestId. All nine columns are set from the entity, so a field left null in the object clears
 * the stored value, and an entity whose requestId is not stored changes nothing.
 */
package video.pose.app.interval

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class PairingScannerIntentUpdateAdapter : EntityDeleteOrUpdateAdapter<PairingScannerIntentRow>() {
            /**
             * OR ABORT makes a constraint clash fail this statement and undo its changes rather
             * than skip or replace rows.
             */
            protected override fun createQuery(): String =
                "UPDATE OR ABORT `pairing_scanner_intents_v2` SET `requestId` = ?,`exchangeId` = ?,`scannerDeviceId` = ?,`hostDeviceId` = ?,`hostPublicSpkiBase64` = ?,`requestWire` = ?,`qrWrapped` = ?,`responseWire` = ?,`createdAt` = ? WHERE `requestId` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: PairingScannerIntentRow) {
                statement.bindText(1, entity.requestId)
                statement.bindText(2, entity.exchangeId)
                statement.bindText(3, entity.scannerDeviceId)
                statement.bindText(4, entity.hostDeviceId)
                statement.bindText(5, entity.hostPublicSpkiBase64)
                statement.bindText(6, entity.requestWire)
                val _tmpQrWrapped: String? = entity.qrWrapped
                if (_tmpQrWrapped == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpQrWrapped)
                }
                val _tmpResponseWire: String? = entity.responseWire
                if (_tmpResponseWire == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpResponseWire)
                }
                statement.bindLong(9, entity.createdAt)
                // Placeholder 10 feeds the WHERE clause; since it is the same requestId bound to
                // placeholder 1, the key column is written back with its own value and never
                // moves.
                statement.bindText(10, entity.requestId)
            }
        }
