package video.pose.app.album

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Implements AlbumDao over the given RoomDatabase. Each query prepares, binds, reads and closes
 * its own statement.
 */
public class AlbumDao_Impl(
  __db: RoomDatabase,
) : AlbumDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Returns up to limit rows for owner whose state is one of states, ordered by retry time and
   * then queue time.
   */
  public override suspend fun copiesIn(
    owner: String,
    states: List<String>,
    limit: Int,
  ): List<AlbumCopyRow> {
    // The SQL is assembled on every call because the number of IN placeholders depends on the list
    // passed in.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM album_copies_v2 WHERE owner = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND state IN (")
    val _inputSize: Int = states.size
    // When the list is empty, SQLite accepts the empty IN () and it matches no row, so this query
    // then returns an empty list.
    appendPlaceholders(_stringBuilder, _inputSize)
    // Ties on retryAtElapsedMs and queuedAt are broken by the id columns. This keeps the order of
    // equal-timed rows fixed from one call to the next, so LIMIT cuts them in the same place each
    // time.
    _stringBuilder.append(") ORDER BY retryAtElapsedMs, queuedAt, sessionId, runId, cameraId LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    // The block runs as a read-only operation outside a transaction, and its return value becomes
    // the method's result.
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
        // The limit position is computed from the list size rather than taken from the loop
        // counter. With three states, owner is 1, the states are 2 to 4, and the limit goes to 5.
        _argIndex = 1 + _inputSize
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are found by name because SELECT * fixes no column order. A column missing from
        // the table makes this throw before any row is read.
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
          // Flags are stored as integers, and any nonzero value reads as true.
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
          // Counts are narrowed from Long to Int, so a stored value beyond the Int range keeps
          // only its low 32 bits.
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
          _item_1 = AlbumCopyRow(
            owner = _tmpOwner,
            sessionId = _tmpSessionId,
            runId = _tmpRunId,
            cameraId = _tmpCameraId,
            state = _tmpState,
            reason = _tmpReason,
            wanted = _tmpWanted,
            exchangeId = _tmpExchangeId,
            queuedAt = _tmpQueuedAt,
            usedAt = _tmpUsedAt,
            doneParts = _tmpDoneParts,
            totalParts = _tmpTotalParts,
            bytes = _tmpBytes,
            durationMs = _tmpDurationMs,
            partial = _tmpPartial,
            thumbnail = _tmpThumbnail,
            filesJson = _tmpFilesJson,
            grantJson = _tmpGrantJson,
            progressJson = _tmpProgressJson,
            retryAtElapsedMs = _tmpRetryAtElapsedMs,
            failures = _tmpFailures,
          )
          _result.add(_item_1)
        }
        _result
      } finally {
        // The statement is closed even when a bind or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns one page of up to limit rows for owner and cameraId that come after the (sessionId,
   * runId) cursor.
   */
  public override suspend fun copiesOfCamera(
    owner: String,
    cameraId: String,
    live: List<String>,
    sessionId: String,
    runId: String,
    limit: Int,
  ): List<AlbumCopyRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM album_copies_v2 WHERE owner = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND cameraId = ")
    _stringBuilder.append("?")
    // A row is kept if it has a grant, if it has any stored bytes, or if its state is in live.
    // With an empty live list the first two conditions still apply.
    _stringBuilder.append(" AND (grantJson IS NOT NULL OR bytes > 0 OR state IN (")
    val _inputSize: Int = live.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The row-value comparison (sessionId, runId) > (?, ?) orders by sessionId first and then
    // runId, so it keeps only rows strictly after the given pair. Passing the last row's sessionId
    // and runId back in fetches the next page.
    _stringBuilder.append(")) AND (sessionId, runId) > (")
    _stringBuilder.append("?")
    _stringBuilder.append(", ")
    _stringBuilder.append("?")
    // The ordering has to match the tuple comparison above. If it sorted by anything else, one
    // page's last row would no longer mark where the next page begins.
    _stringBuilder.append(") ORDER BY sessionId, runId LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 3
        for (_item: String in live) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Argument positions shift with the size of live. For example, with two live states, owner
        // is 1, cameraId is 2, the states are 3 and 4, sessionId is 5, runId is 6 and limit is 7.
        _argIndex = 2 + _inputSize
        _argIndex++
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3 + _inputSize
        _argIndex++
        _stmt.bindText(_argIndex, runId)
        _argIndex = 4 + _inputSize
        _argIndex++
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
          _item_1 = AlbumCopyRow(
            owner = _tmpOwner,
            sessionId = _tmpSessionId,
            runId = _tmpRunId,
            cameraId = _tmpCameraId,
            state = _tmpState,
            reason = _tmpReason,
            wanted = _tmpWanted,
            exchangeId = _tmpExchangeId,
            queuedAt = _tmpQueuedAt,
            usedAt = _tmpUsedAt,
            doneParts = _tmpDoneParts,
            totalParts = _tmpTotalParts,
            bytes = _tmpBytes,
            durationMs = _tmpDurationMs,
            partial = _tmpPartial,
            thumbnail = _tmpThumbnail,
            filesJson = _tmpFilesJson,
            grantJson = _tmpGrantJson,
            progressJson = _tmpProgressJson,
            retryAtElapsedMs = _tmpRetryAtElapsedMs,
            failures = _tmpFailures,
          )
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
