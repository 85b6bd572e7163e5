/*
 * Saves a MediaRecoveryCursorRow with INSERT OR REPLACE. Because cameraId is the primary key,
 * writing a camera again replaces its previous stagedAfterOrdinal instead of adding a second row.
 */
package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MediaRecoveryCursorRowInsertAdapter : EntityInsertAdapter<MediaRecoveryCursorRow>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `media_recovery_cursors_v2` (`cameraId`,`stagedAfterOrdinal`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MediaRecoveryCursorRow) {
    statement.bindText(1, entity.cameraId)
    statement.bindLong(2, entity.stagedAfterOrdinal)
  }
}
