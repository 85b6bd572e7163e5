/*
 * Writes AlbumLifecycleRow objects to album_lifecycle_v1 with INSERT OR REPLACE, so a row with a
 * colliding key is deleted and wholly replaced by the new one.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumLifecycleInsertAdapter : EntityInsertAdapter<AlbumLifecycleRow>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `album_lifecycle_v1` (`owner`,`sessionId`,`runId`,`state`,`deletedAtMs`,`expiresAtMs`,`pending`,`changedAtMs`,`displayJson`,`scope`) VALUES (?,?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: AlbumLifecycleRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.state)
        // deletedAtMs and expiresAtMs are nullable Long times. A null binds SQL NULL, so a replace
        // clears a time that the old row had.
        val _tmpDeletedAtMs = entity.deletedAtMs
        if (_tmpDeletedAtMs == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, _tmpDeletedAtMs)
        }
        val _tmpExpiresAtMs = entity.expiresAtMs
        if (_tmpExpiresAtMs == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, _tmpExpiresAtMs)
        }
        // pending is stored as 1 or 0. changedAtMs and scope are always bound, while displayJson
        // may be NULL.
        statement.bindLong(7, if (entity.pending) 1 else 0)
        statement.bindLong(8, entity.changedAtMs)
        val _tmpDisplayJson = entity.displayJson
        if (_tmpDisplayJson == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, _tmpDisplayJson)
        }
        statement.bindText(10, entity.scope)
    }
}
