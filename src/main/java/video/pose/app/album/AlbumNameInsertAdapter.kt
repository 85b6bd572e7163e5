/*
 * Writes AlbumNameRow objects to album_names_v2 with INSERT OR REPLACE, so saving a row with a
 * colliding key overwrites its name, color and icon.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AlbumNameInsertAdapter : EntityInsertAdapter<AlbumNameRow>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `album_names_v2` (`owner`,`kind`,`itemId`,`name`,`color`,`icon`) VALUES (?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: AlbumNameRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.itemId)
        statement.bindText(4, entity.name)
        // color and icon are optional. A null binds SQL NULL, so a replace made without them
        // clears the stored values.
        val color = entity.color
        if (color == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, color)
        }
        val icon = entity.icon
        if (icon == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, icon)
        }
    }
}
