/*
 * Adds AlbumPlanIndexRow objects to album_plan_index_v2 with INSERT OR IGNORE, leaving an existing
 * row untouched when the key collides.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumPlanIndexInsertAdapter : EntityInsertAdapter<AlbumPlanIndexRow>() {
    override fun createQuery(): String =
        "INSERT OR IGNORE INTO `album_plan_index_v2` (`owner`,`sessionId`,`runId`,`localOrder`,`ordinal`,`undated`,`negWall`,`settled`) VALUES (?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: AlbumPlanIndexRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        // localOrder, ordinal and negWall are bound as Longs; undated and settled become 1 for
        // true and 0 for false.
        statement.bindLong(4, entity.localOrder)
        statement.bindLong(5, entity.ordinal)
        statement.bindLong(6, if (entity.undated) 1 else 0)
        statement.bindLong(7, entity.negWall)
        statement.bindLong(8, if (entity.settled) 1 else 0)
    }
}
