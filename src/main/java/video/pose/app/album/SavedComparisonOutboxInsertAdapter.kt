/*
 * Binds an outbox entry into INSERT OR REPLACE on saved_comparison_outbox_v1. All thirteen columns
 * bind by position in the query's column order, so a clashing entry is fully overwritten.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SavedComparisonOutboxInsertAdapter() : EntityInsertAdapter<SavedComparisonOutboxRow>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `saved_comparison_outbox_v1` (`owner`,`requestId`,`projectId`,`accountId`,`accountEpoch`,`kind`,`localRevision`,`expectedServerRevision`,`payloadJson`,`createdAtMs`,`sentAtMs`,`retryAtMs`,`attempts`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SavedComparisonOutboxRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.requestId)
        statement.bindText(3, entity.projectId)
        statement.bindText(4, entity.accountId)
        statement.bindLong(5, entity.accountEpoch)
        statement.bindText(6, entity.kind)
        statement.bindLong(7, entity.localRevision)
        statement.bindLong(8, entity.expectedServerRevision)
        statement.bindText(9, entity.payloadJson)
        statement.bindLong(10, entity.createdAtMs)
        // sentAtMs stays NULL until the entry is sent, and the DAO's due queries select only rows
        // where it IS NULL.
        val _tmpsentAtMs: Long? = entity.sentAtMs
        if (_tmpsentAtMs == null) {
            statement.bindNull(11)
        } else {
            statement.bindLong(11, _tmpsentAtMs)
        }
        statement.bindLong(12, entity.retryAtMs)
        // attempts is an Int that is stored as a 64-bit integer.
        statement.bindLong(13, entity.attempts.toLong())
    }
}
