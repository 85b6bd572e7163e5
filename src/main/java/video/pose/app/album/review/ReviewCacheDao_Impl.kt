/*
 * Implements ReviewCacheDao against review_cache_copies_v1 and review_cache_files_v1 through Room.
 * The three writes pass a row to an adapter built in init and run it inside a write transaction.
 * The five reads prepare a fixed SELECT, bind their arguments and look up each column's index by
 * name. They then step through the results and rebuild ReviewCacheCopyRow or ReviewCacheFileRow
 * objects field by field, closing the statement in a finally block. workPage and filesPage page by
 * key: each call returns rows whose id is greater than after, sorted by that id.
 */
package video.pose.app.album.review

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Holds one RoomDatabase and three adapters that have no fields of their own. Every method borrows
 * a connection through performBlocking for one call only, so no statement or result outlives the
 * method that opened it.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class ReviewCacheDao_Impl(
  __db: RoomDatabase,
) : ReviewCacheDao() {
  /**
   * The database every call runs against; performBlocking takes its connections from it.
   */
  private val __db: RoomDatabase

  /**
   * The adapters are created once in init and shared by every call of the matching method.
   */
  private val __insertAdapterOfReviewCacheCopyRow: EntityInsertAdapter<ReviewCacheCopyRow>
  private val __insertAdapterOfReviewCacheFileRow: EntityInsertAdapter<ReviewCacheFileRow>
  /**
   * Only copy rows have an update path. File rows can be inserted, but this DAO offers no way to
   * change one.
   */
  private val __updateAdapterOfReviewCacheCopyRow: EntityDeleteOrUpdateAdapter<ReviewCacheCopyRow>
  init {
    this.__db = __db
    this.__insertAdapterOfReviewCacheCopyRow = ReviewCacheCopyRowInsertAdapter()
    this.__insertAdapterOfReviewCacheFileRow = ReviewCacheFileRowInsertAdapter()
    this.__updateAdapterOfReviewCacheCopyRow = ReviewCacheCopyRowUpdateAdapter()
  }

  /**
   * Runs with isReadOnly false and inTransaction true, so the insert happens inside a write
   * transaction. The adapter uses INSERT OR IGNORE, so a row that collides with an existing key is
   * skipped, and Room then reports -1 instead of a rowid. Callers can test for -1 to tell a fresh
   * insert from a duplicate.
   */
  public override fun insertCopy(row: ReviewCacheCopyRow): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfReviewCacheCopyRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Works the same way as insertCopy, but for file rows: -1 means the row was ignored because it
   * broke a key or other constraint.
   */
  public override fun insertFile(row: ReviewCacheFileRow): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfReviewCacheFileRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Returns the number of rows the UPDATE changed, which counts the rows whose owner and cacheId
   * match the entity. It is 0 when no such row exists. A constraint failure throws rather than
   * returning 0.
   */
  public override fun updateCopy(row: ReviewCacheCopyRow): Int = performBlocking(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfReviewCacheCopyRow.handle(_connection, row)
    _result
  }

  /**
   * Looks up one copy row by owner and cacheId and returns null when none matches. Only the first
   * result row is read, so any further rows with the same pair would be ignored.
   */
  public override fun copy(
    owner: String,
    id: String,
  ): ReviewCacheCopyRow? {
    // The lookup is scoped by owner as well as cacheId, the same pair the update adapter matches
    // on.
    val _sql: String = "SELECT * FROM review_cache_copies_v1 WHERE owner=? AND cacheId=?"
    // isReadOnly is true and inTransaction is false, because a single SELECT needs no transaction.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind indices start at 1 and follow the order of the ? marks in _sql.
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // Indices are looked up by column name, so SELECT * still maps correctly if the table's
        // column order differs from the constructor's. A missing column throws here, before any
        // row is read.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCacheId: Int = getColumnIndexOrThrow(_stmt, "cacheId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStorageOwner: Int = getColumnIndexOrThrow(_stmt, "storageOwner")
        val _columnIndexOfOutputId: Int = getColumnIndexOrThrow(_stmt, "outputId")
        val _columnIndexOfCoverageVersion: Int = getColumnIndexOrThrow(_stmt, "coverageVersion")
        val _columnIndexOfOutputVersion: Int = getColumnIndexOrThrow(_stmt, "outputVersion")
        val _columnIndexOfManifestDigest: Int = getColumnIndexOrThrow(_stmt, "manifestDigest")
        val _columnIndexOfManifestJson: Int = getColumnIndexOrThrow(_stmt, "manifestJson")
        val _columnIndexOfOutputBindingToken: Int = getColumnIndexOrThrow(_stmt, "outputBindingToken")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfAttemptBindingVersion: Int = getColumnIndexOrThrow(_stmt,
            "attemptBindingVersion")
        val _columnIndexOfAttemptIdentityEpoch: Int = getColumnIndexOrThrow(_stmt,
            "attemptIdentityEpoch")
        val _columnIndexOfAttemptSelectionEpoch: Int = getColumnIndexOrThrow(_stmt,
            "attemptSelectionEpoch")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _result: ReviewCacheCopyRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          // Non-null columns are read directly with getText or getLong. Only failure gets an
          // isNull check, so every other column is treated as always present.
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCacheId: String
          _tmpCacheId = _stmt.getText(_columnIndexOfCacheId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpGeneration: Long
          // generation, coverageVersion, attempt and the three attempt counters are read as full
          // Long values, with no narrowing.
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStorageOwner: String
          _tmpStorageOwner = _stmt.getText(_columnIndexOfStorageOwner)
          val _tmpOutputId: String
          _tmpOutputId = _stmt.getText(_columnIndexOfOutputId)
          val _tmpCoverageVersion: Long
          _tmpCoverageVersion = _stmt.getLong(_columnIndexOfCoverageVersion)
          val _tmpOutputVersion: String
          _tmpOutputVersion = _stmt.getText(_columnIndexOfOutputVersion)
          val _tmpManifestDigest: String
          _tmpManifestDigest = _stmt.getText(_columnIndexOfManifestDigest)
          val _tmpManifestJson: String
          _tmpManifestJson = _stmt.getText(_columnIndexOfManifestJson)
          val _tmpOutputBindingToken: String
          _tmpOutputBindingToken = _stmt.getText(_columnIndexOfOutputBindingToken)
          val _tmpAttempt: Long
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt)
          val _tmpAttemptBindingVersion: Long
          _tmpAttemptBindingVersion = _stmt.getLong(_columnIndexOfAttemptBindingVersion)
          val _tmpAttemptIdentityEpoch: Long
          _tmpAttemptIdentityEpoch = _stmt.getLong(_columnIndexOfAttemptIdentityEpoch)
          val _tmpAttemptSelectionEpoch: Long
          _tmpAttemptSelectionEpoch = _stmt.getLong(_columnIndexOfAttemptSelectionEpoch)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmp: Int
          // wanted is read as an integer, and any nonzero value counts as true. For example, 1 and
          // 2 both give true; only 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          val _tmpWanted: Boolean
          _tmpWanted = _tmp != 0
          val _tmpFailure: String?
          if (_stmt.isNull(_columnIndexOfFailure)) {
            _tmpFailure = null
          } else {
            _tmpFailure = _stmt.getText(_columnIndexOfFailure)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpChangedAtMs: Long
          _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
          // Arguments are positional and must follow the ReviewCacheCopyRow constructor order.
          // Swapping two String fields here would still compile, but the values would silently
          // trade places.
          _result = ReviewCacheCopyRow(_tmpOwner,_tmpCacheId,_tmpAccountId,_tmpChannelId,_tmpGeneration,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpStorageOwner,_tmpOutputId,_tmpCoverageVersion,_tmpOutputVersion,_tmpManifestDigest,_tmpManifestJson,_tmpOutputBindingToken,_tmpAttempt,_tmpAttemptBindingVersion,_tmpAttemptIdentityEpoch,_tmpAttemptSelectionEpoch,_tmpState,_tmpWanted,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit copy rows for one owner and account that have wanted=1 and state QUEUED,
   * FETCHING or PAUSED, sorted by cacheId. Rows in any other state, or with wanted=0, never
   * appear. To walk every match, pass the last cacheId of the previous page as after. For example,
   * with ids c1, c2, c3 and limit 2, the first page gives c1 and c2, and a call with after=c2 then
   * gives c3.
   */
  public override fun workPage(
    owner: String,
    account: String,
    after: String,
    limit: Int,
  ): List<ReviewCacheCopyRow> {
    // cacheId>? is strict, so the row equal to after is not returned again. Ids compare as text,
    // so c10 sorts before c9.
    val _sql: String = "SELECT * FROM review_cache_copies_v1 WHERE owner=? AND accountId=? AND wanted=1 AND state IN ('QUEUED','FETCHING','PAUSED') AND cacheId>? ORDER BY cacheId LIMIT ?"
    // Each page is its own read without a transaction. A row that changes state between calls can
    // therefore drop out of, or first appear in, a later page.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        // after is bound as text, so the comparison stays between strings even for ids that look
        // numeric.
        _stmt.bindText(_argIndex, after)
        _argIndex = 4
        // limit is bound as an integer. SQLite returns no rows for 0 and treats a negative LIMIT
        // as no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column indices are looked up once per call, before the loop, and reused for every row.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCacheId: Int = getColumnIndexOrThrow(_stmt, "cacheId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStorageOwner: Int = getColumnIndexOrThrow(_stmt, "storageOwner")
        val _columnIndexOfOutputId: Int = getColumnIndexOrThrow(_stmt, "outputId")
        val _columnIndexOfCoverageVersion: Int = getColumnIndexOrThrow(_stmt, "coverageVersion")
        val _columnIndexOfOutputVersion: Int = getColumnIndexOrThrow(_stmt, "outputVersion")
        val _columnIndexOfManifestDigest: Int = getColumnIndexOrThrow(_stmt, "manifestDigest")
        val _columnIndexOfManifestJson: Int = getColumnIndexOrThrow(_stmt, "manifestJson")
        val _columnIndexOfOutputBindingToken: Int = getColumnIndexOrThrow(_stmt, "outputBindingToken")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfAttemptBindingVersion: Int = getColumnIndexOrThrow(_stmt,
            "attemptBindingVersion")
        val _columnIndexOfAttemptIdentityEpoch: Int = getColumnIndexOrThrow(_stmt,
            "attemptIdentityEpoch")
        val _columnIndexOfAttemptSelectionEpoch: Int = getColumnIndexOrThrow(_stmt,
            "attemptSelectionEpoch")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        // Rows are added in cacheId order, so the last element holds the after value for the next
        // page. An empty list means there are no further matches.
        val _result: MutableList<ReviewCacheCopyRow> = mutableListOf()
        // Each step advances to the next row until it returns false. With no matches, the loop
        // never runs and the empty list is returned.
        while (_stmt.step()) {
          val _item: ReviewCacheCopyRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCacheId: String
          _tmpCacheId = _stmt.getText(_columnIndexOfCacheId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStorageOwner: String
          _tmpStorageOwner = _stmt.getText(_columnIndexOfStorageOwner)
          val _tmpOutputId: String
          _tmpOutputId = _stmt.getText(_columnIndexOfOutputId)
          val _tmpCoverageVersion: Long
          _tmpCoverageVersion = _stmt.getLong(_columnIndexOfCoverageVersion)
          val _tmpOutputVersion: String
          _tmpOutputVersion = _stmt.getText(_columnIndexOfOutputVersion)
          val _tmpManifestDigest: String
          _tmpManifestDigest = _stmt.getText(_columnIndexOfManifestDigest)
          val _tmpManifestJson: String
          _tmpManifestJson = _stmt.getText(_columnIndexOfManifestJson)
          val _tmpOutputBindingToken: String
          _tmpOutputBindingToken = _stmt.getText(_columnIndexOfOutputBindingToken)
          val _tmpAttempt: Long
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt)
          val _tmpAttemptBindingVersion: Long
          _tmpAttemptBindingVersion = _stmt.getLong(_columnIndexOfAttemptBindingVersion)
          val _tmpAttemptIdentityEpoch: Long
          _tmpAttemptIdentityEpoch = _stmt.getLong(_columnIndexOfAttemptIdentityEpoch)
          val _tmpAttemptSelectionEpoch: Long
          _tmpAttemptSelectionEpoch = _stmt.getLong(_columnIndexOfAttemptSelectionEpoch)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmp: Int
          // This decodes wanted the same way as copy does, with nonzero meaning true, although the
          // query only lets wanted=1 through.
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          val _tmpWanted: Boolean
          _tmpWanted = _tmp != 0
          val _tmpFailure: String?
          if (_stmt.isNull(_columnIndexOfFailure)) {
            _tmpFailure = null
          } else {
            _tmpFailure = _stmt.getText(_columnIndexOfFailure)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpChangedAtMs: Long
          _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
          _item =
              ReviewCacheCopyRow(_tmpOwner,_tmpCacheId,_tmpAccountId,_tmpChannelId,_tmpGeneration,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpStorageOwner,_tmpOutputId,_tmpCoverageVersion,_tmpOutputVersion,_tmpManifestDigest,_tmpManifestJson,_tmpOutputBindingToken,_tmpAttempt,_tmpAttemptBindingVersion,_tmpAttemptIdentityEpoch,_tmpAttemptSelectionEpoch,_tmpState,_tmpWanted,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through the file rows of one cache, chosen by owner and cacheId, in the same way
   * workPage pages copies. It returns rows with fileId greater than after, in ascending order, at
   * most limit of them. Unlike finalFiles, it applies no filter on kind or state.
   */
  public override fun filesPage(
    owner: String,
    id: String,
    after: String,
    limit: Int,
  ): List<ReviewCacheFileRow> {
    // fileId ordering is textual, so ids compare character by character: f2 sorts after f10.
    val _sql: String = "SELECT * FROM review_cache_files_v1 WHERE owner=? AND cacheId=? AND fileId>? ORDER BY fileId LIMIT ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, after)
        _argIndex = 4
        // As in workPage, a limit of 0 yields an empty page and a negative limit removes the cap.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCacheId: Int = getColumnIndexOrThrow(_stmt, "cacheId")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "assetId")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfPartSequence: Int = getColumnIndexOrThrow(_stmt, "partSequence")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256Hex: Int = getColumnIndexOrThrow(_stmt, "sha256Hex")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfParentFileId: Int = getColumnIndexOrThrow(_stmt, "parentFileId")
        val _result: MutableList<ReviewCacheFileRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReviewCacheFileRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCacheId: String
          _tmpCacheId = _stmt.getText(_columnIndexOfCacheId)
          val _tmpFileId: String
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpOrdinal: Int
          // ordinal, and trackId below, are narrowed from Long with toInt, which keeps only the
          // low 32 bits. A stored 4294967301 comes back as 5.
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpAssetId: String?
          if (_stmt.isNull(_columnIndexOfAssetId)) {
            _tmpAssetId = null
          } else {
            _tmpAssetId = _stmt.getText(_columnIndexOfAssetId)
          }
          val _tmpTrackId: Int?
          if (_stmt.isNull(_columnIndexOfTrackId)) {
            _tmpTrackId = null
          } else {
            _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          }
          val _tmpPartSequence: Long?
          if (_stmt.isNull(_columnIndexOfPartSequence)) {
            _tmpPartSequence = null
          } else {
            _tmpPartSequence = _stmt.getLong(_columnIndexOfPartSequence)
          }
          val _tmpSizeBytes: Long
          // sizeBytes is read as Long without a null check, matching its non-null type in
          // ReviewCacheFileRow.
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256Hex: String
          _tmpSha256Hex = _stmt.getText(_columnIndexOfSha256Hex)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempt: Long
          // This attempt is the file row's own column in review_cache_files_v1, separate from the
          // attempt column of the copy row.
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt)
          val _tmpParentFileId: String?
          if (_stmt.isNull(_columnIndexOfParentFileId)) {
            _tmpParentFileId = null
          } else {
            _tmpParentFileId = _stmt.getText(_columnIndexOfParentFileId)
          }
          // Argument order must follow the ReviewCacheFileRow constructor. kind, relativePath,
          // sha256Hex and state are all Strings, so swapping two of them would still compile.
          _item =
              ReviewCacheFileRow(_tmpOwner,_tmpCacheId,_tmpFileId,_tmpKind,_tmpRelativePath,_tmpOrdinal,_tmpAssetId,_tmpTrackId,_tmpPartSequence,_tmpSizeBytes,_tmpSha256Hex,_tmpState,_tmpAttempt,_tmpParentFileId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one file row by owner, cacheId and fileId, or returns null when none exists. Only the
   * first result row is read.
   */
  public override fun file(
    owner: String,
    id: String,
    fileId: String,
  ): ReviewCacheFileRow? {
    // All three keys are bound, so a fileId is only looked up within its own owner and cacheId.
    val _sql: String = "SELECT * FROM review_cache_files_v1 WHERE owner=? AND cacheId=? AND fileId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, fileId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCacheId: Int = getColumnIndexOrThrow(_stmt, "cacheId")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "assetId")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfPartSequence: Int = getColumnIndexOrThrow(_stmt, "partSequence")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256Hex: Int = getColumnIndexOrThrow(_stmt, "sha256Hex")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfParentFileId: Int = getColumnIndexOrThrow(_stmt, "parentFileId")
        val _result: ReviewCacheFileRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCacheId: String
          _tmpCacheId = _stmt.getText(_columnIndexOfCacheId)
          val _tmpFileId: String
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpAssetId: String?
          if (_stmt.isNull(_columnIndexOfAssetId)) {
            _tmpAssetId = null
          } else {
            _tmpAssetId = _stmt.getText(_columnIndexOfAssetId)
          }
          val _tmpTrackId: Int?
          if (_stmt.isNull(_columnIndexOfTrackId)) {
            _tmpTrackId = null
          } else {
            _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          }
          val _tmpPartSequence: Long?
          if (_stmt.isNull(_columnIndexOfPartSequence)) {
            _tmpPartSequence = null
          } else {
            _tmpPartSequence = _stmt.getLong(_columnIndexOfPartSequence)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256Hex: String
          _tmpSha256Hex = _stmt.getText(_columnIndexOfSha256Hex)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempt: Long
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt)
          val _tmpParentFileId: String?
          if (_stmt.isNull(_columnIndexOfParentFileId)) {
            _tmpParentFileId = null
          } else {
            _tmpParentFileId = _stmt.getText(_columnIndexOfParentFileId)
          }
          _result =
              ReviewCacheFileRow(_tmpOwner,_tmpCacheId,_tmpFileId,_tmpKind,_tmpRelativePath,_tmpOrdinal,_tmpAssetId,_tmpTrackId,_tmpPartSequence,_tmpSizeBytes,_tmpSha256Hex,_tmpState,_tmpAttempt,_tmpParentFileId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the file rows of one cache that have kind FINAL and state VERIFIED, lowest ordinal
   * first. A file in any other kind or state is left out, including a FINAL file that is not yet
   * VERIFIED.
   */
  public override fun finalFiles(owner: String, id: String): List<ReviewCacheFileRow> {
    // LIMIT 33 caps the list at 33 rows. With 40 matching files, the list holds the 33 with the
    // lowest ordinals. The query does not fix the order of rows that share an ordinal.
    val _sql: String = "SELECT * FROM review_cache_files_v1 WHERE owner=? AND cacheId=? AND kind='FINAL' AND state='VERIFIED' ORDER BY ordinal LIMIT 33"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCacheId: Int = getColumnIndexOrThrow(_stmt, "cacheId")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "assetId")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfPartSequence: Int = getColumnIndexOrThrow(_stmt, "partSequence")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256Hex: Int = getColumnIndexOrThrow(_stmt, "sha256Hex")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfParentFileId: Int = getColumnIndexOrThrow(_stmt, "parentFileId")
        val _result: MutableList<ReviewCacheFileRow> = mutableListOf()
        // Rows arrive in ordinal order, so a row's list index gives its rank, not its ordinal
        // value. Ordinals 0, 2 and 5 land at indices 0, 1 and 2.
        while (_stmt.step()) {
          val _item: ReviewCacheFileRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCacheId: String
          _tmpCacheId = _stmt.getText(_columnIndexOfCacheId)
          val _tmpFileId: String
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpOrdinal: Int
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal).toInt()
          val _tmpAssetId: String?
          if (_stmt.isNull(_columnIndexOfAssetId)) {
            _tmpAssetId = null
          } else {
            _tmpAssetId = _stmt.getText(_columnIndexOfAssetId)
          }
          val _tmpTrackId: Int?
          if (_stmt.isNull(_columnIndexOfTrackId)) {
            _tmpTrackId = null
          } else {
            _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          }
          val _tmpPartSequence: Long?
          if (_stmt.isNull(_columnIndexOfPartSequence)) {
            _tmpPartSequence = null
          } else {
            _tmpPartSequence = _stmt.getLong(_columnIndexOfPartSequence)
          }
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256Hex: String
          _tmpSha256Hex = _stmt.getText(_columnIndexOfSha256Hex)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempt: Long
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt)
          val _tmpParentFileId: String?
          if (_stmt.isNull(_columnIndexOfParentFileId)) {
            _tmpParentFileId = null
          } else {
            _tmpParentFileId = _stmt.getText(_columnIndexOfParentFileId)
          }
          _item =
              ReviewCacheFileRow(_tmpOwner,_tmpCacheId,_tmpFileId,_tmpKind,_tmpRelativePath,_tmpOrdinal,_tmpAssetId,_tmpTrackId,_tmpPartSequence,_tmpSizeBytes,_tmpSha256Hex,_tmpState,_tmpAttempt,_tmpParentFileId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list because every column maps directly to text,
   * integer or NULL, so this DAO needs no type converter.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
