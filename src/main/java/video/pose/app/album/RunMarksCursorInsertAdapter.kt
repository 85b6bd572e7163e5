/*
 * Writes one RunMarksCursorRow into run_marks_cursor_v1 with INSERT OR REPLACE, binding owner,
 * seq, generation and resetAtMs directly and replayOwed as 1 or 0, so a key collision overwrites
 * the stored cursor.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RunMarksCursorInsertAdapter : EntityInsertAdapter<RunMarksCursorRow>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `run_marks_cursor_v1` (`owner`,`seq`,`generation`,`resetAtMs`,`replayOwed`) VALUES (?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: RunMarksCursorRow) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.seq)
        statement.bindLong(3, entity.generation)
        statement.bindLong(4, entity.resetAtMs)
        statement.bindLong(5, if (entity.replayOwed) 1L else 0L)
    }
}
