package video.pose.app.media

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated

// Room-generated implementation of MediaIndexDao.
@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
class MediaIndexDao_Impl(
  __db: RoomDatabase,
) : MediaIndexDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  override suspend fun pathStates(paths: List<String>): List<AssetPathState> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT relativePath, state FROM media_assets_v2 WHERE relativePath IN (")
    val _inputSize: Int = paths.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in paths) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfRelativePath: Int = 0
        val _columnIndexOfState: Int = 1
        val _result: MutableList<AssetPathState> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: AssetPathState
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          _item_1 = AssetPathState(_tmpRelativePath,_tmpState)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun recoveryCursor(cameraId: String): MediaRecoveryCursorRow? {
    val _sql: String = "SELECT * FROM media_recovery_cursors_v2 WHERE cameraId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStagedAfterOrdinal: Int = getColumnIndexOrThrow(_stmt, "stagedAfterOrdinal")
        val _result: MediaRecoveryCursorRow?
        if (_stmt.step()) {
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStagedAfterOrdinal: Long
          _tmpStagedAfterOrdinal = _stmt.getLong(_columnIndexOfStagedAfterOrdinal)
          _result = MediaRecoveryCursorRow(_tmpCameraId,_tmpStagedAfterOrdinal)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun parts(
    streamId: String,
    trackId: Int,
    afterPart: Long,
    limit: Int,
  ): List<MediaAssetRow> {
    val _sql: String = "SELECT * FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' AND partSequence > ? ORDER BY partSequence ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, afterPart)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCaptureOrdinal: Int = getColumnIndexOrThrow(_stmt, "captureOrdinal")
        val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "assetId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSegmentSequence: Int = getColumnIndexOrThrow(_stmt, "segmentSequence")
        val _columnIndexOfPartSequence: Int = getColumnIndexOrThrow(_stmt, "partSequence")
        val _columnIndexOfIndependent: Int = getColumnIndexOrThrow(_stmt, "independent")
        val _columnIndexOfDependencyStartPart: Int = getColumnIndexOrThrow(_stmt, "dependencyStartPart")
        val _columnIndexOfDecodeStartTicks: Int = getColumnIndexOrThrow(_stmt, "decodeStartTicks")
        val _columnIndexOfDurationTicks: Int = getColumnIndexOrThrow(_stmt, "durationTicks")
        val _columnIndexOfFirstSampleElapsedUs: Int = getColumnIndexOrThrow(_stmt, "firstSampleElapsedUs")
        val _columnIndexOfLastSampleElapsedUs: Int = getColumnIndexOrThrow(_stmt, "lastSampleElapsedUs")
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIndependent).toInt()
          val _tmpIndependent: Boolean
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
          _item = MediaAssetRow(_tmpCaptureOrdinal,_tmpAssetId,_tmpStreamId,_tmpTrackId,_tmpKind,_tmpSegmentSequence,_tmpPartSequence,_tmpIndependent,_tmpDependencyStartPart,_tmpDecodeStartTicks,_tmpDurationTicks,_tmpFirstSampleElapsedUs,_tmpLastSampleElapsedUs,_tmpRelativePath,_tmpSizeBytes,_tmpSha256Hex,_tmpState,_tmpSealedElapsedMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun sealedPartsReaching(
    streamId: String,
    trackId: Int,
    fromUs: Long,
    limit: Int,
  ): List<MediaAssetRow> {
    val _sql: String = "SELECT * FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' AND state IN ('SEALED', 'VERIFIED') AND lastSampleElapsedUs >= ? ORDER BY partSequence ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, fromUs)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCaptureOrdinal: Int = getColumnIndexOrThrow(_stmt, "captureOrdinal")
        val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "assetId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSegmentSequence: Int = getColumnIndexOrThrow(_stmt, "segmentSequence")
        val _columnIndexOfPartSequence: Int = getColumnIndexOrThrow(_stmt, "partSequence")
        val _columnIndexOfIndependent: Int = getColumnIndexOrThrow(_stmt, "independent")
        val _columnIndexOfDependencyStartPart: Int = getColumnIndexOrThrow(_stmt, "dependencyStartPart")
        val _columnIndexOfDecodeStartTicks: Int = getColumnIndexOrThrow(_stmt, "decodeStartTicks")
        val _columnIndexOfDurationTicks: Int = getColumnIndexOrThrow(_stmt, "durationTicks")
        val _columnIndexOfFirstSampleElapsedUs: Int = getColumnIndexOrThrow(_stmt, "firstSampleElapsedUs")
        val _columnIndexOfLastSampleElapsedUs: Int = getColumnIndexOrThrow(_stmt, "lastSampleElapsedUs")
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIndependent).toInt()
          val _tmpIndependent: Boolean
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
          _item = MediaAssetRow(_tmpCaptureOrdinal,_tmpAssetId,_tmpStreamId,_tmpTrackId,_tmpKind,_tmpSegmentSequence,_tmpPartSequence,_tmpIndependent,_tmpDependencyStartPart,_tmpDecodeStartTicks,_tmpDurationTicks,_tmpFirstSampleElapsedUs,_tmpLastSampleElapsedUs,_tmpRelativePath,_tmpSizeBytes,_tmpSha256Hex,_tmpState,_tmpSealedElapsedMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

}
