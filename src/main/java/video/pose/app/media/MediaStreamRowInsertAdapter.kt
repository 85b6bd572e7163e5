/*
 * Inserts one MediaStreamRow into media_streams_v2 with INSERT OR ABORT, so a conflicting row
 * fails with an exception and leaves existing data as it is. bind fills the eleven placeholders in
 * createQuery's column order, and the two lists must stay aligned.
 */
package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MediaStreamRowInsertAdapter : EntityInsertAdapter<MediaStreamRow>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `media_streams_v2` (`streamId`,`cameraId`,`executionId`,`status`,`codecMime`,`audioEnabled`,`bootId`,`startedElapsedMs`,`endedElapsedMs`,`endReason`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MediaStreamRow) {
    statement.bindText(1, entity.streamId)
    statement.bindText(2, entity.cameraId)
    statement.bindLong(3, entity.executionId)
    statement.bindText(4, entity.status)
    statement.bindText(5, entity.codecMime)
    // audioEnabled is stored as 1 for true and 0 for false.
    statement.bindLong(6, if (entity.audioEnabled) 1L else 0L)
    statement.bindText(7, entity.bootId)
    statement.bindLong(8, entity.startedElapsedMs)
    // endedElapsedMs and endReason are nullable and are bound as SQL NULL when absent.
    val _tmpEndedElapsedMs: Long? = entity.endedElapsedMs
    if (_tmpEndedElapsedMs == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpEndedElapsedMs)
    }
    val _tmpEndReason: String? = entity.endReason
    if (_tmpEndReason == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpEndReason)
    }
    statement.bindText(11, entity.payloadJson)
  }
}
