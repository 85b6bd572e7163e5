/*
 * Inserts one MediaAssetTimingRow into media_asset_timing_v2 with INSERT OR ABORT, so a
 * conflicting row raises an error instead of replacing data. bind fills the five placeholders in
 * createQuery's column order, and errorBoundUs and reason become SQL NULL when absent.
 */
package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MediaAssetTimingRowInsertAdapter : EntityInsertAdapter<MediaAssetTimingRow>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `media_asset_timing_v2` (`assetId`,`provenance`,`policyVersion`,`errorBoundUs`,`reason`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MediaAssetTimingRow) {
    statement.bindText(1, entity.assetId)
    statement.bindText(2, entity.provenance)
    // policyVersion is widened to Long for bindLong.
    statement.bindLong(3, entity.policyVersion.toLong())
    val _tmpErrorBoundUs: Long? = entity.errorBoundUs
    if (_tmpErrorBoundUs == null) {
      statement.bindNull(4)
    } else {
      statement.bindLong(4, _tmpErrorBoundUs)
    }
    val _tmpReason: String? = entity.reason
    if (_tmpReason == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpReason)
    }
  }
}
