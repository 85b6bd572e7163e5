package video.pose.app.media

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "SpreadOperator")
@Generated("androidx.room.RoomProcessor")
internal class MediaIndexDao_Impl(
  private val __db: RoomDatabase,
) : MediaIndexDao {
  override suspend fun sealedParts(
    streamId: String,
    trackId: Int,
    fromSeq: Long,
    throughSeq: Long,
    limit: Int,
  ): List<MediaAssetRow> {
    val _sql: String = "SELECT * FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' AND state IN ('SEALED', 'VERIFIED') AND partSequence >= ? AND partSequence <= ? ORDER BY partSequence ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, fromSeq)
        _argIndex = 4
        _stmt.bindLong(_argIndex, throughSeq)
        _argIndex = 5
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

  override suspend fun lastSealedPart(
    streamId: String,
    trackId: Int,
    before: Long,
  ): Long? {
    val _sql: String = "SELECT MAX(partSequence) FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' AND state IN ('SEALED', 'VERIFIED') AND partSequence < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, before)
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

  override suspend fun partTimings(
    streamId: String,
    trackId: Int,
    afterPart: Long,
    limit: Int,
  ): List<PartTimingRow> {
    val _sql: String = "SELECT a.partSequence AS partSequence, t.provenance AS provenance, t.policyVersion AS policyVersion, t.errorBoundUs AS errorBoundUs, t.reason AS reason FROM media_assets_v2 AS a LEFT JOIN media_asset_timing_v2 AS t ON t.assetId = a.assetId WHERE a.streamId = ? AND a.trackId = ? AND a.kind = 'PART' AND a.partSequence > ? ORDER BY a.partSequence ASC LIMIT ?"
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
        val _columnIndexOfPartSequence: Int = 0
        val _columnIndexOfProvenance: Int = 1
        val _columnIndexOfPolicyVersion: Int = 2
        val _columnIndexOfErrorBoundUs: Int = 3
        val _columnIndexOfReason: Int = 4
        val _result: MutableList<PartTimingRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PartTimingRow
          val _tmpPartSequence: Long
          _tmpPartSequence = _stmt.getLong(_columnIndexOfPartSequence)
          val _tmpProvenance: String?
          if (_stmt.isNull(_columnIndexOfProvenance)) {
            _tmpProvenance = null
          } else {
            _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          }
          val _tmpPolicyVersion: Int?
          if (_stmt.isNull(_columnIndexOfPolicyVersion)) {
            _tmpPolicyVersion = null
          } else {
            _tmpPolicyVersion = _stmt.getLong(_columnIndexOfPolicyVersion).toInt()
          }
          val _tmpErrorBoundUs: Long?
          if (_stmt.isNull(_columnIndexOfErrorBoundUs)) {
            _tmpErrorBoundUs = null
          } else {
            _tmpErrorBoundUs = _stmt.getLong(_columnIndexOfErrorBoundUs)
          }
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          _item = PartTimingRow(_tmpPartSequence,_tmpProvenance,_tmpPolicyVersion,_tmpErrorBoundUs,_tmpReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun partCount(streamId: String, trackId: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId.toLong())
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

  override suspend fun tracks(streamId: String): List<MediaTrackRow> {
    val _sql: String = "SELECT * FROM media_tracks_v2 WHERE streamId = ? ORDER BY trackId ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCodecs: Int = getColumnIndexOrThrow(_stmt, "codecs")
        val _columnIndexOfTimescale: Int = getColumnIndexOrThrow(_stmt, "timescale")
        val _columnIndexOfInitAssetId: Int = getColumnIndexOrThrow(_stmt, "initAssetId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<MediaTrackRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaTrackRow
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpTrackId: Int
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCodecs: String
          _tmpCodecs = _stmt.getText(_columnIndexOfCodecs)
          val _tmpTimescale: Long
          _tmpTimescale = _stmt.getLong(_columnIndexOfTimescale)
          val _tmpInitAssetId: String
          _tmpInitAssetId = _stmt.getText(_columnIndexOfInitAssetId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              MediaTrackRow(_tmpStreamId,_tmpTrackId,_tmpKind,_tmpCodecs,_tmpTimescale,_tmpInitAssetId,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun streamTrackParts(streamId: String): List<StreamTrackParts> {
    val _sql: String = "SELECT trackId, MAX(partSequence) AS lastPart, COUNT(*) AS partCount, COALESCE(SUM(CASE WHEN state = 'STAGED' THEN 1 ELSE 0 END), 0) AS stagedCount FROM media_assets_v2 WHERE streamId = ? AND kind = 'PART' GROUP BY trackId ORDER BY trackId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        val _columnIndexOfTrackId: Int = 0
        val _columnIndexOfLastPart: Int = 1
        val _columnIndexOfPartCount: Int = 2
        val _columnIndexOfStagedCount: Int = 3
        val _result: MutableList<StreamTrackParts> = mutableListOf()
        while (_stmt.step()) {
          val _item: StreamTrackParts
          val _tmpTrackId: Int
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          val _tmpLastPart: Long
          _tmpLastPart = _stmt.getLong(_columnIndexOfLastPart)
          val _tmpPartCount: Long
          _tmpPartCount = _stmt.getLong(_columnIndexOfPartCount)
          val _tmpStagedCount: Long
          _tmpStagedCount = _stmt.getLong(_columnIndexOfStagedCount)
          _item = StreamTrackParts(_tmpTrackId,_tmpLastPart,_tmpPartCount,_tmpStagedCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun streamPartStates(streamId: String, trackId: Int): List<StreamPartState> {
    val _sql: String = "SELECT trackId, partSequence, state, relativePath, sizeBytes, sha256Hex FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' ORDER BY partSequence ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId.toLong())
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
