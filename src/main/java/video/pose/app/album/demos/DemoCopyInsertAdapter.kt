/*
 * Binds one DemoCopyRow to a prepared INSERT OR REPLACE on demo_copies_v1, so a row that conflicts
 * with a stored key replaces it.
 */
package video.pose.app.album.demos

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class DemoCopyInsertAdapter internal constructor() : EntityInsertAdapter<DemoCopyRow>() {
  /**
   * Placeholder order must match the bind indices below, 1 through 12; reordering columns here
   * without renumbering them stores values in the wrong columns.
   */
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `demo_copies_v1` (`owner`,`demoId`,`status`,`cameraId`,`streamId`,`demoVersion`,`bytes`,`doneBytes`,`projectionJson`,`metadataJson`,`createdAtMs`,`changedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DemoCopyRow) {
    statement.bindText(1, entity.owner)
    statement.bindText(2, entity.demoId)
    statement.bindText(3, entity.status)
    statement.bindText(4, entity.cameraId)
    statement.bindText(5, entity.streamId)
    statement.bindLong(6, entity.demoVersion)
    statement.bindLong(7, entity.bytes)
    statement.bindLong(8, entity.doneBytes)
    // The two JSON fields are nullable, so a null is bound as SQL NULL rather than text.
    val _tmpProjectionJson: String? = entity.projectionJson
    if (_tmpProjectionJson == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpProjectionJson)
    }
    val _tmpMetadataJson: String? = entity.metadataJson
    if (_tmpMetadataJson == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpMetadataJson)
    }
    // Both timestamps are bound as plain Long milliseconds.
    statement.bindLong(11, entity.createdAtMs)
    statement.bindLong(12, entity.changedAtMs)
  }
}
