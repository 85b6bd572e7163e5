/*
 * Writes the per-owner cursor row with INSERT OR REPLACE. owner, seq, generation and resetAtMs
 * fill placeholders 1 to 4, and replayOwed is stored as 1 or 0 at 5.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class RunVoiceoversCursorRowInsertAdapter : EntityInsertAdapter<RunVoiceoversCursorRow>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `run_voiceovers_cursor_v1` (`owner`,`seq`,`generation`,`resetAtMs`,`replayOwed`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RunVoiceoversCursorRow) {
    statement.bindText(1, entity.owner)
    statement.bindLong(2, entity.seq)
    statement.bindLong(3, entity.generation)
    statement.bindLong(4, entity.resetAtMs)
    val _tmp: Int = if (entity.replayOwed) 1 else 0
    statement.bindLong(5, _tmp.toLong())
  }
}
