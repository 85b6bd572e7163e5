/*
 * Records a MediaStreamTimingInvalidRow with INSERT OR IGNORE. A conflicting insert is dropped
 * without error, so an existing conflicting row keeps its reason and recordedElapsedMs. bind fills
 * the three placeholders in column order.
 */
package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MediaStreamTimingInvalidRowInsertAdapter : EntityInsertAdapter<MediaStreamTimingInvalidRow>()
    {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `media_stream_timing_invalid_v2` (`streamId`,`reason`,`recordedElapsedMs`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MediaStreamTimingInvalidRow) {
    statement.bindText(1, entity.streamId)
    statement.bindText(2, entity.reason)
    statement.bindLong(3, entity.recordedElapsedMs)
  }
}
