/*
 * Writes AlbumAccessFenceRow objects into album_access_fences_v2 through Room. createQuery
 * supplies an INSERT OR REPLACE statement, and bind fills its six placeholders from one row, so a
 * row whose key collides with an existing one replaces that row instead of failing.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumAccessFenceInsertAdapter : EntityInsertAdapter<AlbumAccessFenceRow>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `album_access_fences_v2` (`owner`,`cameraId`,`deniedAt`,`deniedUnder`,`affirmedAt`,`affirmedUnder`) VALUES (?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: AlbumAccessFenceRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.cameraId)
        val _tmpDeniedAt = entity.deniedAt
        // The four trailing columns are nullable. A null becomes SQL NULL; otherwise the Long time
        // or the text is bound at its own position.
        if (_tmpDeniedAt == null) {
            statement.bindNull(3)
        } else {
            statement.bindLong(3, _tmpDeniedAt)
        }
        val _tmpDeniedUnder = entity.deniedUnder
        if (_tmpDeniedUnder == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpDeniedUnder)
        }
        val _tmpAffirmedAt = entity.affirmedAt
        if (_tmpAffirmedAt == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, _tmpAffirmedAt)
        }
        val _tmpAffirmedUnder = entity.affirmedUnder
        if (_tmpAffirmedUnder == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpAffirmedUnder)
        }
    }
}
