/*
 * Adds AlbumHiddenRow objects to album_hidden_v2 with INSERT OR IGNORE, so inserting a row whose
 * key already exists has no effect and raises no error.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumHiddenInsertAdapter : EntityInsertAdapter<AlbumHiddenRow>() {
    override fun createQuery(): String =
        "INSERT OR IGNORE INTO `album_hidden_v2` (`owner`,`kind`,`scopeId`,`itemId`) VALUES (?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: AlbumHiddenRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.scopeId)
        statement.bindText(4, entity.itemId)
    }
}
