/*
 * Writes AlbumManifestCheckRow objects to album_manifest_checks_v2 with INSERT OR REPLACE,
 * overwriting any row whose key collides. Its eight placeholders are filled in column order, from
 * owner at 1 to payloadJson at 8.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumManifestCheckInsertAdapter : EntityInsertAdapter<AlbumManifestCheckRow>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `album_manifest_checks_v2` (`owner`,`sessionId`,`runId`,`cameraId`,`generation`,`exchangeId`,`leavesOpen`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: AlbumManifestCheckRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.cameraId)
        statement.bindLong(5, entity.generation)
        // exchangeId is the only nullable column here and binds NULL when absent.
        val _tmpExchangeId = entity.exchangeId
        if (_tmpExchangeId == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpExchangeId)
        }
        // leavesOpen maps true to 1 and false to 0; payloadJson is required text.
        statement.bindLong(7, if (entity.leavesOpen) 1 else 0)
        statement.bindText(8, entity.payloadJson)
    }
}
