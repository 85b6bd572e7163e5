/*
 * Writes one ReviewCacheCopyRow into review_cache_copies_v1 with INSERT OR IGNORE. Room prepares
 * the statement from createQuery, then calls bind to fill its 25 positional parameters from the
 * row's fields. ReviewCacheDao_Impl.insertCopy is the caller.
 */
package video.pose.app.album.review

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ReviewCacheCopyRowInsertAdapter : EntityInsertAdapter<ReviewCacheCopyRow>() {
  /**
   * OR IGNORE skips a row that would break a key or other constraint, and raises no error. The
   * stored row is left as it was, not replaced.
   */
  protected override fun createQuery(): String = "INSERT OR IGNORE INTO `review_cache_copies_v1` (`owner`,`cacheId`,`accountId`,`channelId`,`generation`,`riderId`,`sessionId`,`runId`,`cameraId`,`storageOwner`,`outputId`,`coverageVersion`,`outputVersion`,`manifestDigest`,`manifestJson`,`outputBindingToken`,`attempt`,`attemptBindingVersion`,`attemptIdentityEpoch`,`attemptSelectionEpoch`,`state`,`wanted`,`failure`,`createdAtMs`,`changedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Bind indices start at 1 and must follow the column order in the query. Adding or moving a
   * column means renumbering every bind after it.
   */
  protected override fun bind(statement: SQLiteStatement, entity: ReviewCacheCopyRow) {
    statement.bindText(1, entity.owner)
    statement.bindText(2, entity.cacheId)
    statement.bindText(3, entity.accountId)
    statement.bindText(4, entity.channelId)
    statement.bindLong(5, entity.generation)
    statement.bindText(6, entity.riderId)
    statement.bindText(7, entity.sessionId)
    statement.bindText(8, entity.runId)
    statement.bindText(9, entity.cameraId)
    statement.bindText(10, entity.storageOwner)
    statement.bindText(11, entity.outputId)
    statement.bindLong(12, entity.coverageVersion)
    statement.bindText(13, entity.outputVersion)
    statement.bindText(14, entity.manifestDigest)
    statement.bindText(15, entity.manifestJson)
    statement.bindText(16, entity.outputBindingToken)
    statement.bindLong(17, entity.attempt)
    statement.bindLong(18, entity.attemptBindingVersion)
    statement.bindLong(19, entity.attemptIdentityEpoch)
    statement.bindLong(20, entity.attemptSelectionEpoch)
    statement.bindText(21, entity.state)
    // The Boolean is stored as 1 or 0, and 1 is the value that the wanted=1 filter in workPage
    // matches.
    statement.bindLong(22, (if (entity.wanted) 1 else 0).toLong())
    val _tmpFailure: String? = entity.failure
    // A null failure becomes SQL NULL, so readers can tell it apart from any stored text.
    if (_tmpFailure == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, _tmpFailure)
    }
    statement.bindLong(24, entity.createdAtMs)
    statement.bindLong(25, entity.changedAtMs)
  }
}
