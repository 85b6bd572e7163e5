package video.pose.app.album

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Room-backed reads of album_copies_v2. Every query is read-only and returns a fresh list, which
 * is empty when no row matches.
 */
public class AlbumDao_Impl(
  private val __db: RoomDatabase,
) : AlbumDao {
  public override suspend fun copiesOfRun(
    owner: String,
    sessionId: String,
    runId: String,
  ): List<AlbumCopyRow> {
    // The query has no ORDER BY, so callers must not rely on the order of the rows.
    val _sql: String = "SELECT * FROM album_copies_v2 WHERE owner = ? AND sessionId = ? AND runId = ?"
    // The block runs read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        // Column indices are looked up once, before stepping through the rows. The lookup throws
        // if a column is renamed or dropped from the table, instead of reading the wrong slot.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: MutableList<AlbumCopyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumCopyRow
          val _tmpOwner: String
          // Non-nullable fields are read without an isNull check, so these columns are expected to
          // be NOT NULL.
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpWanted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          // Any non-zero stored value reads as true.
          _tmpWanted = _tmp != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          // The count is stored as a 64-bit integer and narrowed with toInt(). A value above
          // Int.MAX_VALUE wraps, for example 2147483648 becomes -2147483648.
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpPartial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp_1 != 0
          val _tmpThumbnail: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          _tmpThumbnail = _tmp_2 != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          // Arguments are positional and must follow AlbumCopyRow's constructor order. Swapping
          // two fields of the same type still compiles.
          _item = AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun copiesWithReason(
    owner: String,
    state: String,
    reason: String,
    afterSession: String,
    afterRun: String,
    afterCamera: String,
    limit: Int,
  ): List<AlbumCopyRow> {
    // This is keyset paging. The nested OR spells out the tuple test (sessionId, runId, cameraId)
    // > (afterSession, afterRun, afterCamera). For example, after ("s1","r2","c3") the next rows
    // are ("s1","r2","c4"), then ("s1","r3",…), then ("s2",…). The ORDER BY must list the same
    // three columns in the same order, or pages will skip or repeat rows. The test is strict, so
    // any further rows sharing the last returned triple are never fetched. Comparisons are on
    // text, so "r10" sorts before "r9".
    val _sql: String = "SELECT * FROM album_copies_v2 WHERE owner = ? AND state = ? AND reason = ? AND (sessionId > ? OR (sessionId = ? AND (runId > ? OR (runId = ? AND cameraId > ?)))) ORDER BY sessionId, runId, cameraId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, state)
        _argIndex = 3
        // Rows whose reason is NULL never match, because `reason = ?` is not true for NULL.
        _stmt.bindText(_argIndex, reason)
        // afterSession and afterRun each appear twice in the SQL, once in a greater-than test and
        // once in an equality test. Both slots must get the same value, so a parameter added here
        // shifts every later index.
        _argIndex = 4
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 5
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 6
        _stmt.bindText(_argIndex, afterRun)
        _argIndex = 7
        _stmt.bindText(_argIndex, afterRun)
        _argIndex = 8
        _stmt.bindText(_argIndex, afterCamera)
        _argIndex = 9
        // SQLite treats a negative LIMIT as no limit, and a LIMIT of 0 yields an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: MutableList<AlbumCopyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumCopyRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpWanted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpPartial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp_1 != 0
          val _tmpThumbnail: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          _tmpThumbnail = _tmp_2 != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          _item = AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
