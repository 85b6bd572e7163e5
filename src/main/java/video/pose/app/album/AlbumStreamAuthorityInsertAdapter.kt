/*
 * Writes AlbumStreamAuthorityRow objects to album_stream_authority_v2 with INSERT OR REPLACE, so a
 * colliding row is replaced with the new epoch and vetoed flag.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumStreamAuthorityInsertAdapter : EntityInsertAdapter<AlbumStreamAuthorityRow>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `album_stream_authority_v2` (`owner`,`cameraId`,`streamId`,`epoch`,`vetoed`) VALUES (?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: AlbumStreamAuthorityRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.cameraId)
        statement.bindText(3, entity.streamId)
        statement.bindLong(4, entity.epoch)
        // vetoed is stored as 1 when true and 0 when false.
        statement.bindLong(5, if (entity.vetoed) 1 else 0)
    }
}
