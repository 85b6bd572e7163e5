package video.pose.app.media

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Every query prepares its own statement on the connection it is handed and closes that statement
 * before returning.
 */
public class MediaIndexDao_Impl(
  __db: RoomDatabase,
) : MediaIndexDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override fun originalUploadCounts(): Flow<OriginalUploadCounts> {
    // Each intent lands in one or more buckets. Runnable means pending or uploading, with its
    // asset SEALED and a track row matching both the asset's streamId and trackId. Stranded means
    // waiting on a source whose asset is not in a WRITING stream, and that includes intents with
    // no asset row at all. COALESCE turns SUM over an empty table from NULL into 0.
    val _sql: String =
        "SELECT COALESCE(SUM(CASE WHEN u.state IN ('PENDING', 'UPLOADING') AND EXISTS (SELECT 1 FROM media_assets_v2 AS a JOIN media_tracks_v2 AS t ON t.streamId = a.streamId AND t.trackId = a.trackId WHERE a.assetId = u.assetId AND a.state = 'SEALED') THEN 1 ELSE 0 END), 0) AS runnable, COALESCE(SUM(CASE WHEN u.state = 'WAITING_SOURCE' THEN 1 ELSE 0 END), 0) AS waitingSource, COALESCE(SUM(CASE WHEN u.state = 'WAITING_SOURCE' AND NOT EXISTS (SELECT 1 FROM media_assets_v2 AS a JOIN media_streams_v2 AS s ON s.streamId = a.streamId WHERE a.assetId = u.assetId AND s.status = 'WRITING') THEN 1 ELSE 0 END), 0) AS strandedSource, COALESCE(SUM(CASE WHEN u.state = 'VERIFIED' THEN 1 ELSE 0 END), 0) AS verified, COUNT(*) AS total FROM original_upload_intents_v2 AS u"
    // The flow re-runs whenever any of these four tables changes. A table the query reads but that
    // is left off this list would let the counts go stale.
    return createFlow(__db, false, arrayOf("media_assets_v2", "media_tracks_v2",
        "media_streams_v2", "original_upload_intents_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These fixed positions follow the column order of the SELECT above. Reordering or
        // inserting a select column means renumbering them.
        val _columnIndexOfRunnable: Int = 0
        val _columnIndexOfWaitingSource: Int = 1
        val _columnIndexOfStrandedSource: Int = 2
        val _columnIndexOfVerified: Int = 3
        val _columnIndexOfTotal: Int = 4
        if (_stmt.step()) {
          val _tmpRunnable: Long
          _tmpRunnable = _stmt.getLong(_columnIndexOfRunnable)
          val _tmpWaitingSource: Long
          _tmpWaitingSource = _stmt.getLong(_columnIndexOfWaitingSource)
          val _tmpStrandedSource: Long
          _tmpStrandedSource = _stmt.getLong(_columnIndexOfStrandedSource)
          val _tmpVerified: Long
          _tmpVerified = _stmt.getLong(_columnIndexOfVerified)
          val _tmpTotal: Long
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal)
          OriginalUploadCounts(
            runnable = _tmpRunnable,
            waitingSource = _tmpWaitingSource,
            strandedSource = _tmpStrandedSource,
            verified = _tmpVerified,
            total = _tmpTotal,
          )
        } else {
          // An aggregate with no GROUP BY always returns exactly one row, even over an empty
          // table. This branch can only be reached if the query's shape changes.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'video.pose.app.media.OriginalUploadCounts'.")
        }
      } finally {
        // The statement is closed in finally, so a throwing read or the error above still releases
        // it.
        _stmt.close()
      }
    }
  }

  public override fun unverifiedUploadStreams(): Flow<List<String>> {
    // GROUP BY makes each stream appear once however many unverified intents it has. The inner
    // join drops intents with no asset row. Row order is not specified.
    val _sql: String =
        "SELECT a.streamId AS streamId FROM original_upload_intents_v2 AS u JOIN media_assets_v2 AS a ON a.assetId = u.assetId WHERE u.state != 'VERIFIED' GROUP BY a.streamId"
    // The result is re-emitted when either joined table changes.
    return createFlow(__db, false, arrayOf("original_upload_intents_v2",
        "media_assets_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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

  public override suspend fun stagedAssets(
    cameraId: String,
    afterOrdinal: Long,
    throughOrdinal: Long,
    limit: Int,
  ): List<MediaAssetRow> {
    // The range is half-open: (afterOrdinal, throughOrdinal], in ascending order. For example,
    // after 10, through 20 and limit 5 returns at most ordinals 11 to 15 present for that camera.
    // Passing the last returned ordinal back as afterOrdinal pages forward without repeats.
    // afterOrdinal >= throughOrdinal yields nothing, limit 0 yields nothing, and a negative limit
    // means no bound in SQLite.
    val _sql: String =
        "SELECT a.* FROM media_assets_v2 AS a JOIN media_streams_v2 AS s ON s.streamId = a.streamId WHERE s.cameraId = ? AND a.state = 'STAGED' AND a.captureOrdinal > ? AND a.captureOrdinal <= ? ORDER BY a.captureOrdinal ASC LIMIT ?"
    // This runs as a read-only, non-transactional suspending call.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterOrdinal)
        _argIndex = 3
        _stmt.bindLong(_argIndex, throughOrdinal)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        // Positions are looked up by name because a.* follows the table's own column order. A
        // missing column throws here, before any row is read.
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
          // The stored integer is narrowed to Int, so a value outside the Int range would wrap.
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
          // Any nonzero stored value counts as true, not just 1.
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
          // The argument order must match MediaAssetRow's constructor, since the arguments are
          // positional.
          _item = MediaAssetRow(_tmpCaptureOrdinal,_tmpAssetId,_tmpStreamId,_tmpTrackId,_tmpKind,_tmpSegmentSequence,_tmpPartSequence,_tmpIndependent,_tmpDependencyStartPart,_tmpDecodeStartTicks,_tmpDurationTicks,_tmpFirstSampleElapsedUs,_tmpLastSampleElapsedUs,_tmpRelativePath,_tmpSizeBytes,_tmpSha256Hex,_tmpState,_tmpSealedElapsedMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun assetByRelativePath(path: String): MediaAssetRow? {
    // Only the first matching row is read and the result is null when none match. If several rows
    // share a path, which one comes back is not specified.
    val _sql: String = "SELECT * FROM media_assets_v2 WHERE relativePath = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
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
        val _result: MediaAssetRow?
        if (_stmt.step()) {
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
          _result =
              MediaAssetRow(_tmpCaptureOrdinal,_tmpAssetId,_tmpStreamId,_tmpTrackId,_tmpKind,_tmpSegmentSequence,_tmpPartSequence,_tmpIndependent,_tmpDependencyStartPart,_tmpDecodeStartTicks,_tmpDurationTicks,_tmpFirstSampleElapsedUs,_tmpLastSampleElapsedUs,_tmpRelativePath,_tmpSizeBytes,_tmpSha256Hex,_tmpState,_tmpSealedElapsedMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun assetPathsInRange(lo: String, hi: String): List<String> {
    // The range is half-open, [lo, hi), and compared under the column's collation, which is byte
    // order under SQLite's default BINARY. For example, lo "a/" and hi "a0" selects every path
    // starting with "a/", because '0' sorts right after '/'. If lo >= hi, the result is empty.
    val _sql: String =
        "SELECT relativePath FROM media_assets_v2 WHERE relativePath >= ? AND relativePath < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, lo)
        _argIndex = 2
        _stmt.bindText(_argIndex, hi)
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
