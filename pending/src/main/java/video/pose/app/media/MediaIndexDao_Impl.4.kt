package video.pose.app.media

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

// Read queries that return timing-invalid streams, acknowledgements, final
// stream timings, pending and attention original uploads, and runnable
// original ids, each run through Room's suspending database helper.
@Suppress("UNCHECKED_CAST", "LocalVariableName", "SpellCheckingInspection")
public class MediaIndexDao_Impl(
  private val __db: RoomDatabase,
) : MediaIndexDao {
  override suspend fun unacknowledgedStreamTimingInvalids(after: String, limit: Int):
      List<MediaStreamTimingInvalidRow> {
    // This is keyset paging on streamId, compared as text. Pass the last streamId of the previous
    // page as after, and the strict > keeps it from repeating. Streams with an ack row never
    // appear, so acknowledging shrinks later pages.
    val _sql: String =
        "SELECT i.* FROM media_stream_timing_invalid_v2 i WHERE i.streamId > ? AND NOT EXISTS (SELECT 1 FROM media_stream_timing_invalid_ack_v2 a WHERE a.streamId = i.streamId) ORDER BY i.streamId LIMIT ?"
    // Room runs this as a read-only call outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite bind positions start at 1. Position 1 is the cursor and position 2 is the limit.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, after)
        _argIndex = 2
        // SQLite treats a negative LIMIT as no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column lookup throws if the result lacks the column. The finally block still closes the
        // statement.
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfRecordedElapsedMs: Int = getColumnIndexOrThrow(_stmt, "recordedElapsedMs")
        val _result: MutableList<MediaStreamTimingInvalidRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaStreamTimingInvalidRow
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpRecordedElapsedMs: Long
          _tmpRecordedElapsedMs = _stmt.getLong(_columnIndexOfRecordedElapsedMs)
          _item = MediaStreamTimingInvalidRow(_tmpStreamId,_tmpReason,_tmpRecordedElapsedMs)
          _result.add(_item)
        }
        _result
      } finally {
        // This runs on success and on any throw, so a statement never outlives the block.
        _stmt.close()
      }
    }
  }

  /**
   * A missing ack yields null. Only the first matching row is read.
   */
  override suspend fun streamTimingInvalidAck(streamId: String): MediaStreamTimingInvalidAckRow? {
    val _sql: String = "SELECT * FROM media_stream_timing_invalid_ack_v2 WHERE streamId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, streamId)
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfAcknowledgedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "acknowledgedAtEpochMs")
        val _result: MediaStreamTimingInvalidAckRow?
        if (_stmt.step()) {
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpAcknowledgedAtEpochMs: Long
          _tmpAcknowledgedAtEpochMs = _stmt.getLong(_columnIndexOfAcknowledgedAtEpochMs)
          _result = MediaStreamTimingInvalidAckRow(_tmpStreamId,_tmpAcknowledgedAtEpochMs)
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
   * COUNT(*) always yields exactly one row, so the 0 fallback only covers a step that returns no
   * row.
   */
  override suspend fun streamTimingInvalidAckCount(): Long {
    val _sql: String = "SELECT COUNT(*) FROM media_stream_timing_invalid_ack_v2"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This returns null when the stream has no final timing row.
   */
  override suspend fun streamTimingFinal(streamId: String): MediaStreamTimingFinalRow? {
    val _sql: String = "SELECT * FROM media_stream_timing_final_v2 WHERE streamId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, streamId)
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfFinalisedElapsedMs: Int = getColumnIndexOrThrow(_stmt,
            "finalisedElapsedMs")
        val _result: MediaStreamTimingFinalRow?
        if (_stmt.step()) {
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpFinalisedElapsedMs: Long
          _tmpFinalisedElapsedMs = _stmt.getLong(_columnIndexOfFinalisedElapsedMs)
          _result = MediaStreamTimingFinalRow(_tmpStreamId,_tmpFinalisedElapsedMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun pendingOriginalUploads(afterOrdinal: Long, limit: Int):
      List<PendingOriginalUploadRow> {
    // States FAILED_SOURCE and REMOTE_CONFLICT are included here, unlike runnableOriginalIds. The
    // inner join on media_tracks_v2 drops any asset with no matching track row. Page by passing
    // the last captureOrdinal returned as afterOrdinal.
    val _sql: String =
        "SELECT a.*, t.initAssetId AS initAssetId FROM original_upload_intents_v2 AS u JOIN media_assets_v2 AS a ON a.assetId = u.assetId JOIN media_tracks_v2 AS t ON t.streamId = a.streamId AND t.trackId = a.trackId WHERE u.state IN ('PENDING', 'UPLOADING', 'FAILED_SOURCE', 'REMOTE_CONFLICT') AND a.state = 'SEALED' AND a.captureOrdinal > ? ORDER BY a.captureOrdinal ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, afterOrdinal)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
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
        // initAssetId comes from the track alias in the select list and is read separately from
        // the asset columns.
        val _columnIndexOfInitAssetId: Int = getColumnIndexOrThrow(_stmt, "initAssetId")
        val _result: MutableList<PendingOriginalUploadRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingOriginalUploadRow
          val _tmpInitAssetId: String
          _tmpInitAssetId = _stmt.getText(_columnIndexOfInitAssetId)
          val _tmpAsset: MediaAssetRow
          val _tmpCaptureOrdinal: Long
          _tmpCaptureOrdinal = _stmt.getLong(_columnIndexOfCaptureOrdinal)
          val _tmpAssetId: String
          _tmpAssetId = _stmt.getText(_columnIndexOfAssetId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpTrackId: Int
          // trackId is stored as an integer and narrowed to Int. Values outside Int range would
          // wrap.
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          // A null column maps to a null field rather than 0, so absence stays distinguishable.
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
          // Any nonzero stored value reads as true.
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
          _tmpAsset =
              MediaAssetRow(_tmpCaptureOrdinal,_tmpAssetId,_tmpStreamId,_tmpTrackId,_tmpKind,_tmpSegmentSequence,_tmpPartSequence,_tmpIndependent,_tmpDependencyStartPart,_tmpDecodeStartTicks,_tmpDurationTicks,_tmpFirstSampleElapsedUs,_tmpLastSampleElapsedUs,_tmpRelativePath,_tmpSizeBytes,_tmpSha256Hex,_tmpState,_tmpSealedElapsedMs)
          _item = PendingOriginalUploadRow(_tmpAsset,_tmpInitAssetId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun runnableOriginalIds(limit: Int): List<String> {
    // Imported streams (bootId 'import') sort after all others. An imported asset is left out
    // entirely while its camera has any interval execution in ACCEPTED or PENDING_TIME. Non-import
    // assets are never held back by that check.
    val _sql: String =
        "SELECT a.assetId FROM original_upload_intents_v2 AS u JOIN media_assets_v2 AS a ON a.assetId = u.assetId JOIN media_tracks_v2 AS t ON t.streamId = a.streamId AND t.trackId = a.trackId JOIN media_streams_v2 AS s ON s.streamId = a.streamId WHERE u.state IN ('PENDING', 'UPLOADING') AND a.state = 'SEALED' AND (s.bootId != 'import' OR NOT EXISTS (SELECT 1 FROM interval_executions_v2 AS e WHERE e.cameraId = s.cameraId AND e.status IN ('ACCEPTED', 'PENDING_TIME'))) ORDER BY CASE WHEN s.bootId = 'import' THEN 1 ELSE 0 END, CASE WHEN a.captureOrdinal = (SELECT MIN(h.captureOrdinal) FROM original_upload_intents_v2 AS hu JOIN media_assets_v2 AS h ON h.assetId = hu.assetId JOIN media_streams_v2 AS hs ON hs.streamId = h.streamId WHERE hu.state IN ('PENDING', 'UPLOADING') AND h.state = 'SEALED' AND hs.bootId != 'import') THEN 0 WHEN a.streamId = (SELECT n.streamId FROM original_upload_intents_v2 AS nu JOIN media_assets_v2 AS n ON n.assetId = nu.assetId JOIN media_streams_v2 AS ns ON ns.streamId = n.streamId WHERE nu.state IN ('PENDING', 'UPLOADING') AND n.state = 'SEALED' AND ns.bootId != 'import' ORDER BY n.captureOrdinal DESC LIMIT 1) THEN 1 ELSE 2 END, CASE WHEN s.bootId = 'import' THEN COALESCE(a.partSequence, 0) ELSE a.captureOrdinal END, a.captureOrdinal ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only assetId is selected, so index 0 is that column.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun attentionOriginals(afterOrdinal: Long, limit: Int): List<AttentionOriginalRow> {
    // The select list is explicit and aliased, so the column indices below are fixed positions.
    // Reordering these columns would mis-map the fields.
    val _sql: String =
        "SELECT a.assetId AS assetId, a.captureOrdinal AS captureOrdinal, u.state AS state, u.lastError AS lastError FROM original_upload_intents_v2 AS u JOIN media_assets_v2 AS a ON a.assetId = u.assetId JOIN media_tracks_v2 AS t ON t.streamId = a.streamId AND t.trackId = a.trackId WHERE u.state IN ('FAILED_SOURCE', 'REMOTE_CONFLICT') AND a.state = 'SEALED' AND a.captureOrdinal > ? ORDER BY a.captureOrdinal ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, afterOrdinal)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // The indices follow the select order: assetId, captureOrdinal, state, lastError.
        val _columnIndexOfAssetId: Int = 0
        val _columnIndexOfCaptureOrdinal: Int = 1
        val _columnIndexOfState: Int = 2
        val _columnIndexOfLastError: Int = 3
        val _result: MutableList<AttentionOriginalRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AttentionOriginalRow
          val _tmpAssetId: String
          _tmpAssetId = _stmt.getText(_columnIndexOfAssetId)
          val _tmpCaptureOrdinal: Long
          _tmpCaptureOrdinal = _stmt.getLong(_columnIndexOfCaptureOrdinal)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _item = AttentionOriginalRow(_tmpAssetId,_tmpCaptureOrdinal,_tmpState,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
