package video.pose.app.media

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class MediaIndexDao_Impl(
  __db: RoomDatabase,
) : MediaIndexDao {
  private val __db: RoomDatabase

  /**
   * Loads the media asset row for one assetId, or null when none exists. Nullable columns map to
   * null, and every other column is read as a required value.
   */
  override suspend fun assetByAssetId(assetId: String): MediaAssetRow? {
    val _sql: String = "SELECT * FROM media_assets_v2 WHERE assetId = ?"
    // The read runs on a read-only connection (true) without opening a transaction (false). Each
    // lookup here is a single SELECT, so it needs neither writes nor a multi-statement snapshot.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indexes start at 1, not 0.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
        // Column positions are looked up by name after prepare and before step. If the table lacks
        // a column, the lookup throws here, before any row is read, so SELECT * never maps values
        // to shifted fields.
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
        val _result: MediaAssetRow?
        if (_stmt.step()) {
          val _tmpCaptureOrdinal: Long
          _tmpCaptureOrdinal = _stmt.getLong(_columnIndexOfCaptureOrdinal)
          val _tmpAssetId: String
          _tmpAssetId = _stmt.getText(_columnIndexOfAssetId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpTrackId: Int
          // toInt keeps only the low 32 bits. A stored 4294967297 comes back as trackId 1.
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
          // Any nonzero stored value reads as true: 1 and 2 both give true, and 0 gives false. The
          // value is narrowed to Int first, so 4294967296 becomes 0 and reads as false.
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
          // Arguments are passed by position. Two adjacent values of the same type, such as
          // assetId and streamId, would be swapped without any error if this order drifted from
          // the MediaAssetRow parameters.
          _result = MediaAssetRow(_tmpCaptureOrdinal,_tmpAssetId,_tmpStreamId,_tmpTrackId,_tmpKind,_tmpSegmentSequence,_tmpPartSequence,_tmpIndependent,_tmpDependencyStartPart,_tmpDecodeStartTicks,_tmpDurationTicks,_tmpFirstSampleElapsedUs,_tmpLastSampleElapsedUs,_tmpRelativePath,_tmpSizeBytes,_tmpSha256Hex,_tmpState,_tmpSealedElapsedMs)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed on every path, including when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Loads the upload intent for one assetId, or null when none exists. All receipt fields,
   * location, expectedCrc64 and lastError may be NULL. Only assetId, state, revision and attempt
   * are required.
   */
  override suspend fun originalUploadIntent(assetId: String): OriginalUploadIntentRow? {
    val _sql: String = "SELECT * FROM original_upload_intents_v2 WHERE assetId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
        val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "assetId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfExpectedCrc64: Int = getColumnIndexOrThrow(_stmt, "expectedCrc64")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfReceiptOwner: Int = getColumnIndexOrThrow(_stmt, "receiptOwner")
        val _columnIndexOfReceiptIdentityDigest: Int = getColumnIndexOrThrow(_stmt, "receiptIdentityDigest")
        val _columnIndexOfReceiptObjectKey: Int = getColumnIndexOrThrow(_stmt, "receiptObjectKey")
        val _columnIndexOfReceiptCrc64: Int = getColumnIndexOrThrow(_stmt, "receiptCrc64")
        val _columnIndexOfReceiptVerifiedBy: Int = getColumnIndexOrThrow(_stmt, "receiptVerifiedBy")
        val _columnIndexOfReceiptVerifiedAtMs: Int = getColumnIndexOrThrow(_stmt, "receiptVerifiedAtMs")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfReceiptLocation: Int = getColumnIndexOrThrow(_stmt, "receiptLocation")
        val _columnIndexOfReceiptEtag: Int = getColumnIndexOrThrow(_stmt, "receiptEtag")
        val _result: OriginalUploadIntentRow?
        if (_stmt.step()) {
          val _tmpAssetId: String
          _tmpAssetId = _stmt.getText(_columnIndexOfAssetId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpAttempt: Long
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt)
          val _tmpExpectedCrc64: String?
          if (_stmt.isNull(_columnIndexOfExpectedCrc64)) {
            _tmpExpectedCrc64 = null
          } else {
            _tmpExpectedCrc64 = _stmt.getText(_columnIndexOfExpectedCrc64)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpReceiptId: String?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          }
          val _tmpReceiptOwner: String?
          if (_stmt.isNull(_columnIndexOfReceiptOwner)) {
            _tmpReceiptOwner = null
          } else {
            _tmpReceiptOwner = _stmt.getText(_columnIndexOfReceiptOwner)
          }
          val _tmpReceiptIdentityDigest: String?
          if (_stmt.isNull(_columnIndexOfReceiptIdentityDigest)) {
            _tmpReceiptIdentityDigest = null
          } else {
            _tmpReceiptIdentityDigest = _stmt.getText(_columnIndexOfReceiptIdentityDigest)
          }
          val _tmpReceiptObjectKey: String?
          if (_stmt.isNull(_columnIndexOfReceiptObjectKey)) {
            _tmpReceiptObjectKey = null
          } else {
            _tmpReceiptObjectKey = _stmt.getText(_columnIndexOfReceiptObjectKey)
          }
          val _tmpReceiptCrc64: String?
          if (_stmt.isNull(_columnIndexOfReceiptCrc64)) {
            _tmpReceiptCrc64 = null
          } else {
            _tmpReceiptCrc64 = _stmt.getText(_columnIndexOfReceiptCrc64)
          }
          val _tmpReceiptVerifiedBy: String?
          if (_stmt.isNull(_columnIndexOfReceiptVerifiedBy)) {
            _tmpReceiptVerifiedBy = null
          } else {
            _tmpReceiptVerifiedBy = _stmt.getText(_columnIndexOfReceiptVerifiedBy)
          }
          val _tmpReceiptVerifiedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfReceiptVerifiedAtMs)) {
            _tmpReceiptVerifiedAtMs = null
          } else {
            _tmpReceiptVerifiedAtMs = _stmt.getLong(_columnIndexOfReceiptVerifiedAtMs)
          }
          val _tmpLocation: String?
          if (_stmt.isNull(_columnIndexOfLocation)) {
            _tmpLocation = null
          } else {
            _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          }
          val _tmpReceiptLocation: String?
          if (_stmt.isNull(_columnIndexOfReceiptLocation)) {
            _tmpReceiptLocation = null
          } else {
            _tmpReceiptLocation = _stmt.getText(_columnIndexOfReceiptLocation)
          }
          val _tmpReceiptEtag: String?
          if (_stmt.isNull(_columnIndexOfReceiptEtag)) {
            _tmpReceiptEtag = null
          } else {
            _tmpReceiptEtag = _stmt.getText(_columnIndexOfReceiptEtag)
          }
          _result = OriginalUploadIntentRow(_tmpAssetId,_tmpState,_tmpRevision,_tmpAttempt,_tmpExpectedCrc64,_tmpLastError,_tmpReceiptId,_tmpReceiptOwner,_tmpReceiptIdentityDigest,_tmpReceiptObjectKey,_tmpReceiptCrc64,_tmpReceiptVerifiedBy,_tmpReceiptVerifiedAtMs,_tmpLocation,_tmpReceiptLocation,_tmpReceiptEtag)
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
   * Loads the timing record for one assetId, or null when none exists.
   */
  override suspend fun assetTiming(assetId: String): MediaAssetTimingRow? {
    val _sql: String = "SELECT * FROM media_asset_timing_v2 WHERE assetId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
        val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "assetId")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _columnIndexOfPolicyVersion: Int = getColumnIndexOrThrow(_stmt, "policyVersion")
        val _columnIndexOfErrorBoundUs: Int = getColumnIndexOrThrow(_stmt, "errorBoundUs")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _result: MediaAssetTimingRow?
        if (_stmt.step()) {
          val _tmpAssetId: String
          _tmpAssetId = _stmt.getText(_columnIndexOfAssetId)
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          val _tmpPolicyVersion: Int
          // policyVersion is stored as a 64-bit integer and narrowed to Int, keeping only the low
          // 32 bits.
          _tmpPolicyVersion = _stmt.getLong(_columnIndexOfPolicyVersion).toInt()
          // errorBoundUs and reason may be NULL and stay null instead of becoming 0 or empty.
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
          _result = MediaAssetTimingRow(_tmpAssetId,_tmpProvenance,_tmpPolicyVersion,_tmpErrorBoundUs,_tmpReason)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun untrustedAssetCount(streamId: String, reason: String): Int {
    // The inner join skips timing rows whose assetId has no row in media_assets_v2. The provenance
    // is fixed to the literal 'untrusted'. The reason is compared with =, so timing rows with a
    // NULL reason are never counted.
    val _sql: String =
        "SELECT COUNT(*) FROM media_asset_timing_v2 AS t INNER JOIN media_assets_v2 AS a ON a.assetId = t.assetId WHERE a.streamId = ? AND t.provenance = 'untrusted' AND t.reason = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        // Parameters are bound by position: streamId fills the first ?, reason the second.
        _argIndex = 2
        _stmt.bindText(_argIndex, reason)
        val _result: Int
        // COUNT(*) returns exactly one row even when nothing matches, so that row carries 0. The
        // else branch yields 0 as well.
        if (_stmt.step()) {
          val _tmp: Int
          // The count column has no name to look up, so it is read by its position 0. A count
          // above Int.MAX_VALUE would wrap when narrowed.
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

  /**
   * Loads the invalid-timing marker for one stream, or null when the stream has none. All three
   * columns are read as required values.
   */
  override suspend fun streamTimingInvalid(streamId: String): MediaStreamTimingInvalidRow? {
    val _sql: String = "SELECT * FROM media_stream_timing_invalid_v2 WHERE streamId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfRecordedElapsedMs: Int = getColumnIndexOrThrow(_stmt, "recordedElapsedMs")
        val _result: MediaStreamTimingInvalidRow?
        if (_stmt.step()) {
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpRecordedElapsedMs: Long
          _tmpRecordedElapsedMs = _stmt.getLong(_columnIndexOfRecordedElapsedMs)
          _result = MediaStreamTimingInvalidRow(_tmpStreamId,_tmpReason,_tmpRecordedElapsedMs)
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
