/*
 * Writes AlbumRunCacheRow objects to album_run_cache_v2 with INSERT OR REPLACE, overwriting any
 * row whose key collides.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumRunCacheInsertAdapter : EntityInsertAdapter<AlbumRunCacheRow>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `album_run_cache_v2` (`owner`,`generation`,`sessionId`,`runId`,`undated`,`negWall`,`open`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: AlbumRunCacheRow) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.generation)
        statement.bindText(3, entity.sessionId)
        statement.bindText(4, entity.runId)
        // undated and open are stored as 1 or 0, and negWall and generation as Longs. Every column
        // here is non-null, including payloadJson.
        statement.bindLong(5, if (entity.undated) 1 else 0)
        statement.bindLong(6, entity.negWall)
        statement.bindLong(7, if (entity.open) 1 else 0)
        statement.bindText(8, entity.payloadJson)
    }
}
