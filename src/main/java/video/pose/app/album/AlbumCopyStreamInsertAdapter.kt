/*
 * Adds AlbumCopyStreamRow objects to album_copy_streams_v2 with INSERT OR IGNORE, which keeps the
 * first row when a key collides. All five fields are non-null text, bound in column order from
 * owner at 1 to runId at 5.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumCopyStreamInsertAdapter : EntityInsertAdapter<AlbumCopyStreamRow>() {
    override fun createQuery(): String =
        "INSERT OR IGNORE INTO `album_copy_streams_v2` (`owner`,`cameraId`,`streamId`,`sessionId`,`runId`) VALUES (?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: AlbumCopyStreamRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.cameraId)
        statement.bindText(3, entity.streamId)
        statement.bindText(4, entity.sessionId)
        statement.bindText(5, entity.runId)
    }
}
