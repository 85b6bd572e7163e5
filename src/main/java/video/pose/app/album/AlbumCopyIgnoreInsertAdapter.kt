/*
 * Inserts AlbumCopyRow objects into album_copies_v2 with INSERT OR IGNORE. When a row with a
 * colliding key already exists, SQLite keeps the old row and skips the new one without raising an
 * error. It uses the same table, column list and binding order as AlbumCopyReplaceInsertAdapter,
 * which differs only in the conflict clause, so both writers agree on the row layout only while
 * the two lists stay in step.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumCopyIgnoreInsertAdapter : EntityInsertAdapter<AlbumCopyRow>() {
    override fun createQuery(): String =
        "INSERT OR IGNORE INTO `album_copies_v2` (`owner`,`sessionId`,`runId`,`cameraId`,`state`,`reason`,`wanted`,`exchangeId`,`queuedAt`,`usedAt`,`doneParts`,`totalParts`,`bytes`,`durationMs`,`partial`,`thumbnail`,`filesJson`,`grantJson`,`progressJson`,`retryAtElapsedMs`,`failures`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    /**
     * Placeholder positions are 1-based and follow the column list in createQuery. Moving a column
     * there without moving its bind index would store values in the wrong columns.
     */
    override fun bind(statement: SQLiteStatement, entity: AlbumCopyRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.cameraId)
        statement.bindText(5, entity.state)
        // reason, exchangeId and the three JSON columns bind SQL NULL when the property is null.
        val _tmpReason = entity.reason
        if (_tmpReason == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpReason)
        }
        // Booleans are stored as integers: wanted = true binds 1 and false binds 0. partial and
        // thumbnail use the same mapping.
        statement.bindLong(7, if (entity.wanted) 1 else 0)
        val _tmpExchangeId = entity.exchangeId
        if (_tmpExchangeId == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpExchangeId)
        }
        statement.bindLong(9, entity.queuedAt)
        statement.bindLong(10, entity.usedAt)
        // doneParts and failures are Ints widened with toLong. totalParts is widened only when
        // present, so an unknown total stays NULL rather than becoming 0.
        statement.bindLong(11, entity.doneParts.toLong())
        val _tmpTotalParts = entity.totalParts
        if (_tmpTotalParts == null) {
            statement.bindNull(12)
        } else {
            statement.bindLong(12, _tmpTotalParts.toLong())
        }
        statement.bindLong(13, entity.bytes)
        val _tmpDurationMs = entity.durationMs
        if (_tmpDurationMs == null) {
            statement.bindNull(14)
        } else {
            statement.bindLong(14, _tmpDurationMs)
        }
        statement.bindLong(15, if (entity.partial) 1 else 0)
        statement.bindLong(16, if (entity.thumbnail) 1 else 0)
        val _tmpFilesJson = entity.filesJson
        if (_tmpFilesJson == null) {
            statement.bindNull(17)
        } else {
            statement.bindText(17, _tmpFilesJson)
        }
        val _tmpGrantJson = entity.grantJson
        if (_tmpGrantJson == null) {
            statement.bindNull(18)
        } else {
            statement.bindText(18, _tmpGrantJson)
        }
        val _tmpProgressJson = entity.progressJson
        if (_tmpProgressJson == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, _tmpProgressJson)
        }
        statement.bindLong(20, entity.retryAtElapsedMs)
        statement.bindLong(21, entity.failures.toLong())
    }
}
