/*
 * Stores AlbumCheckRow objects in album_checks_v2 with INSERT OR REPLACE, so a later insert with a
 * colliding key overwrites the earlier row.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumCheckInsertAdapter : EntityInsertAdapter<AlbumCheckRow>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `album_checks_v2` (`owner`,`generation`,`process`,`cameraId`,`sessionId`,`runId`) VALUES (?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: AlbumCheckRow) {
        // All six fields are non-null and are bound in the exact column order of the query, with
        // generation as a Long.
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.generation)
        statement.bindText(3, entity.process)
        statement.bindText(4, entity.cameraId)
        statement.bindText(5, entity.sessionId)
        statement.bindText(6, entity.runId)
    }
}
