/*
 * Writes RunMarkEditRow values into run_mark_edit_ops_v1 through Room's insert-adapter contract.
 * createQuery supplies the SQL and bind fills its fourteen placeholders from one entity, in the
 * same order as the column list. INSERT OR REPLACE makes a row that collides on a unique or
 * primary key replace the stored one instead of failing.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RunMarkEditOpInsertAdapter : EntityInsertAdapter<RunMarkEditRow>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `run_mark_edit_ops_v1` (`owner`,`operationId`,`riderId`,`sessionId`,`runId`,`markId`,`accountId`,`bindingVersion`,`expectedRevision`,`text`,`localOrder`,`status`,`error`,`append`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: RunMarkEditRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.operationId)
        statement.bindText(3, entity.riderId)
        statement.bindText(4, entity.sessionId)
        statement.bindText(5, entity.runId)
        statement.bindText(6, entity.markId)
        statement.bindText(7, entity.accountId)
        statement.bindLong(8, entity.bindingVersion)
        statement.bindLong(9, entity.expectedRevision)
        statement.bindText(10, entity.text)
        statement.bindLong(11, entity.localOrder)
        statement.bindText(12, entity.status)
        val error = entity.error
        // A null error is stored as SQL NULL, not as empty text.
        if (error == null) statement.bindNull(13) else statement.bindText(13, error)
        // SQLite has no boolean type, so append is stored as 1 or 0.
        statement.bindLong(14, if (entity.append) 1L else 0L)
    }
}
