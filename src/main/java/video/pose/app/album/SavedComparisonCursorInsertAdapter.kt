/*
 * Binds a sync cursor entity into an INSERT OR REPLACE on saved_comparisons_cursor_v1, so a row
 * that clashes on a unique key is dropped and replaced. The four values bind by position, in the
 * query's column order.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SavedComparisonCursorInsertAdapter() : EntityInsertAdapter<SavedComparisonCursorRow>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `saved_comparisons_cursor_v1` (`owner`,`accountId`,`accountEpoch`,`seq`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SavedComparisonCursorRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.accountId)
        statement.bindLong(3, entity.accountEpoch)
        statement.bindLong(4, entity.seq)
    }
}
