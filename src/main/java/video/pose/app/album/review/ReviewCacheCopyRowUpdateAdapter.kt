/*
 * Rewrites every column of one review_cache_copies_v1 row, picking the row by owner and cacheId.
 * Room prepares the text from createQuery, and bind fills its 27 parameters from a single
 * ReviewCacheCopyRow. ReviewCacheDao_Impl.updateCopy runs it.
 */
package video.pose.app.album.review

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class ReviewCacheCopyRowUpdateAdapter : EntityDeleteOrUpdateAdapter<ReviewCacheCopyRow>() {
  /**
   * With OR ABORT, a constraint failure undoes this statement and throws. When no row has the
   * given owner and cacheId, nothing changes and zero rows are reported.
   */
  protected override fun createQuery(): String = "UPDATE OR ABORT `review_cache_copies_v1` SET `owner` = ?,`cacheId` = ?,`accountId` = ?,`channelId` = ?,`generation` = ?,`riderId` = ?,`sessionId` = ?,`runId` = ?,`cameraId` = ?,`storageOwner` = ?,`outputId` = ?,`coverageVersion` = ?,`outputVersion` = ?,`manifestDigest` = ?,`manifestJson` = ?,`outputBindingToken` = ?,`attempt` = ?,`attemptBindingVersion` = ?,`attemptIdentityEpoch` = ?,`attemptSelectionEpoch` = ?,`state` = ?,`wanted` = ?,`failure` = ?,`createdAtMs` = ?,`changedAtMs` = ? WHERE `owner` = ? AND `cacheId` = ?"

  /**
   * Indices 1 to 25 follow the SET list, in the same order the insert adapter uses. Indices 26 and
   * 27 feed the WHERE clause.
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
    statement.bindLong(22, (if (entity.wanted) 1 else 0).toLong())
    val _tmpFailure: String? = entity.failure
    if (_tmpFailure == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, _tmpFailure)
    }
    statement.bindLong(24, entity.createdAtMs)
    statement.bindLong(25, entity.changedAtMs)
    // The WHERE values come from the same entity as the SET values, so an update cannot change a
    // row's owner or cacheId. An entity carrying new keys simply matches no row.
    statement.bindText(26, entity.owner)
    statement.bindText(27, entity.cacheId)
  }
}
