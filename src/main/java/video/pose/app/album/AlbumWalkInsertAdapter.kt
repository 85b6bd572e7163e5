/*
 * Writes AlbumWalkRow objects to album_walks_v2 with INSERT OR REPLACE, binding owner as text and
 * allocated and applied as Longs in column order.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumWalkInsertAdapter : EntityInsertAdapter<AlbumWalkRow>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `album_walks_v2` (`owner`,`allocated`,`applied`) VALUES (?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: AlbumWalkRow) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.allocated)
        statement.bindLong(3, entity.applied)
    }
}
