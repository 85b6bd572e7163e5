/*
 * Binds a SavedComparisonRow into INSERT OR IGNORE on saved_comparisons_v1. When the new row would
 * clash on a unique or primary key, the insert is skipped and the existing row stays as it was.
 * All eighteen columns bind by position, so the bind indexes must follow the column list in the
 * query.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class SavedComparisonRowIgnoreInsertAdapter() : EntityInsertAdapter<SavedComparisonRow>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `saved_comparisons_v1` (`owner`,`projectId`,`accountId`,`accountEpoch`,`serverRevision`,`localRevision`,`title`,`descriptorJson`,`createdAtMs`,`updatedAtMs`,`deleted`,`dirty`,`conflictRevision`,`conflictTitle`,`conflictDescriptorJson`,`conflictDeleted`,`refusal`,`seq`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SavedComparisonRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.projectId)
        statement.bindText(3, entity.accountId)
        statement.bindLong(4, entity.accountEpoch)
        statement.bindLong(5, entity.serverRevision)
        statement.bindLong(6, entity.localRevision)
        statement.bindText(7, entity.title)
        statement.bindText(8, entity.descriptorJson)
        statement.bindLong(9, entity.createdAtMs)
        statement.bindLong(10, entity.updatedAtMs)
        // Booleans are stored as 0 or 1, the values that the DAO's deleted=0, dirty=1 and
        // conflictDeleted=0 filters compare against.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.dirty) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        statement.bindLong(13, entity.conflictRevision)
        // Nullable conflict and refusal text binds as SQL NULL rather than an empty string. This
        // matches the NULL the DAO writes when it clears those columns.
        val _tmpconflictTitle: String? = entity.conflictTitle
        if (_tmpconflictTitle == null) {
            statement.bindNull(14)
        } else {
            statement.bindText(14, _tmpconflictTitle)
        }
        val _tmpconflictDescriptorJson: String? = entity.conflictDescriptorJson
        if (_tmpconflictDescriptorJson == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _tmpconflictDescriptorJson)
        }
        val _tmp_2: Int = if (entity.conflictDeleted) 1 else 0
        statement.bindLong(16, _tmp_2.toLong())
        val _tmprefusal: String? = entity.refusal
        if (_tmprefusal == null) {
            statement.bindNull(17)
        } else {
            statement.bindText(17, _tmprefusal)
        }
        // seq comes last, as the eighteenth column in the list.
        statement.bindLong(18, entity.seq)
    }
}
