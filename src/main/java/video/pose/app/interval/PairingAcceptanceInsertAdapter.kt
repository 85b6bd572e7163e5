/*
 * Turns one PairingAcceptanceRow into a row of pairing_acceptances_v2: Room takes the SQL from
 * createQuery and fills its six placeholders through bind.
 */
package video.pose.app.interval

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class PairingAcceptanceInsertAdapter : EntityInsertAdapter<PairingAcceptanceRow>() {
            /**
             * OR ABORT makes a constraint clash, such as a repeated key, fail this statement and
             * undo its changes instead of replacing the stored row.
             */
            protected override fun createQuery(): String =
                "INSERT OR ABORT INTO `pairing_acceptances_v2` (`exchangeId`,`peerDeviceId`,`peerPublicSpkiBase64`,`requestWire`,`responseWire`,`acceptedAt`) VALUES (?,?,?,?,?,?)"

            /**
             * Placeholder indexes are 1-based and follow the column list order above; all six
             * fields are non-null, so none needs bindNull.
             */
            protected override fun bind(statement: SQLiteStatement, entity: PairingAcceptanceRow) {
                statement.bindText(1, entity.exchangeId)
                statement.bindText(2, entity.peerDeviceId)
                statement.bindText(3, entity.peerPublicSpkiBase64)
                statement.bindText(4, entity.requestWire)
                statement.bindText(5, entity.responseWire)
                statement.bindLong(6, entity.acceptedAt)
            }
        }
