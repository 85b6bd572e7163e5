/*
 * Adds an AlbumCopyStateRow to album_copy_state_v2 with INSERT OR IGNORE, so an existing row with
 * a colliding key is left as it is.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumCopyStateInsertAdapter : EntityInsertAdapter<AlbumCopyStateRow>() {
    override fun createQuery(): String =
        "INSERT OR IGNORE INTO `album_copy_state_v2` (`owner`,`autoAfter`,`autoThrough`,`sealedAt`) VALUES (?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: AlbumCopyStateRow) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.autoAfter)
        statement.bindLong(3, entity.autoThrough)
        // sealedAt is nullable and binds NULL when unset; autoAfter and autoThrough are always
        // bound as Longs.
        val _tmpSealedAt = entity.sealedAt
        if (_tmpSealedAt == null) {
            statement.bindNull(4)
        } else {
            statement.bindLong(4, _tmpSealedAt)
        }
    }
}
