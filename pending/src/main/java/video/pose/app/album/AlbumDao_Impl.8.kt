package video.pose.app.album

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

// Room-generated implementation of AlbumDao.
// Read queries for offline album copies: least-used rows, rows after a given key,
// offline run keys, an offline existence check and offline camera ids.
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "ktlint:standard:class-naming", "ktlint:standard:property-naming"])
public class AlbumDao_Impl(
  private val __db: RoomDatabase
) : AlbumDao {
  /**
   * Returns up to limit OFFLINE rows of one owner, least recently used first. This is the first
   * page; pass its last row's key into leastUsedAfter to get the next page.
   */
  public override suspend fun leastUsed(
    owner: String,
    limit: Int,
  ): List<AlbumCopyRow> {
    // The columns after usedAt break ties in a fixed order, so rows with equal usedAt keep the
    // same order on every call. The state text must match 'OFFLINE' exactly, since SQLite compares
    // text case-sensitively by default. A negative limit means no limit in SQLite, and 0 returns
    // an empty list.
    val _sql: String = "SELECT * FROM album_copies_v2 WHERE owner = ? AND state = 'OFFLINE' ORDER BY usedAt, sessionId, runId, cameraId LIMIT ?"
    // Runs as a read-only use of the connection, outside a transaction. Separate page calls can
    // therefore see rows that changed between them.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // SELECT * makes every mapped column depend on the table's schema. If a named column is
        // missing, this throws before any row is read.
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
        // With no matching rows the loop never runs and the result is an empty list, not null.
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
          // Only nullable columns are checked with isNull. The others are read directly as
          // non-null values.
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          // Booleans are stored as integers, and any nonzero value reads as true. For example, 2
          // gives true and 0 gives false.
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          val _tmpWanted: Boolean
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          val _tmpPartial: Boolean
          _tmpPartial = _tmp_1 != 0
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          val _tmpThumbnail: Boolean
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
          _item =
              AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when binding, reading or mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Keyset pagination: returns the rows that sort strictly after the given key, in the same order
   * as leastUsed.
   */
  public override suspend fun leastUsedAfter(
    owner: String,
    usedAt: Long,
    sessionId: String,
    runId: String,
    cameraId: String,
    limit: Int,
  ): List<AlbumCopyRow> {
    // The row-value comparison orders by usedAt first, then sessionId, runId and cameraId,
    // matching ORDER BY. For example, after key (100, "s1", "r1", "c2"), a row (100, "s1", "r1",
    // "c3") is returned, but (100, "s1", "r0", "z") is not. Because the test is strict, a row
    // equal to the key is skipped. If the comparison columns and ORDER BY stop matching, pages
    // skip or repeat rows.
    val _sql: String = "SELECT * FROM album_copies_v2 WHERE owner = ? AND state = 'OFFLINE' AND (usedAt, sessionId, runId, cameraId) > (?, ?, ?, ?) ORDER BY usedAt, sessionId, runId, cameraId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // The bind order must follow the placeholders: owner, then the four key parts, then limit.
        _stmt.bindLong(_argIndex, usedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _argIndex = 5
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 6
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
          _item =
              AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through distinct (sessionId, runId) pairs that have at least one OFFLINE row for the
   * owner, strictly after the given pair.
   */
  public override suspend fun offlineRunsAfter(
    owner: String,
    sessionId: String,
    runId: String,
    limit: Int,
  ): List<AlbumRunKeyRow> {
    // DISTINCT folds the camera rows of one run into a single key. The comparison and ORDER BY
    // both use (sessionId, runId), so the last pair of a page is the cursor for the next call.
    val _sql: String = "SELECT DISTINCT sessionId, runId FROM album_copies_v2 WHERE owner = ? AND state = 'OFFLINE' AND (sessionId, runId) > (?, ?) ORDER BY sessionId, runId LIMIT ?"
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
        _stmt.bindLong(_argIndex, limit.toLong())
        // These fixed indexes rely on the SELECT listing sessionId first and runId second.
        val _columnIndexOfSessionId: Int = 0
        val _columnIndexOfRunId: Int = 1
        val _result: MutableList<AlbumRunKeyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumRunKeyRow
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          _item = AlbumRunKeyRow(_tmpSessionId,_tmpRunId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether the owner has any OFFLINE row for this camera, across all sessions and runs.
   */
  public override suspend fun holdsOffline(owner: String, cameraId: String): Boolean {
    // EXISTS yields one row holding 0 or 1, so the count of matching rows never has to be read.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM album_copies_v2 WHERE owner = ? AND cameraId = ? AND state = 'OFFLINE')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        val _result: Boolean
        // If no row is returned, the result falls back to false.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each camera that has an OFFLINE row for the owner once, even if several runs hold it.
   */
  public override suspend fun offlineCameras(owner: String): List<String> {
    // There is no ORDER BY, so callers must not rely on the order of the list.
    val _sql: String = "SELECT DISTINCT cameraId FROM album_copies_v2 WHERE owner = ? AND state = 'OFFLINE'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
