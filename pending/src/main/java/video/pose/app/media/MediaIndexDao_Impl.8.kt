package video.pose.app.media

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MediaIndexDao_Impl(
  __db: RoomDatabase,
) : MediaIndexDao {
  private val db: RoomDatabase

  override suspend fun streamInitStates(streamId: String): List<StreamPartState> {
    val _sql: String =
        "SELECT trackId, 0 AS partSequence, state, relativePath, sizeBytes, sha256Hex FROM media_assets_v2 WHERE streamId = ? AND kind = 'INIT' ORDER BY trackId ASC"
    // Room's arguments here ask for a read-only connection and no surrounding transaction.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Parameter indices are 1-based and follow the order of the ? placeholders in _sql.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, streamId)
        // Indices are hard-coded rather than looked up by name because the column list is
        // explicit. They must match the SELECT positions 0 to 5.
        val _columnIndexOfTrackId: Int = 0
        val _columnIndexOfPartSequence: Int = 1
        val _columnIndexOfState: Int = 2
        val _columnIndexOfRelativePath: Int = 3
        val _columnIndexOfSizeBytes: Int = 4
        val _columnIndexOfSha256Hex: Int = 5
        val _result: MutableList<StreamPartState> = mutableListOf()
        while (_stmt.step()) {
          val _item: StreamPartState
          val _tmpTrackId: Int
          // toInt() keeps only the low 32 bits, so a stored trackId outside the Int range wraps
          // instead of failing.
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          val _tmpPartSequence: Long
          _tmpPartSequence = _stmt.getLong(_columnIndexOfPartSequence)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256Hex: String
          _tmpSha256Hex = _stmt.getText(_columnIndexOfSha256Hex)
          _item =
              StreamPartState(_tmpTrackId,_tmpPartSequence,_tmpState,_tmpRelativePath,_tmpSizeBytes,_tmpSha256Hex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun firstPublishedPart(streamId: String, trackId: Int): StreamPartTime? {
    val _sql: String =
        "SELECT firstSampleElapsedUs, durationTicks, sealedElapsedMs FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' AND state <> 'STAGED' ORDER BY partSequence ASC LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, streamId)
        // The second ? is trackId. If the WHERE clause is reordered, these positions must move
        // with it.
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId.toLong())
        val _columnIndexOfFirstSampleElapsedUs: Int = 0
        val _columnIndexOfDurationTicks: Int = 1
        val _columnIndexOfSealedElapsedMs: Int = 2
        val _result: StreamPartTime?
        if (_stmt.step()) {
          val _tmpFirstSampleElapsedUs: Long
          _tmpFirstSampleElapsedUs = _stmt.getLong(_columnIndexOfFirstSampleElapsedUs)
          val _tmpDurationTicks: Long
          _tmpDurationTicks = _stmt.getLong(_columnIndexOfDurationTicks)
          val _tmpSealedElapsedMs: Long
          _tmpSealedElapsedMs = _stmt.getLong(_columnIndexOfSealedElapsedMs)
          _result =
              StreamPartTime(_tmpFirstSampleElapsedUs,_tmpDurationTicks,_tmpSealedElapsedMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun lastPublishedPart(streamId: String, trackId: Int): StreamPartTime? {
    val _sql: String =
        "SELECT firstSampleElapsedUs, durationTicks, sealedElapsedMs FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' AND state <> 'STAGED' ORDER BY partSequence DESC LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId.toLong())
        val _columnIndexOfFirstSampleElapsedUs: Int = 0
        val _columnIndexOfDurationTicks: Int = 1
        val _columnIndexOfSealedElapsedMs: Int = 2
        val _result: StreamPartTime?
        if (_stmt.step()) {
          val _tmpFirstSampleElapsedUs: Long
          _tmpFirstSampleElapsedUs = _stmt.getLong(_columnIndexOfFirstSampleElapsedUs)
          val _tmpDurationTicks: Long
          _tmpDurationTicks = _stmt.getLong(_columnIndexOfDurationTicks)
          val _tmpSealedElapsedMs: Long
          _tmpSealedElapsedMs = _stmt.getLong(_columnIndexOfSealedElapsedMs)
          _result =
              StreamPartTime(_tmpFirstSampleElapsedUs,_tmpDurationTicks,_tmpSealedElapsedMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun streamOfExecution(cameraId: String, executionId: Long): MediaStreamRow? {
    val _sql: String = "SELECT * FROM media_streams_v2 WHERE cameraId = ? AND executionId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, executionId)
        // SELECT * gives no fixed column order, so each index is resolved by name. A renamed or
        // dropped column throws here before any row is read.
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfExecutionId: Int = getColumnIndexOrThrow(_stmt, "executionId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCodecMime: Int = getColumnIndexOrThrow(_stmt, "codecMime")
        val _columnIndexOfAudioEnabled: Int = getColumnIndexOrThrow(_stmt, "audioEnabled")
        val _columnIndexOfBootId: Int = getColumnIndexOrThrow(_stmt, "bootId")
        val _columnIndexOfStartedElapsedMs: Int = getColumnIndexOrThrow(_stmt, "startedElapsedMs")
        val _columnIndexOfEndedElapsedMs: Int = getColumnIndexOrThrow(_stmt, "endedElapsedMs")
        val _columnIndexOfEndReason: Int = getColumnIndexOrThrow(_stmt, "endReason")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MediaStreamRow?
        if (_stmt.step()) {
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpExecutionId: Long
          _tmpExecutionId = _stmt.getLong(_columnIndexOfExecutionId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCodecMime: String
          _tmpCodecMime = _stmt.getText(_columnIndexOfCodecMime)
          val _tmpAudioEnabled: Boolean
          val _tmp: Int
          // The boolean is stored as an integer: 0 reads as false and any other value as true, so
          // 2 is also true.
          _tmp = _stmt.getLong(_columnIndexOfAudioEnabled).toInt()
          _tmpAudioEnabled = _tmp != 0
          val _tmpBootId: String
          _tmpBootId = _stmt.getText(_columnIndexOfBootId)
          val _tmpStartedElapsedMs: Long
          _tmpStartedElapsedMs = _stmt.getLong(_columnIndexOfStartedElapsedMs)
          val _tmpEndedElapsedMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedElapsedMs)) {
            _tmpEndedElapsedMs = null
          } else {
            _tmpEndedElapsedMs = _stmt.getLong(_columnIndexOfEndedElapsedMs)
          }
          val _tmpEndReason: String?
          if (_stmt.isNull(_columnIndexOfEndReason)) {
            _tmpEndReason = null
          } else {
            _tmpEndReason = _stmt.getText(_columnIndexOfEndReason)
          }
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _result =
              MediaStreamRow(_tmpStreamId,_tmpCameraId,_tmpExecutionId,_tmpStatus,_tmpCodecMime,_tmpAudioEnabled,_tmpBootId,_tmpStartedElapsedMs,_tmpEndedElapsedMs,_tmpEndReason,_tmpPayloadJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun allAssetsForStream(streamId: String): List<MediaAssetRow> {
    // There is no ORDER BY, so callers must not rely on the row order.
    val _sql: String = "SELECT * FROM media_assets_v2 WHERE streamId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        val _columnIndexOfCaptureOrdinal: Int = getColumnIndexOrThrow(_stmt, "captureOrdinal")
        val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "assetId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSegmentSequence: Int = getColumnIndexOrThrow(_stmt, "segmentSequence")
        val _columnIndexOfPartSequence: Int = getColumnIndexOrThrow(_stmt, "partSequence")
        val _columnIndexOfIndependent: Int = getColumnIndexOrThrow(_stmt, "independent")
        val _columnIndexOfDependencyStartPart: Int = getColumnIndexOrThrow(_stmt,
            "dependencyStartPart")
        val _columnIndexOfDecodeStartTicks: Int = getColumnIndexOrThrow(_stmt, "decodeStartTicks")
        val _columnIndexOfDurationTicks: Int = getColumnIndexOrThrow(_stmt, "durationTicks")
        val _columnIndexOfFirstSampleElapsedUs: Int = getColumnIndexOrThrow(_stmt,
            "firstSampleElapsedUs")
        val _columnIndexOfLastSampleElapsedUs: Int = getColumnIndexOrThrow(_stmt,
            "lastSampleElapsedUs")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256Hex: Int = getColumnIndexOrThrow(_stmt, "sha256Hex")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSealedElapsedMs: Int = getColumnIndexOrThrow(_stmt, "sealedElapsedMs")
        val _result: MutableList<MediaAssetRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaAssetRow
          val _tmpCaptureOrdinal: Long
          _tmpCaptureOrdinal = _stmt.getLong(_columnIndexOfCaptureOrdinal)
          val _tmpAssetId: String
          _tmpAssetId = _stmt.getText(_columnIndexOfAssetId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpTrackId: Int
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          // Each nullable column is checked with isNull first, so a missing sequence stays null
          // instead of becoming 0.
          val _tmpSegmentSequence: Long?
          if (_stmt.isNull(_columnIndexOfSegmentSequence)) {
            _tmpSegmentSequence = null
          } else {
            _tmpSegmentSequence = _stmt.getLong(_columnIndexOfSegmentSequence)
          }
          val _tmpPartSequence: Long?
          if (_stmt.isNull(_columnIndexOfPartSequence)) {
            _tmpPartSequence = null
          } else {
            _tmpPartSequence = _stmt.getLong(_columnIndexOfPartSequence)
          }
          val _tmpIndependent: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIndependent).toInt()
          _tmpIndependent = _tmp != 0
          val _tmpDependencyStartPart: Long?
          if (_stmt.isNull(_columnIndexOfDependencyStartPart)) {
            _tmpDependencyStartPart = null
          } else {
            _tmpDependencyStartPart = _stmt.getLong(_columnIndexOfDependencyStartPart)
          }
          val _tmpDecodeStartTicks: Long?
          if (_stmt.isNull(_columnIndexOfDecodeStartTicks)) {
            _tmpDecodeStartTicks = null
          } else {
            _tmpDecodeStartTicks = _stmt.getLong(_columnIndexOfDecodeStartTicks)
          }
          val _tmpDurationTicks: Long?
          if (_stmt.isNull(_columnIndexOfDurationTicks)) {
            _tmpDurationTicks = null
          } else {
            _tmpDurationTicks = _stmt.getLong(_columnIndexOfDurationTicks)
          }
          val _tmpFirstSampleElapsedUs: Long?
          if (_stmt.isNull(_columnIndexOfFirstSampleElapsedUs)) {
            _tmpFirstSampleElapsedUs = null
          } else {
            _tmpFirstSampleElapsedUs = _stmt.getLong(_columnIndexOfFirstSampleElapsedUs)
          }
          val _tmpLastSampleElapsedUs: Long?
          if (_stmt.isNull(_columnIndexOfLastSampleElapsedUs)) {
            _tmpLastSampleElapsedUs = null
          } else {
            _tmpLastSampleElapsedUs = _stmt.getLong(_columnIndexOfLastSampleElapsedUs)
          }
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256Hex: String
          _tmpSha256Hex = _stmt.getText(_columnIndexOfSha256Hex)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpSealedElapsedMs: Long
          _tmpSealedElapsedMs = _stmt.getLong(_columnIndexOfSealedElapsedMs)
          _item =
              MediaAssetRow(_tmpCaptureOrdinal,_tmpAssetId,_tmpStreamId,_tmpTrackId,_tmpKind,_tmpSegmentSequence,_tmpPartSequence,_tmpIndependent,_tmpDependencyStartPart,_tmpDecodeStartTicks,_tmpDurationTicks,_tmpFirstSampleElapsedUs,_tmpLastSampleElapsedUs,_tmpRelativePath,_tmpSizeBytes,_tmpSha256Hex,_tmpState,_tmpSealedElapsedMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun assetCountForStream(streamId: String): Int {
    // COUNT(*) always yields exactly one row, so the else branch below returns 0 only if step()
    // finds nothing.
    val _sql: String = "SELECT COUNT(*) FROM media_assets_v2 WHERE streamId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, streamId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun unreceiptedAssetCountForStream(streamId: String): Int {
    // The LEFT JOIN keeps assets that have no intent row, and o.receiptId is NULL for them. Both
    // missing intents and intents without a receipt are counted. An asset with several unreceipted
    // intent rows adds one per such row.
    val _sql: String =
        """
        |SELECT COUNT(*) FROM media_assets_v2 a LEFT JOIN original_upload_intents_v2 o ON o.assetId = a.assetId
        |        WHERE a.streamId = ? AND o.receiptId IS NULL
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, streamId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count is narrowed to Int. Counts past Int.MAX_VALUE would wrap.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun assetIdsForStream(
    streamId: String,
    after: String,
    limit: Int,
  ): List<String> {
    // Keyset paging: pass the last assetId of one page as `after` for the next. For example, ids
    // a, b, c with after = "a" and limit = 1 give [b], and the next call with after = "b" gives
    // [c]. An empty list means there are no more pages.
    val _sql: String =
        "SELECT assetId FROM media_assets_v2 WHERE streamId = ? AND assetId > ? ORDER BY assetId LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindText(_argIndex, after)
        _argIndex = 3
        // SQLite treats a negative LIMIT as no limit, so a negative `limit` returns every
        // remaining id.
        _stmt.bindLong(_argIndex, limit.toLong())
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
