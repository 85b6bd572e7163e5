/*
 * Records a MediaStreamTimingInvalidAckRow with INSERT OR IGNORE. An insert that conflicts with an
 * existing row is skipped silently, and the stored acknowledgedAtEpochMs stays.
 */
package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MediaStreamTimingInvalidAckRowInsertAdapter :
    EntityInsertAdapter<MediaStreamTimingInvalidAckRow>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `media_stream_timing_invalid_ack_v2` (`streamId`,`acknowledgedAtEpochMs`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MediaStreamTimingInvalidAckRow) {
    statement.bindText(1, entity.streamId)
    statement.bindLong(2, entity.acknowledgedAtEpochMs)
  }
}
