package video.pose.app.media

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Room-generated implementation of MediaIndexDao.
 * Holds the queries that read stream and track rows from the media index tables and map each row
 * into its row type.
 */
@Suppress("ArrayInDataClass", "EnumEntryName", "RemoveRedundantQualifierName", "UNCHECKED_CAST")
public class MediaIndexDao_Impl(
  __db: RoomDatabase,
) : MediaIndexDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun sealedWithoutRuns(camera: String): List<MediaStreamRow> {
    // Only ENDED streams whose retention row is SEALED qualify. The LIKE is a text match on the
    // proof, so it finds only the exact spelling "refs":[] with no spaces; a proof written as
    // "refs": [] would not match. A stream appears once for each matching retention row.
    val _sql: String = "SELECT s.* FROM media_streams_v2 s JOIN media_retention_v1 r ON r.streamId=s.streamId WHERE s.cameraId=? AND s.status='ENDED' AND r.state='SEALED' AND r.proof LIKE '%\"refs\":[]%' ORDER BY s.streamId"
    // The two flags mark the call read-only and outside a transaction, so each query sees its own
    // snapshot and is not atomic with other calls.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite bind positions start at 1, not 0.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, camera)
        // Columns are looked up by bare name. This works with s.* because the retention table's
        // columns are not selected. A renamed or missing column throws here, before any row is
        // read.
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
        val _result: MutableList<MediaStreamRow> = mutableListOf()
        // When no row matches, the loop never runs and an empty list is returned, never null.
        while (_stmt.step()) {
          val _item: MediaStreamRow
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
          // The integer is narrowed to Int before the test, so only its low 32 bits decide. For
          // example, 1 gives true, 0 gives false, and 4294967296 narrows to 0 and gives false.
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
          _item =
              MediaStreamRow(_tmpStreamId,_tmpCameraId,_tmpExecutionId,_tmpStatus,_tmpCodecMime,_tmpAudioEnabled,_tmpBootId,_tmpStartedElapsedMs,_tmpEndedElapsedMs,_tmpEndReason,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, a column lookup or row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun stream(streamId: String): MediaStreamRow? {
    // Only the first row is read. A missing id yields null instead of throwing.
    val _sql: String = "SELECT * FROM media_streams_v2 WHERE streamId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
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

  public override suspend fun unfinishedStreams(cameraId: String): List<MediaStreamRow> {
    // With no ORDER BY, row order is whatever SQLite returns and may change between calls.
    val _sql: String = "SELECT * FROM media_streams_v2 WHERE cameraId = ? AND status = 'WRITING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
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
        val _result: MutableList<MediaStreamRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaStreamRow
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
          _item =
              MediaStreamRow(_tmpStreamId,_tmpCameraId,_tmpExecutionId,_tmpStatus,_tmpCodecMime,_tmpAudioEnabled,_tmpBootId,_tmpStartedElapsedMs,_tmpEndedElapsedMs,_tmpEndReason,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun startupWritingStreams(cameraId: String, limit: Int):
      List<MediaStreamRow> {
    // Unlike unfinishedStreams, this query is ordered and capped, so repeated calls return the
    // same first rows by text order of streamId. In SQLite a negative LIMIT means no cap, and a
    // LIMIT of 0 returns an empty list.
    val _sql: String = "SELECT * FROM media_streams_v2 WHERE cameraId = ? AND status = 'WRITING' ORDER BY streamId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        // The Int limit is widened to Long to match the bind API. No value is lost.
        _stmt.bindLong(_argIndex, limit.toLong())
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
        val _result: MutableList<MediaStreamRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaStreamRow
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
          _item =
              MediaStreamRow(_tmpStreamId,_tmpCameraId,_tmpExecutionId,_tmpStatus,_tmpCodecMime,_tmpAudioEnabled,_tmpBootId,_tmpStartedElapsedMs,_tmpEndedElapsedMs,_tmpEndReason,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun track(streamId: String, trackId: Int): MediaTrackRow? {
    // The (streamId, trackId) pair selects the row. If more than one row matches, only the first
    // is mapped.
    val _sql: String = "SELECT * FROM media_tracks_v2 WHERE streamId = ? AND trackId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        // trackId is bound as a 64-bit integer, so it matches integer-stored ids. An id stored as
        // text would not compare equal.
        _stmt.bindLong(_argIndex, trackId.toLong())
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfCodecs: Int = getColumnIndexOrThrow(_stmt, "codecs")
        val _columnIndexOfTimescale: Int = getColumnIndexOrThrow(_stmt, "timescale")
        val _columnIndexOfInitAssetId: Int = getColumnIndexOrThrow(_stmt, "initAssetId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MediaTrackRow?
        if (_stmt.step()) {
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpTrackId: Int
          // The stored integer is narrowed to Int, so only values within Int range round-trip
          // unchanged.
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpCodecs: String
          _tmpCodecs = _stmt.getText(_columnIndexOfCodecs)
          val _tmpTimescale: Long
          // timescale stays a Long with no narrowing, unlike trackId.
          _tmpTimescale = _stmt.getLong(_columnIndexOfTimescale)
          val _tmpInitAssetId: String
          _tmpInitAssetId = _stmt.getText(_columnIndexOfInitAssetId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _result =
              MediaTrackRow(_tmpStreamId,_tmpTrackId,_tmpKind,_tmpCodecs,_tmpTimescale,_tmpInitAssetId,_tmpPayloadJson)
        } else {
          // A stream with no such track gives null. Callers cannot tell this apart from a stream
          // that does not exist.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

}
