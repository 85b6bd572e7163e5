/*
 * Writes MediaRetentionRow objects to media_retention_v1 with INSERT OR REPLACE, so a row whose
 * key collides is replaced in full.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class MediaRetentionInsertAdapter : EntityInsertAdapter<MediaRetentionRow>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `media_retention_v1` (`streamId`,`proof`,`state`,`confirmedAtMs`,`checkedAtMs`) VALUES (?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: MediaRetentionRow) {
        statement.bindText(1, entity.streamId)
        statement.bindText(2, entity.proof)
        statement.bindText(3, entity.state)
        // confirmedAtMs may be null and then binds SQL NULL; checkedAtMs is always bound as a
        // Long.
        val _tmpConfirmedAtMs = entity.confirmedAtMs
        if (_tmpConfirmedAtMs == null) {
            statement.bindNull(4)
        } else {
            statement.bindLong(4, _tmpConfirmedAtMs)
        }
        statement.bindLong(5, entity.checkedAtMs)
    }
}
