/*
 * Writes one ReviewCacheFileRow into review_cache_files_v1 with INSERT OR IGNORE. bind fills the
 * 14 positional parameters in the column order given by createQuery.
 * ReviewCacheDao_Impl.insertFile runs it.
 */
package video.pose.app.album.review

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ReviewCacheFileRowInsertAdapter : EntityInsertAdapter<ReviewCacheFileRow>() {
  /**
   * A row that clashes with an existing key or other constraint is skipped without an error, and
   * the stored row is left as it was.
   */
  protected override fun createQuery(): String = "INSERT OR IGNORE INTO `review_cache_files_v1` (`owner`,`cacheId`,`fileId`,`kind`,`relativePath`,`ordinal`,`assetId`,`trackId`,`partSequence`,`sizeBytes`,`sha256Hex`,`state`,`attempt`,`parentFileId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ReviewCacheFileRow) {
    statement.bindText(1, entity.owner)
    statement.bindText(2, entity.cacheId)
    statement.bindText(3, entity.fileId)
    statement.bindText(4, entity.kind)
    statement.bindText(5, entity.relativePath)
    // ordinal is an Int widened to Long here, and the readers in ReviewCacheDao_Impl narrow it
    // back with toInt.
    statement.bindLong(6, entity.ordinal.toLong())
    val _tmpAssetId: String? = entity.assetId
    // Each nullable field (assetId, trackId, partSequence and parentFileId) binds SQL NULL when
    // absent. The readers turn that NULL back into null through isNull.
    if (_tmpAssetId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpAssetId)
    }
    val _tmpTrackId: Int? = entity.trackId
    if (_tmpTrackId == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpTrackId.toLong())
    }
    val _tmpPartSequence: Long? = entity.partSequence
    if (_tmpPartSequence == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpPartSequence)
    }
    statement.bindLong(10, entity.sizeBytes)
    statement.bindText(11, entity.sha256Hex)
    statement.bindText(12, entity.state)
    statement.bindLong(13, entity.attempt)
    val _tmpParentFileId: String? = entity.parentFileId
    if (_tmpParentFileId == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpParentFileId)
    }
  }
}
