package video.pose.app.album

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

// Read queries of the album DAO, each run through Room's suspending helper, mapping the result
// rows to their types.
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class AlbumDao_Impl(
  __db: RoomDatabase,
) : AlbumDao {
  private val __db: RoomDatabase

  public override suspend fun leastUsedOf(
    owner: String,
    cameras: List<String>,
    limit: Int,
  ): List<AlbumCopyRow> {
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM album_copies_v2 WHERE owner = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND state = 'OFFLINE' AND cameraId IN (")
    val _inputSize = cameras.size
    // The IN list gets one placeholder per camera, so the SQL text changes with the list size and
    // is rebuilt on every call.
    appendPlaceholders(_stringBuilder, _inputSize)
    // The tie-breakers after usedAt give rows with equal usedAt a fixed order, so the same inputs
    // with the same table contents always return the same rows under LIMIT.
    _stringBuilder.append(") ORDER BY usedAt, sessionId, runId, cameraId LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    // The two flags ask for a read-only connection with no transaction around the query.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        for (_item: String in cameras) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Bind positions follow the built SQL: owner at 1, the cameras at 2 through 1 + n, and the
        // limit last at 2 + n. With three cameras the limit goes to 5.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        // SELECT * is resolved by column name, so the table's column order does not matter, but a
        // missing column throws here before any row is read.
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
          // Booleans are stored as integers, and any nonzero value reads as true.
          _tmpWanted = _stmt.getLong(_columnIndexOfWanted).toInt() != 0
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
          // The stored 64-bit value is narrowed with toInt, so values outside the Int range wrap
          // instead of failing.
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
          _tmpPartial = _stmt.getLong(_columnIndexOfPartial).toInt() != 0
          val _tmpThumbnail: Boolean
          _tmpThumbnail = _stmt.getLong(_columnIndexOfThumbnail).toInt() != 0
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
          _item_1 =
              AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copyTotals(owner: String): AlbumCopyTotals {
    // An aggregate with no GROUP BY always yields exactly one row. SUM over no matching rows is
    // NULL, so COALESCE turns it into 0. Only copies with bytes above zero are counted.
    val _sql: String =
        "SELECT COUNT(*) AS n, COALESCE(SUM(bytes), 0) AS bytes FROM album_copies_v2 WHERE owner = ? AND bytes > 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        // The select list is explicit, so columns are read by position rather than looked up by
        // name.
        val _columnIndexOfN: Int = 0
        val _columnIndexOfBytes: Int = 1
        val _result: AlbumCopyTotals
        if (_stmt.step()) {
          val _tmpN: Long
          _tmpN = _stmt.getLong(_columnIndexOfN)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          _result = AlbumCopyTotals(_tmpN,_tmpBytes)
        } else {
          // The aggregate always returns a row, so this branch is reached only if the query no
          // longer has that shape.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'video.pose.app.album.AlbumCopyTotals'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copiesOfStream(
    owner: String,
    cameraId: String,
    streamId: String,
    sessionId: String,
    runId: String,
    limit: Int,
  ): List<AlbumCopyStreamRow> {
    val _sql: String =
        "SELECT * FROM album_copy_streams_v2 WHERE owner = ? AND cameraId = ? AND streamId = ? AND (sessionId, runId) > (?, ?) ORDER BY sessionId, runId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 3
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 4
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 5
        _stmt.bindText(_argIndex, runId)
        _argIndex = 6
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _result: MutableList<AlbumCopyStreamRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumCopyStreamRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          _item =
              AlbumCopyStreamRow(_tmpOwner,_tmpCameraId,_tmpStreamId,_tmpSessionId,_tmpRunId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun streamAuthority(
    owner: String,
    cameraId: String,
    streamId: String,
  ): AlbumStreamAuthorityRow? {
    val _sql: String =
        "SELECT * FROM album_stream_authority_v2 WHERE owner = ? AND cameraId = ? AND streamId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 3
        _stmt.bindText(_argIndex, streamId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfVetoed: Int = getColumnIndexOrThrow(_stmt, "vetoed")
        val _result: AlbumStreamAuthorityRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpVetoed: Boolean
          _tmpVetoed = _stmt.getLong(_columnIndexOfVetoed).toInt() != 0
          _result =
              AlbumStreamAuthorityRow(_tmpOwner,_tmpCameraId,_tmpStreamId,_tmpEpoch,_tmpVetoed)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun peers(): List<AlbumPeer> {
    val _sql: String =
        "SELECT peerDeviceId, exchangeId, displayName, revokedAt FROM trusted_peers_v2"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPeerDeviceId: Int = 0
        val _columnIndexOfExchangeId: Int = 1
        val _columnIndexOfDisplayName: Int = 2
        val _columnIndexOfRevokedAt: Int = 3
        val _result: MutableList<AlbumPeer> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumPeer
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          _item = AlbumPeer(_tmpPeerDeviceId,_tmpExchangeId,_tmpDisplayName,_tmpRevokedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun newestPlan(riderDeviceId: String): Long? {
    val _sql: String =
        "SELECT localOrder FROM rider_plans_v2 WHERE riderDeviceId = ? ORDER BY localOrder DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, riderDeviceId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun plansSince(
    riderDeviceId: String,
    after: Long,
    limit: Int,
  ): List<AlbumPlanHead> {
    val _sql: String =
        "SELECT localOrder, sessionId, runId, payloadJson FROM rider_plans_v2 WHERE riderDeviceId = ? AND localOrder > ? ORDER BY localOrder LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, riderDeviceId)
        _argIndex = 2
        // after is bound as a 64-bit integer, so it compares against localOrder exactly.
        _stmt.bindLong(_argIndex, after)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfLocalOrder: Int = 0
        val _columnIndexOfSessionId: Int = 1
        val _columnIndexOfRunId: Int = 2
        val _columnIndexOfPayloadJson: Int = 3
        val _result: MutableList<AlbumPlanHead> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumPlanHead
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item = AlbumPlanHead(_tmpLocalOrder,_tmpSessionId,_tmpRunId,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun planRow(
    riderDeviceId: String,
    sessionId: String,
    runId: String,
  ): AlbumPlanHead? {
    val _sql: String =
        "SELECT localOrder, sessionId, runId, payloadJson FROM rider_plans_v2 WHERE sessionId = ? AND runId = ? AND riderDeviceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binding follows the placeholder order in the SQL (sessionId, runId, riderDeviceId), not
        // the order of the method parameters.
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, runId)
        _argIndex = 3
        _stmt.bindText(_argIndex, riderDeviceId)
        val _columnIndexOfLocalOrder: Int = 0
        val _columnIndexOfSessionId: Int = 1
        val _columnIndexOfRunId: Int = 2
        val _columnIndexOfPayloadJson: Int = 3
        val _result: AlbumPlanHead?
        if (_stmt.step()) {
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _result = AlbumPlanHead(_tmpLocalOrder,_tmpSessionId,_tmpRunId,_tmpPayloadJson)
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
