package video.pose.app.album

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

// Room query implementations that read album copy rows for a given owner, from a
// keyed position and newest first, and map each result row into an AlbumCopyRow.
@Suppress("UNCHECKED_CAST", "LOCAL_VARIABLE_EARLY_DECLARATION", "REDUNDANT_PROJECTION")
class AlbumDao_Impl(
  private val __db: RoomDatabase,
) : AlbumDao {
  /**
   * Returns up to limit rows for owner that have a grantJson, strictly after the given key, in
   * ascending key order. An empty result means there are no more rows after that key.
   */
  override suspend fun grantedAfter(
    owner: String,
    sessionId: String,
    runId: String,
    cameraId: String,
    limit: Int,
  ): List<AlbumCopyRow> {
    // The row-value comparison orders keys lexicographically, matching the ORDER BY, so the caller
    // can pass the last row's keys to get the next page. For example, with keys ("s1", "r2", "c3")
    // a row qualifies if its sessionId is after "s1", or its sessionId is equal and its runId is
    // after "r2", or both are equal and its cameraId is after "c3". The keys passed in are never
    // returned again.
    val _sql: String = "SELECT * FROM album_copies_v2 WHERE owner = ? AND grantJson IS NOT NULL AND (sessionId, runId, cameraId) > (?, ?, ?) ORDER BY sessionId, runId, cameraId LIMIT ?"
    // Runs read-only and outside a transaction. The block's value is what the call returns.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _argIndex = 4
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 5
        // SQLite treats a negative LIMIT as no limit and a LIMIT of 0 as no rows.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up once, before stepping. A column missing from the result
        // throws here instead of while reading each row.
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
          // These columns are read without a null check because the row type takes them as
          // non-null.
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
          // Booleans are stored as integers, and any nonzero value is true. For example, 2 gives
          // true and 0 gives false.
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
          // The WHERE clause excludes null grantJson, so this branch only sees text. The check
          // stays because the field is nullable.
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
        // This list is empty when no row matched. It is never null.
        _result
      } finally {
        // The statement is closed even when binding, a column lookup or a row read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit rows for owner whose state is in states, newest queuedAt first. There is
   * no start key, so this only ever reads from the top.
   */
  override suspend fun copiesNewestFirst(
    owner: String,
    states: List<String>,
    limit: Int,
  ): List<AlbumCopyRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM album_copies_v2 WHERE owner = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND state IN (")
    val _inputSize: Int = states.size
    // Appends one placeholder per state, so the SQL text changes with the list size. With an empty
    // list the clause becomes IN (), which SQLite accepts and which matches no row, so the result
    // is empty.
    appendPlaceholders(_stringBuilder, _inputSize)
    // The key columns break ties between equal queuedAt values, so rows with the same time always
    // come back in the same order and a LIMIT cut is repeatable.
    _stringBuilder.append(") ORDER BY queuedAt DESC, sessionId, runId, cameraId LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        for (_item: String in states) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The index is set from the list size rather than taken from the loop. With 3 states,
        // owner binds at 1, the states at 2 to 4, and limit at 5.
        _argIndex = 2 + _inputSize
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
          val _item_1: AlbumCopyRow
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
          _item_1 = AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

}
