package video.pose.app.album

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
public class AlbumDao_Impl(
  __db: RoomDatabase,
) : AlbumDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun planIndexAfter(
    owner: String,
    undated: Boolean,
    negWall: Long,
    sessionId: String,
    runId: String,
    openOnly: Boolean,
    cameraId: String?,
    limit: Int,
  ): List<AlbumPlanIndexRow> {
    val _sql: String =
        "SELECT * FROM album_plan_index_v2 AS i WHERE i.owner = ? AND (i.undated, i.negWall, i.sessionId, i.runId) > (?, ?, ?, ?) AND (? = 0 OR i.settled = 0) AND (? IS NULL OR EXISTS (SELECT 1 FROM rider_plan_targets_v2 AS t WHERE t.cameraId = ? AND t.sessionId = i.sessionId AND t.runId = i.runId)) ORDER BY i.undated ASC, i.negWall ASC, i.sessionId ASC, i.runId ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        val _tmp: Int = if (undated) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, negWall)
        _argIndex = 4
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 5
        _stmt.bindText(_argIndex, runId)
        _argIndex = 6
        val _tmp_1: Int = if (openOnly) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 7
        if (cameraId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, cameraId)
        }
        _argIndex = 8
        if (cameraId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, cameraId)
        }
        _argIndex = 9
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfUndated: Int = getColumnIndexOrThrow(_stmt, "undated")
        val _columnIndexOfNegWall: Int = getColumnIndexOrThrow(_stmt, "negWall")
        val _columnIndexOfSettled: Int = getColumnIndexOrThrow(_stmt, "settled")
        val _result: MutableList<AlbumPlanIndexRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumPlanIndexRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpUndated: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfUndated).toInt()
          _tmpUndated = _tmp_2 != 0
          val _tmpNegWall: Long
          _tmpNegWall = _stmt.getLong(_columnIndexOfNegWall)
          val _tmpSettled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfSettled).toInt()
          _tmpSettled = _tmp_3 != 0
          _item =
              AlbumPlanIndexRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpLocalOrder,_tmpOrdinal,_tmpUndated,_tmpNegWall,_tmpSettled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun planIndexSince(
    owner: String,
    after: Long,
    limit: Int,
  ): List<AlbumPlanIndexRow> {
    val _sql: String =
        "SELECT * FROM album_plan_index_v2 WHERE owner = ? AND localOrder > ? ORDER BY localOrder LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, after)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfUndated: Int = getColumnIndexOrThrow(_stmt, "undated")
        val _columnIndexOfNegWall: Int = getColumnIndexOrThrow(_stmt, "negWall")
        val _columnIndexOfSettled: Int = getColumnIndexOrThrow(_stmt, "settled")
        val _result: MutableList<AlbumPlanIndexRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumPlanIndexRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpUndated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUndated).toInt()
          _tmpUndated = _tmp != 0
          val _tmpNegWall: Long
          _tmpNegWall = _stmt.getLong(_columnIndexOfNegWall)
          val _tmpSettled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSettled).toInt()
          _tmpSettled = _tmp_1 != 0
          _item =
              AlbumPlanIndexRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpLocalOrder,_tmpOrdinal,_tmpUndated,_tmpNegWall,_tmpSettled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copyState(owner: String): AlbumCopyStateRow? {
    val _sql: String = "SELECT * FROM album_copy_state_v2 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAutoAfter: Int = getColumnIndexOrThrow(_stmt, "autoAfter")
        val _columnIndexOfAutoThrough: Int = getColumnIndexOrThrow(_stmt, "autoThrough")
        val _columnIndexOfSealedAt: Int = getColumnIndexOrThrow(_stmt, "sealedAt")
        val _result: AlbumCopyStateRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAutoAfter: Long
          _tmpAutoAfter = _stmt.getLong(_columnIndexOfAutoAfter)
          val _tmpAutoThrough: Long
          _tmpAutoThrough = _stmt.getLong(_columnIndexOfAutoThrough)
          val _tmpSealedAt: Long?
          if (_stmt.isNull(_columnIndexOfSealedAt)) {
            _tmpSealedAt = null
          } else {
            _tmpSealedAt = _stmt.getLong(_columnIndexOfSealedAt)
          }
          _result = AlbumCopyStateRow(_tmpOwner,_tmpAutoAfter,_tmpAutoThrough,_tmpSealedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copy(
    owner: String,
    sessionId: String,
    runId: String,
    cameraId: String,
  ): AlbumCopyRow? {
    val _sql: String =
        "SELECT * FROM album_copies_v2 WHERE owner = ? AND sessionId = ? AND runId = ? AND cameraId = ?"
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
        val _result: AlbumCopyRow?
        if (_stmt.step()) {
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
          _result =
              AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
