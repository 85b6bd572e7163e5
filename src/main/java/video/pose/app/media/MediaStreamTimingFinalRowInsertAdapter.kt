/*
 * Records a MediaStreamTimingFinalRow with INSERT OR IGNORE. If the row conflicts with an existing
 * key or constraint, SQLite skips it without error, so the stored finalisedElapsedMs is kept.
 */
package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MediaStreamTimingFinalRowInsertAdapter : EntityInsertAdapter<MediaStreamTimingFinalRow>()
    {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `media_stream_timing_final_v2` (`streamId`,`finalisedElapsedMs`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MediaStreamTimingFinalRow) {
    statement.bindText(1, entity.streamId)
    statement.bindLong(2, entity.finalisedElapsedMs)
  }
}
