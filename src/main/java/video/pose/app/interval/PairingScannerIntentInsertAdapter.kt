/*
 * Writes a PairingScannerIntentRow into pairing_scanner_intents_v2 through Room's prepared INSERT,
 * binding nine fields in the column order of createQuery. qrWrapped and responseWire are the only
 * nullable fields and are stored as SQL NULL when absent, which the DAO's pending-intent queries
 * test with IS NULL.
 */
package video.pose.app.interval

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class PairingScannerIntentInsertAdapter : EntityInsertAdapter<PairingScannerIntentRow>() {
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `pairing_scanner_intents_v2` (`requestId`,`exchangeId`,`scannerDeviceId`,`hostDeviceId`,`hostPublicSpkiBase64`,`requestWire`,`qrWrapped`,`responseWire`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: PairingScannerIntentRow) {
                statement.bindText(1, entity.requestId)
                statement.bindText(2, entity.exchangeId)
                statement.bindText(3, entity.scannerDeviceId)
                statement.bindText(4, entity.hostDeviceId)
                statement.bindText(5, entity.hostPublicSpkiBase64)
                statement.bindText(6, entity.requestWire)
                // A null qrWrapped has to go through bindNull, because bindText takes a non-null
                // String; the stored NULL is what deletePendingScannerIntent and newWorkCount look
                // for.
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
            }
        }
