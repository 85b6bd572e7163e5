/*
 * Saves VideoThreadCursorRow values into video_thread_cursors_v1 with INSERT OR REPLACE, which
 * overwrites any row that conflicts on its key. bind fills the five placeholders in createQuery's
 * column order.
 */
package video.pose.app.album.threads

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VideoThreadCursorInsertAdapter: EntityInsertAdapter<VideoThreadCursorRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `video_thread_cursors_v1` (`ns`,`stream`,`after`,`through`," +
            "`snapshot`) VALUES (?,?,?,?,?)"
    protected override fun bind(statement: SQLiteStatement, entity: VideoThreadCursorRow) {
        statement.bindText(1, entity.ns)
        statement.bindText(2, entity.stream)
        statement.bindLong(3, entity.after)
        statement.bindLong(4, entity.through)
        // snapshot becomes 1 or 0, since SQLite has no boolean type.
        val _tmp = if (entity.snapshot) 1L else 0L
        statement.bindLong(5, _tmp)
    }
}
