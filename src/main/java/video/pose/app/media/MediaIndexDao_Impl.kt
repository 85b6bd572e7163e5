/*
 * Implements MediaIndexDao over a RoomDatabase: each query method prepares one SQL statement,
 * binds its arguments by position, steps through the result and maps the columns into row types
 * such as MediaStreamRow, MediaTrackRow and MediaAssetRow. Reads run through performSuspending as
 * read-only work outside a transaction, while inserts, updates and deletes run as writable work
 * inside a transaction, and most updates report how many rows they changed. Several reads page
 * with a key cursor, returning rows strictly greater than the caller's last key up to a LIMIT, so
 * the last key of one page is passed into the next call. Guarded updates move states forward:
 * assets from STAGED to SEALED, SEALED to VERIFIED, and SEALED or VERIFIED to EVICTED; streams out
 * of WRITING; upload intents from WAITING_SOURCE to PENDING, with a revision number used for
 * compare-and-set writes. Two queries are exposed as Flows that run again whenever one of their
 * listed tables changes.
 */
package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Keeps only the database and one insert adapter per written row type. Each query method opens its
 * own statement on the connection that performSuspending or createFlow lends it and closes that
 * statement in a finally block, so no statement outlives the call that created it.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_LABEL_WARNING")
internal class MediaIndexDao_Impl(
  private val __db: RoomDatabase,
) : MediaIndexDao {
  /**
   * The insert adapters are created once with the DAO and reused on every call. Each one binds the
   * fields of its row type into an INSERT statement on the connection it is given, so the insert
   * SQL and its conflict clause belong to the adapter rather than to the methods below.
   */
  private val __insertAdapterOfMediaStreamRow: EntityInsertAdapter<MediaStreamRow> = MediaStreamRowInsertAdapter()

  private val __insertAdapterOfMediaTrackRow: EntityInsertAdapter<MediaTrackRow> = MediaTrackRowInsertAdapter()

  /**
   * Asset inserts go through insertAndReturnId in insertAsset, so the caller gets back the row id
   * that the adapter reports for the new row.
   */
  private val __insertAdapterOfMediaAssetRow: EntityInsertAdapter<MediaAssetRow> = MediaAssetRowInsertAdapter()

  private val __insertAdapterOfOriginalUploadIntentRow: EntityInsertAdapter<OriginalUploadIntentRow> = OriginalUploadIntentRowInsertAdapter()

  private val __insertAdapterOfMediaAssetTimingRow: EntityInsertAdapter<MediaAssetTimingRow> = MediaAssetTimingRowInsertAdapter()

  private val __insertAdapterOfMediaStreamTimingInvalidRow: EntityInsertAdapter<MediaStreamTimingInvalidRow> = MediaStreamTimingInvalidRowInsertAdapter()

  private val __insertAdapterOfMediaStreamTimingInvalidAckRow: EntityInsertAdapter<MediaStreamTimingInvalidAckRow> = MediaStreamTimingInvalidAckRowInsertAdapter()

  private val __insertAdapterOfMediaStreamTimingFinalRow: EntityInsertAdapter<MediaStreamTimingFinalRow> = MediaStreamTimingFinalRowInsertAdapter()

  /**
   * Cursor rows written through this adapter are read by recoveryCursor. ageRecoveryCursors and
   * deleteRecoveryCursors change or remove them by camera-id prefix, and deleteRecoveryCursor
   * removes them by exact camera id.
   */
  private val __insertAdapterOfMediaRecoveryCursorRow: EntityInsertAdapter<MediaRecoveryCursorRow> = MediaRecoveryCursorRowInsertAdapter()

  /**
   * Backs upsertCapability. Together with capability, which reads rows back by build fingerprint,
   * app version code, mime and spec key, it stores the results of codec probes.
   */
  private val __insertAdapterOfCodecCapabilityRow: EntityInsertAdapter<CodecCapabilityRow> = CodecCapabilityRowInsertAdapter()

  /**
   * performSuspending(db, false, true) marks the work as not read-only and runs it in a
   * transaction, so the adapter's statement either commits or is rolled back if it throws.
   */
  public override suspend fun insertStream(row: MediaStreamRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaStreamRow.insert(_connection, row)
  }

  /**
   * Writes one track row in its own write transaction. track and tracks read these rows back, and
   * pendingOriginalUploads, runnableOriginalIds, attentionOriginals and the runnable counter only
   * count assets whose (streamId, trackId) pair has a row here.
   */
  public override suspend fun insertTrack(row: MediaTrackRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaTrackRow.insert(_connection, row)
  }

  /**
   * Returns the id that insertAndReturnId reports for the asset just inserted; the value is taken
   * inside the same transaction as the insert.
   */
  public override suspend fun insertAsset(row: MediaAssetRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMediaAssetRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Creates the upload intent for one asset, and its starting state decides which readers see it.
   * WAITING_SOURCE rows wait for admitOriginalSource; PENDING and UPLOADING rows feed
   * runnableOriginalIds; FAILED_SOURCE and REMOTE_CONFLICT rows appear in attentionOriginals.
   */
  public override suspend fun insertOriginalUploadIntent(row: OriginalUploadIntentRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOriginalUploadIntentRow.insert(_connection, row)
  }

  /**
   * Stores the timing verdict of one asset. assetTiming, partTimings and untrustedAssetCount find
   * it through its assetId.
   */
  public override suspend fun insertAssetTiming(row: MediaAssetTimingRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaAssetTimingRow.insert(_connection, row)
  }

  /**
   * Records that a stream's timing is invalid and returns the inserted row's id. The row stays
   * visible to unacknowledgedStreamTimingInvalids until an acknowledgement with the same streamId
   * is inserted.
   */
  public override suspend fun insertStreamTimingInvalid(row: MediaStreamTimingInvalidRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMediaStreamTimingInvalidRow.insertAndReturnId(_connection,
        row)
    _result
  }

  /**
   * An acknowledgement with a matching streamId is what removes an invalid-timing row from
   * unacknowledgedStreamTimingInvalids. streamTimingInvalidAckCount counts these rows across all
   * streams.
   */
  public override suspend fun insertStreamTimingInvalidAck(row: MediaStreamTimingInvalidAckRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long =
        __insertAdapterOfMediaStreamTimingInvalidAckRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Stores the final-timing marker of a stream and returns the id of the inserted row;
   * streamTimingFinal reads the marker back by streamId.
   */
  public override suspend fun insertStreamTimingFinal(row: MediaStreamTimingFinalRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long =
        __insertAdapterOfMediaStreamTimingFinalRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Stores the per-camera recovery cursor inside a write transaction and returns nothing.
   */
  public override suspend fun putRecoveryCursor(row: MediaRecoveryCursorRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaRecoveryCursorRow.insert(_connection, row)
  }

  /**
   * Follows the same write path as the other inserts: one adapter call inside a write transaction,
   * with nothing returned.
   */
  public override suspend fun upsertCapability(row: CodecCapabilityRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCodecCapabilityRow.insert(_connection, row)
  }

  public override suspend fun retentionCandidates(
    camera: String,
    after: String,
  ): List<MediaStreamRow> {
    // Pages through the ENDED streams of one camera that are not yet RETIRED or CLEARED. The LEFT
    // JOIN keeps streams with no retention row, since r.state is then NULL. Ids starting with
    // target- are skipped. Only streamIds strictly greater than after are returned, sorted, at
    // most 256 per call. Example: if one page ends with s-0256, calling again with after = s-0256
    // starts at the next id. Ids compare as text, so s-10 sorts before s-9.
    val _sql: String =
        "SELECT s.* FROM media_streams_v2 s LEFT JOIN media_retention_v1 r ON r.streamId=s.streamId WHERE cameraId=? AND status='ENDED' AND s.streamId NOT LIKE 'target-%' AND (r.state IS NULL OR r.state NOT IN ('RETIRED','CLEARED')) AND s.streamId>? ORDER BY s.streamId LIMIT 256"
    // performSuspending(db, true, false) runs the block as read-only work outside a transaction.
    // The statement is prepared on the connection lent to the block and is used only inside it.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // try starts right after prepare, so the finally block closes the statement even if binding
      // or reading throws.
      try {
        // Bind positions are 1-based and follow the order of the ? marks in the SQL: 1 is the
        // camera id and 2 is the streamId cursor.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, camera)
        // In SQLite, LIKE ignores ASCII case by default, so ids beginning with Target- or TARGET-
        // are excluded just like target-.
        _argIndex = 2
        _stmt.bindText(_argIndex, after)
        // Columns are found by name because s.* expands to whatever columns media_streams_v2 has,
        // and only the stream's columns are selected, never the retention table's.
        // getColumnIndexOrThrow fails the whole call if any of these eleven names is missing.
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
        // The list grows by one row per step and becomes the block's value after the loop, so a
        // page with no matches yields an empty list, not null.
        val _result: MutableList<MediaStreamRow> = mutableListOf()
        // step() advances one row per call and returns false after the last one.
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
          // audioEnabled is stored as an integer: 0 maps to false, and any other value, such as 1
          // or 2, maps to true.
          _tmp = _stmt.getLong(_columnIndexOfAudioEnabled).toInt()
          _tmpAudioEnabled = _tmp != 0
          val _tmpBootId: String
          _tmpBootId = _stmt.getText(_columnIndexOfBootId)
          val _tmpStartedElapsedMs: Long
          _tmpStartedElapsedMs = _stmt.getLong(_columnIndexOfStartedElapsedMs)
          // endedElapsedMs and endReason are nullable in the row type, so isNull is checked before
          // reading them. The other fields are read directly.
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
          // Arguments are passed by position, so their order must match the parameter order of the
          // MediaStreamRow constructor.
          _item =
              MediaStreamRow(_tmpStreamId,_tmpCameraId,_tmpExecutionId,_tmpStatus,_tmpCodecMime,_tmpAudioEnabled,_tmpBootId,_tmpStartedElapsedMs,_tmpEndedElapsedMs,_tmpEndReason,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement whether the loop finished or a getter
        // threw.
        _stmt.close()
      }
    }
  }

  // Ended streams of a camera that are retired with an empty "refs" list in their proof.
  public override suspend fun retiredWithoutRuns(camera: String): List<MediaStreamRow> {
    // Unlike retentionCandidates, this uses an inner JOIN, so streams without a retention row
    // never match, and it has no cursor or LIMIT: every match for the camera comes back at once.
    // The proof test is a plain text LIKE, so it matches only the exact spelling "refs":[] and
    // not, for example, "refs": [] with a space.
    val _sql: String =
        "SELECT s.* FROM media_streams_v2 s JOIN media_retention_v1 r ON r.streamId=s.streamId WHERE s.cameraId=? AND s.status='ENDED' AND r.state='RETIRED' AND r.proof LIKE '%\"refs\":[]%' ORDER BY s.streamId"
    // Read-only and outside a transaction, like every query in this class that does not write.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The camera id is the only parameter, bound as text at position 1.
        _stmt.bindText(_argIndex, camera)
        // Column indexes are resolved once per call, before the loop, and reused for every row.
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
        // Rows arrive in streamId order because the SQL sorts them, and the list keeps that order.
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
          // Same integer-to-Boolean rule as elsewhere: any non-zero audioEnabled value reads as
          // true.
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

/**
 * Room-generated implementation of MediaIndexDao.
 * Holds the queries that read stream and track rows from the media index tables and map each row
 * into its row type.
 */
  public override suspend fun sealedWithoutRuns(camera: String): List<MediaStreamRow> {
    // Lists the ended streams of a camera whose retention row is in state SEALED and whose proof
    // contains the literal text "refs":[]. It differs from retiredWithoutRuns only in the
    // retention state it tests, and it returns every match, sorted by streamId, with no page
    // limit.
    val _sql: String = "SELECT s.* FROM media_streams_v2 s JOIN media_retention_v1 r ON r.streamId=s.streamId WHERE s.cameraId=? AND s.status='ENDED' AND r.state='SEALED' AND r.proof LIKE '%\"refs\":[]%' ORDER BY s.streamId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement belongs to the connection passed to this block and is closed before the
      // block returns.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, camera)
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
        // Each matching row becomes one MediaStreamRow; the loop ends when step returns false.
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

  public override suspend fun stream(streamId: String): MediaStreamRow? {
    // Looks up a stream by its id. Only the first row is read, so the result is that row, or null
    // when no stream has this id.
    val _sql: String = "SELECT * FROM media_streams_v2 WHERE streamId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        // Even for a single-row lookup, columns are found by name, so a schema that lacks one of
        // them makes the call throw instead of returning a partial row.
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
    // Returns every stream of the camera still in status WRITING, with no ORDER BY and no LIMIT,
    // so callers cannot rely on the order. endStream is what moves a stream out of this set.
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
        // No LIMIT applies, so the list holds every WRITING stream of the camera.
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
    // Same filter as unfinishedStreams, but sorted by streamId and capped by limit so a caller can
    // take a bounded batch. SQLite treats a negative LIMIT as no limit and LIMIT 0 as an empty
    // result. Example: with WRITING streams a, b and c and limit 2, the result is a then b.
    val _sql: String = "SELECT * FROM media_streams_v2 WHERE cameraId = ? AND status = 'WRITING' ORDER BY streamId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        // limit is widened to Long and bound with bindLong at position 2, after the camera id.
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
        // At most limit rows come back, in streamId order.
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
    // Looks up one track by the pair (streamId, trackId). trackId is an Int bound as a long, and
    // the stored value is narrowed back with toInt when read.
    val _sql: String = "SELECT * FROM media_tracks_v2 WHERE streamId = ? AND trackId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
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
          _result =
              MediaTrackRow(_tmpStreamId,_tmpTrackId,_tmpKind,_tmpCodecs,_tmpTimescale,_tmpInitAssetId,_tmpPayloadJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun assetByAssetId(assetId: String): MediaAssetRow? {
    // Fetches one asset by assetId and maps all eighteen columns into MediaAssetRow; null is
    // returned when no row matches.
    val _sql: String = "SELECT * FROM media_assets_v2 WHERE assetId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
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
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          // segmentSequence, partSequence, dependencyStartPart, decodeStartTicks, durationTicks
          // and both sample times may be NULL in the table and stay null in the row. The remaining
          // fields are read without a null check.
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
          // independent is stored as an integer flag: 0 is false and any other value is true.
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
          _result = MediaAssetRow(_tmpCaptureOrdinal,_tmpAssetId,_tmpStreamId,_tmpTrackId,_tmpKind,_tmpSegmentSequence,_tmpPartSequence,_tmpIndependent,_tmpDependencyStartPart,_tmpDecodeStartTicks,_tmpDurationTicks,_tmpFirstSampleElapsedUs,_tmpLastSampleElapsedUs,_tmpRelativePath,_tmpSizeBytes,_tmpSha256Hex,_tmpState,_tmpSealedElapsedMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun originalUploadIntent(assetId: String): OriginalUploadIntentRow? {
    // Reads the upload intent of one asset, or null if none exists. The revision in this row is
    // the value a caller passes as expectedRevision to updateOriginalUploadIntent.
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
          // Every field from expectedCrc64 through receiptEtag is nullable and goes through an
          // isNull check, so NULL columns stay null in the row.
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

  override suspend fun assetTiming(assetId: String): MediaAssetTimingRow? {
    // Reads the timing row of one asset. policyVersion is narrowed from the stored 64-bit value to
    // Int, and errorBoundUs and reason may be null.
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
          _tmpPolicyVersion = _stmt.getLong(_columnIndexOfPolicyVersion).toInt()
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
    // Counts assets of one stream whose timing row has provenance 'untrusted' and exactly the
    // given reason; the inner join leaves out assets with no timing row. Example: a stream with
    // five assets, two timed untrusted for reason R and one for reason S, gives 2 for R.
    val _sql: String =
        "SELECT COUNT(*) FROM media_asset_timing_v2 AS t INNER JOIN media_assets_v2 AS a ON a.assetId = t.assetId WHERE a.streamId = ? AND t.provenance = 'untrusted' AND t.reason = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindText(_argIndex, reason)
        val _result: Int
        // COUNT(*) without GROUP BY always yields one row, so the else branch returning 0 is only
        // a fallback. The count is narrowed to Int.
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

  override suspend fun streamTimingInvalid(streamId: String): MediaStreamTimingInvalidRow? {
    // Returns the invalid-timing record of one stream, or null. It ignores acknowledgements, so an
    // acknowledged stream is still returned here.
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

  // Read queries that return timing-invalid streams, acknowledgements, final
  // stream timings, pending and attention original uploads, and runnable
  // original ids, each run through Room's suspending database helper.
  override suspend fun unacknowledgedStreamTimingInvalids(after: String, limit: Int):
      List<MediaStreamTimingInvalidRow> {
    // Returns a keyset page of invalid-timing rows whose streamId has no row in the
    // acknowledgement table, so writing an acknowledgement removes a stream from later pages. Rows
    // are sorted by streamId and start strictly after the after argument. Example: with
    // unacknowledged ids a, b and c and limit 2, the first page is a and b, and after = b returns
    // c.
    val _sql: String =
        "SELECT i.* FROM media_stream_timing_invalid_v2 i WHERE i.streamId > ? AND NOT EXISTS (SELECT 1 FROM media_stream_timing_invalid_ack_v2 a WHERE a.streamId = i.streamId) ORDER BY i.streamId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The index variable sits outside try, but binding happens inside it, so the statement is
      // still closed if binding fails.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, after)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfRecordedElapsedMs: Int = getColumnIndexOrThrow(_stmt, "recordedElapsedMs")
        val _result: MutableList<MediaStreamTimingInvalidRow> = mutableListOf()
        // Each row becomes one MediaStreamTimingInvalidRow; at most limit rows are read.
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
        _stmt.close()
      }
    }
  }

  override suspend fun streamTimingInvalidAck(streamId: String): MediaStreamTimingInvalidAckRow? {
    // Returns the acknowledgement of one stream, or null when it has not been acknowledged.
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

  override suspend fun streamTimingInvalidAckCount(): Long {
    // Counts acknowledgements across all streams as a Long, with no narrowing. The query takes no
    // parameters, so nothing is bound before stepping.
    val _sql: String = "SELECT COUNT(*) FROM media_stream_timing_invalid_ack_v2"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // The aggregate always yields one row; 0L is returned only if the step finds none.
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

  override suspend fun streamTimingFinal(streamId: String): MediaStreamTimingFinalRow? {
    // Returns the final-timing marker of one stream, or null if insertStreamTimingFinal has not
    // stored one.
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
    // Pages through SEALED assets whose intent is PENDING, UPLOADING, FAILED_SOURCE or
    // REMOTE_CONFLICT, in captureOrdinal order and strictly after afterOrdinal. The join to
    // media_tracks_v2 drops assets without a track row and supplies that track's initAssetId.
    // WAITING_SOURCE and VERIFIED intents, and assets still STAGED, are excluded. Example: if
    // ordinals 7, 9 and 12 qualify, afterOrdinal 7 with limit 2 returns 9 and 12.
    val _sql: String =
        "SELECT a.*, t.initAssetId AS initAssetId FROM original_upload_intents_v2 AS u JOIN media_assets_v2 AS a ON a.assetId = u.assetId JOIN media_tracks_v2 AS t ON t.streamId = a.streamId AND t.trackId = a.trackId WHERE u.state IN ('PENDING', 'UPLOADING', 'FAILED_SOURCE', 'REMOTE_CONFLICT') AND a.state = 'SEALED' AND a.captureOrdinal > ? ORDER BY a.captureOrdinal ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The captureOrdinal cursor is bound first and the limit second, matching the order of the
        // ? marks.
        _stmt.bindLong(_argIndex, afterOrdinal)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Names resolve against the result columns only: a.* supplies the asset columns and
        // initAssetId comes from its alias. No other column of the joined tables is selected, so
        // each name is unambiguous.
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
        val _columnIndexOfInitAssetId: Int = getColumnIndexOrThrow(_stmt, "initAssetId")
        val _result: MutableList<PendingOriginalUploadRow> = mutableListOf()
        // One PendingOriginalUploadRow is built per joined row, in ascending captureOrdinal order.
        while (_stmt.step()) {
          val _item: PendingOriginalUploadRow
          // initAssetId is read first, and the remaining columns form the asset; both go into the
          // same PendingOriginalUploadRow.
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
    // Selects the ids of assets ready to upload: intent PENDING or UPLOADING, asset SEALED, and
    // both a track row and a stream row present. Assets from streams with bootId 'import' are held
    // back while the same camera has any interval_executions_v2 row in ACCEPTED or PENDING_TIME.
    // The ORDER BY has four keys: non-import before import; then a tier; then partSequence (NULL
    // as 0) for import assets or captureOrdinal for the rest; then captureOrdinal. The tier is 0
    // for the lowest-ordinal runnable non-import asset, 1 for the stream of the highest-ordinal
    // runnable non-import asset, and 2 otherwise.
    val _sql: String =
        "SELECT a.assetId FROM original_upload_intents_v2 AS u JOIN media_assets_v2 AS a ON a.assetId = u.assetId JOIN media_tracks_v2 AS t ON t.streamId = a.streamId AND t.trackId = a.trackId JOIN media_streams_v2 AS s ON s.streamId = a.streamId WHERE u.state IN ('PENDING', 'UPLOADING') AND a.state = 'SEALED' AND (s.bootId != 'import' OR NOT EXISTS (SELECT 1 FROM interval_executions_v2 AS e WHERE e.cameraId = s.cameraId AND e.status IN ('ACCEPTED', 'PENDING_TIME'))) ORDER BY CASE WHEN s.bootId = 'import' THEN 1 ELSE 0 END, CASE WHEN a.captureOrdinal = (SELECT MIN(h.captureOrdinal) FROM original_upload_intents_v2 AS hu JOIN media_assets_v2 AS h ON h.assetId = hu.assetId JOIN media_streams_v2 AS hs ON hs.streamId = h.streamId WHERE hu.state IN ('PENDING', 'UPLOADING') AND h.state = 'SEALED' AND hs.bootId != 'import') THEN 0 WHEN a.streamId = (SELECT n.streamId FROM original_upload_intents_v2 AS nu JOIN media_assets_v2 AS n ON n.assetId = nu.assetId JOIN media_streams_v2 AS ns ON ns.streamId = n.streamId WHERE nu.state IN ('PENDING', 'UPLOADING') AND n.state = 'SEALED' AND ns.bootId != 'import' ORDER BY n.captureOrdinal DESC LIMIT 1) THEN 1 ELSE 2 END, CASE WHEN s.bootId = 'import' THEN COALESCE(a.partSequence, 0) ELSE a.captureOrdinal END, a.captureOrdinal ASC LIMIT ?"
    // Worked order: non-import ordinals 10 and 11 are in stream A and 20 and 21 in stream B;
    // import ordinals 5 and 6 are parts 3 and 1. Ordinal 10 is the lowest non-import one, so it
    // gets tier 0. The newest is 21 in stream B, so 20 and 21 get tier 1, and 11 gets tier 2. The
    // import rows come last, sorted by part. The result is 10, 20, 21, 11, 6, 5.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Only limit is bound, because the tier subqueries take no parameters. When no non-import
        // asset is runnable, the MIN subquery gives NULL and the stream subquery gives no row, so
        // neither tier test is true and every asset falls into tier 2.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects only a.assetId, so column 0 holds the id.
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
    // Pages through SEALED assets whose intent ended in FAILED_SOURCE or REMOTE_CONFLICT, strictly
    // after afterOrdinal in captureOrdinal order, and returns each id with the intent's state and
    // lastError. Like pendingOriginalUploads, it requires a matching track row.
    val _sql: String =
        "SELECT a.assetId AS assetId, a.captureOrdinal AS captureOrdinal, u.state AS state, u.lastError AS lastError FROM original_upload_intents_v2 AS u JOIN media_assets_v2 AS a ON a.assetId = u.assetId JOIN media_tracks_v2 AS t ON t.streamId = a.streamId AND t.trackId = a.trackId WHERE u.state IN ('FAILED_SOURCE', 'REMOTE_CONFLICT') AND a.state = 'SEALED' AND a.captureOrdinal > ? ORDER BY a.captureOrdinal ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, afterOrdinal)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column indexes are fixed positions in the SELECT list (assetId 0, captureOrdinal 1,
        // state 2, lastError 3) rather than looked up by name, so reordering the SELECT list means
        // changing these numbers too.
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
          // lastError may be NULL on the intent and stays null in the row.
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

  public override fun originalUploadCounts(): Flow<OriginalUploadCounts> {
    // Computes five counters over all upload intents in one aggregate row. runnable counts PENDING
    // or UPLOADING intents whose asset is SEALED and has a track row. waitingSource counts
    // WAITING_SOURCE intents. strandedSource counts the WAITING_SOURCE intents whose asset is not
    // in a WRITING stream, including those whose asset row is missing. verified counts VERIFIED
    // intents, and total counts every intent. Example: a PENDING intent with a sealed, tracked
    // asset, a WAITING_SOURCE intent whose stream has ENDED, and a VERIFIED intent give 1, 1, 1,
    // 1, 3.
    val _sql: String =
        "SELECT COALESCE(SUM(CASE WHEN u.state IN ('PENDING', 'UPLOADING') AND EXISTS (SELECT 1 FROM media_assets_v2 AS a JOIN media_tracks_v2 AS t ON t.streamId = a.streamId AND t.trackId = a.trackId WHERE a.assetId = u.assetId AND a.state = 'SEALED') THEN 1 ELSE 0 END), 0) AS runnable, COALESCE(SUM(CASE WHEN u.state = 'WAITING_SOURCE' THEN 1 ELSE 0 END), 0) AS waitingSource, COALESCE(SUM(CASE WHEN u.state = 'WAITING_SOURCE' AND NOT EXISTS (SELECT 1 FROM media_assets_v2 AS a JOIN media_streams_v2 AS s ON s.streamId = a.streamId WHERE a.assetId = u.assetId AND s.status = 'WRITING') THEN 1 ELSE 0 END), 0) AS strandedSource, COALESCE(SUM(CASE WHEN u.state = 'VERIFIED' THEN 1 ELSE 0 END), 0) AS verified, COUNT(*) AS total FROM original_upload_intents_v2 AS u"
    // createFlow runs the query again whenever one of the four listed tables is invalidated, so
    // the list has to name every table the SQL reads; a change to an unlisted table would not
    // produce a new value. The false argument means the query is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("media_assets_v2", "media_tracks_v2",
        "media_streams_v2", "original_upload_intents_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Fixed positions follow the aliases in the SELECT list: runnable, waitingSource,
        // strandedSource, verified, total.
        val _columnIndexOfRunnable: Int = 0
        val _columnIndexOfWaitingSource: Int = 1
        val _columnIndexOfStrandedSource: Int = 2
        val _columnIndexOfVerified: Int = 3
        val _columnIndexOfTotal: Int = 4
        // SUM over no rows is NULL, which COALESCE turns into 0, and an aggregate without GROUP BY
        // always returns one row. An empty intents table therefore yields all zeros, and the error
        // branch below is not reached.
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
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'video.pose.app.media.OriginalUploadCounts'.")
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun unverifiedUploadStreams(): Flow<List<String>> {
    // Emits the ids of streams that have at least one intent not yet VERIFIED. GROUP BY collapses
    // a stream with many such assets into one id, and with no ORDER BY the list order is not
    // fixed. When updateOriginalUploadIntent sets a stream's last open intent to VERIFIED, the
    // next emission drops that stream.
    val _sql: String =
        "SELECT a.streamId AS streamId FROM original_upload_intents_v2 AS u JOIN media_assets_v2 AS a ON a.assetId = u.assetId WHERE u.state != 'VERIFIED' GROUP BY a.streamId"
    // Only the two tables the SQL reads are observed, so a change to streams or tracks does not
    // re-run this query.
    return createFlow(__db, false, arrayOf("original_upload_intents_v2",
        "media_assets_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        // Each row adds one streamId; an empty result emits an empty list.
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
    // Returns STAGED assets of one camera whose captureOrdinal lies in the window after
    // afterOrdinal up to and including throughOrdinal, sorted ascending and capped by limit. The
    // join to media_streams_v2 supplies the camera filter. Example: afterOrdinal 100 and
    // throughOrdinal 200 cover 101 through 200, and passing a page's last ordinal as the next
    // afterOrdinal continues the scan.
    val _sql: String =
        "SELECT a.* FROM media_assets_v2 AS a JOIN media_streams_v2 AS s ON s.streamId = a.streamId WHERE s.cameraId = ? AND a.state = 'STAGED' AND a.captureOrdinal > ? AND a.captureOrdinal <= ? ORDER BY a.captureOrdinal ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Four parameters are bound in SQL order: camera id, lower bound, upper bound and limit.
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterOrdinal)
        _argIndex = 3
        _stmt.bindLong(_argIndex, throughOrdinal)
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
        // Rows come back in captureOrdinal order because of the ORDER BY.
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

  public override suspend fun assetByRelativePath(path: String): MediaAssetRow? {
    // Finds the asset stored at one relative path. Only the first matching row is read, and null
    // means no asset row has that path.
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
    // Returns the relative paths in the text range from lo inclusive to hi exclusive, with no
    // ORDER BY and no LIMIT. With text comparison this works as a prefix scan: lo = cam1/ and hi =
    // cam10 return every path beginning with cam1/, since 0 is the character right after / in
    // ASCII.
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
        // Column 0 is the only selected column, relativePath.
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

  // Room-generated implementation of MediaIndexDao.
  override suspend fun pathStates(paths: List<String>): List<AssetPathState> {
    // The SQL text is built at call time because the length of the IN list depends on paths.
    // appendPlaceholders writes one ? per element, separated by commas, so three paths give IN
    // (?,?,?).
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT relativePath, state FROM media_assets_v2 WHERE relativePath IN (")
    val _inputSize: Int = paths.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Preparation happens after the SQL text is complete. SQLite accepts an empty IN () list, so
    // an empty paths list yields an empty result rather than an error.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each path is bound to the next position in list order. A duplicated path binds twice,
        // but IN still matches each row once. Paths with no asset row are simply absent from the
        // result, whose order is not fixed.
        for (_item: String in paths) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Fixed positions 0 and 1 follow the SELECT list: relativePath, then state.
        val _columnIndexOfRelativePath: Int = 0
        val _columnIndexOfState: Int = 1
        val _result: MutableList<AssetPathState> = mutableListOf()
        // Each matching asset row gives one AssetPathState of path and state.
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
    // Reads the cursor of one camera, or null when none is stored or deleteRecoveryCursor or
    // deleteRecoveryCursors has removed it.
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
    // Returns a keyset page of PART assets of one track in any state, sorted by partSequence and
    // starting strictly after afterPart. Rows with a NULL partSequence never pass the > test.
    // Example: parts 1 to 10 with afterPart 4 and limit 3 return 5, 6 and 7.
    val _sql: String = "SELECT * FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' AND partSequence > ? ORDER BY partSequence ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // streamId, trackId, afterPart and limit are bound in that order.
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
        // At most limit parts are mapped, in ascending partSequence.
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
    // Returns SEALED or VERIFIED parts of one track whose lastSampleElapsedUs is at or after
    // fromUs, in partSequence order and capped by limit; parts with a NULL lastSampleElapsedUs
    // never match. Example: parts ending at 1000, 2000 and 3000 with fromUs 1500 return the last
    // two. A part that started before fromUs but ends after it is still included.
    val _sql: String = "SELECT * FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' AND state IN ('SEALED', 'VERIFIED') AND lastSampleElapsedUs >= ? ORDER BY partSequence ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId.toLong())
        _argIndex = 3
        // fromUs is compared with the last sample time of each part, not the first.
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
        // Results are ordered by partSequence, not by sample time.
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

  override suspend fun sealedParts(
    streamId: String,
    trackId: Int,
    fromSeq: Long,
    throughSeq: Long,
    limit: Int,
  ): List<MediaAssetRow> {
    // Returns SEALED or VERIFIED parts whose partSequence lies in the closed range fromSeq to
    // throughSeq, sorted and capped by limit. STAGED or EVICTED parts inside the range are
    // skipped, so they show up as missing sequence numbers. Example: fromSeq 5 and throughSeq 8
    // with part 7 still STAGED give 5, 6 and 8.
    val _sql: String = "SELECT * FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' AND state IN ('SEALED', 'VERIFIED') AND partSequence >= ? AND partSequence <= ? ORDER BY partSequence ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId.toLong())
        _argIndex = 3
        // Both range ends are inclusive: fromSeq is bound at position 3 and throughSeq at position
        // 4.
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
        // Each row becomes one MediaAssetRow; the loop stops at limit rows or at the end of the
        // range.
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
    // Returns the highest SEALED or VERIFIED partSequence strictly below before. MAX over no rows
    // still returns one row holding NULL, which becomes null. Example: sealed parts 1, 2 and 4
    // with before 4 give 2, and before 1 gives null.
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
    // Pairs each PART of one track after afterPart with its timing row. The LEFT JOIN keeps parts
    // without a timing row, and for them provenance, policyVersion, errorBoundUs and reason are
    // all NULL. Example: parts 3 and 4 where only 3 has timing give part 3 with its values and
    // part 4 with four nulls.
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
        // Fixed positions follow the SELECT aliases: partSequence, provenance, policyVersion,
        // errorBoundUs, reason.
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
          // All four timing fields are nullable here, unlike in assetTiming, because the left join
          // can supply NULLs.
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
    // Counts the PART rows of one track in every state, narrowed to Int. The else branch is a
    // fallback, since COUNT(*) always yields one row.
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
    // Returns all track rows of a stream sorted by trackId; an unknown stream yields an empty
    // list.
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
        // One MediaTrackRow is added per row, in trackId order.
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
    // Groups the PART assets of one stream by track and returns, for each track, the highest
    // partSequence, the number of parts and how many are still STAGED. Only tracks with at least
    // one part produce a row. Example: track 1 with parts 1 to 5, two of them STAGED, gives (1, 5,
    // 5, 2).
    val _sql: String = "SELECT trackId, MAX(partSequence) AS lastPart, COUNT(*) AS partCount, COALESCE(SUM(CASE WHEN state = 'STAGED' THEN 1 ELSE 0 END), 0) AS stagedCount FROM media_assets_v2 WHERE streamId = ? AND kind = 'PART' GROUP BY trackId ORDER BY trackId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        // Fixed positions follow the SELECT list: trackId, lastPart, partCount, stagedCount.
        val _columnIndexOfTrackId: Int = 0
        val _columnIndexOfLastPart: Int = 1
        val _columnIndexOfPartCount: Int = 2
        val _columnIndexOfStagedCount: Int = 3
        val _result: MutableList<StreamTrackParts> = mutableListOf()
        // One row per track that has parts, sorted by trackId.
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
    // Lists each PART of one track in partSequence order with its state, path, size and hash,
    // which is a narrower projection than MediaAssetRow.
    val _sql: String = "SELECT trackId, partSequence, state, relativePath, sizeBytes, sha256Hex FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' ORDER BY partSequence ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId.toLong())
        // Positions 0 to 5 match the SELECT order; reordering the SQL columns requires changing
        // these too.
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

  /**
   * Refers to the same RoomDatabase as __db; the methods from here on run their statements through
   * this field.
   */
  private val db: RoomDatabase = __db

  override suspend fun streamInitStates(streamId: String): List<StreamPartState> {
    // Reads the INIT assets of a stream, one row per INIT asset in trackId order, and reports 0 as
    // their partSequence through a constant column, so they fit the same StreamPartState shape
    // that streamPartStates returns.
    val _sql: String =
        "SELECT trackId, 0 AS partSequence, state, relativePath, sizeBytes, sha256Hex FROM media_assets_v2 WHERE streamId = ? AND kind = 'INIT' ORDER BY trackId ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, streamId)
        val _columnIndexOfTrackId: Int = 0
        val _columnIndexOfPartSequence: Int = 1
        val _columnIndexOfState: Int = 2
        val _columnIndexOfRelativePath: Int = 3
        val _columnIndexOfSizeBytes: Int = 4
        val _columnIndexOfSha256Hex: Int = 5
        val _result: MutableList<StreamPartState> = mutableListOf()
        // Each INIT row becomes a StreamPartState whose partSequence is the constant 0 from the
        // SQL.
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

  override suspend fun firstPublishedPart(streamId: String, trackId: Int): StreamPartTime? {
    // Returns the timing of the lowest-numbered part of the track whose state is anything but
    // STAGED, so SEALED, VERIFIED and EVICTED parts all count. The result is null when every part
    // is still staged or the track has no parts.
    val _sql: String =
        "SELECT firstSampleElapsedUs, durationTicks, sealedElapsedMs FROM media_assets_v2 WHERE streamId = ? AND trackId = ? AND kind = 'PART' AND state <> 'STAGED' ORDER BY partSequence ASC LIMIT 1"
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

  override suspend fun lastPublishedPart(streamId: String, trackId: Int): StreamPartTime? {
    // Same filter as firstPublishedPart with the sort reversed, so it returns the highest-numbered
    // non-staged part. Together the two mark the span of non-staged parts of a track.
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
    // Finds the stream recorded for one execution of a camera; only the first matching row is
    // read.
    val _sql: String = "SELECT * FROM media_streams_v2 WHERE cameraId = ? AND executionId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, executionId)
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

  override suspend fun allAssetsForStream(streamId: String): List<MediaAssetRow> {
    // Returns every asset of the stream, INIT and PART alike and in any state, with no ORDER BY,
    // so the order is not fixed.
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
        // The loop maps every asset of the stream, with no limit.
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
    // Counts all asset rows of a stream regardless of kind or state, narrowed to Int.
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
    // Counts the assets of a stream that have no upload receipt. The LEFT JOIN makes receiptId
    // NULL both for assets without any intent and for intents not yet receipted. Example: three
    // assets, one without an intent, one whose intent lacks a receiptId and one receipted, give 2.
    // trimMargin strips the leading | margins before the text reaches SQLite.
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
        // The count always comes back as one row; 0 is only a fallback.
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

  override suspend fun assetIdsForStream(
    streamId: String,
    after: String,
    limit: Int,
  ): List<String> {
    // Returns a keyset page of the asset ids of a stream, sorted as text and starting strictly
    // after the after argument; the last id of one page is the after value for the next.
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
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<String> = mutableListOf()
        // Column 0 is assetId, the only selected column.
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

  public override suspend fun capability(
    buildFingerprint: String,
    appVersionCode: Long,
    mime: String,
    specKey: String,
  ): CodecCapabilityRow? {
    // Looks up one capability row by build fingerprint, app version code, mime and spec key; all
    // four must match exactly.
    val _sql: String =
        "SELECT * FROM codec_capabilities_v2 WHERE buildFingerprint = ? AND appVersionCode = ? AND mime = ? AND specKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, buildFingerprint)
        _argIndex = 2
        _stmt.bindLong(_argIndex, appVersionCode)
        _argIndex = 3
        _stmt.bindText(_argIndex, mime)
        _argIndex = 4
        _stmt.bindText(_argIndex, specKey)
        val _columnIndexOfBuildFingerprint: Int = getColumnIndexOrThrow(_stmt, "buildFingerprint")
        val _columnIndexOfAppVersionCode: Int = getColumnIndexOrThrow(_stmt, "appVersionCode")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfSpecKey: Int = getColumnIndexOrThrow(_stmt, "specKey")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEncoderName: Int = getColumnIndexOrThrow(_stmt, "encoderName")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfProbedAtMs: Int = getColumnIndexOrThrow(_stmt, "probedAtMs")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: CodecCapabilityRow?
        if (_stmt.step()) {
          val _tmpBuildFingerprint: String
          _tmpBuildFingerprint = _stmt.getText(_columnIndexOfBuildFingerprint)
          val _tmpAppVersionCode: Long
          _tmpAppVersionCode = _stmt.getLong(_columnIndexOfAppVersionCode)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpSpecKey: String
          _tmpSpecKey = _stmt.getText(_columnIndexOfSpecKey)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // encoderName and reason are nullable; the other fields are read directly.
          val _tmpEncoderName: String?
          if (_stmt.isNull(_columnIndexOfEncoderName)) {
            _tmpEncoderName = null
          } else {
            _tmpEncoderName = _stmt.getText(_columnIndexOfEncoderName)
          }
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpProbedAtMs: Long
          _tmpProbedAtMs = _stmt.getLong(_columnIndexOfProbedAtMs)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _result =
              CodecCapabilityRow(_tmpBuildFingerprint,_tmpAppVersionCode,_tmpMime,_tmpSpecKey,_tmpStatus,_tmpEncoderName,_tmpReason,_tmpProbedAtMs,_tmpPayloadJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun evictStream(streamId: String): Int {
    // Moves every SEALED or VERIFIED asset of the stream to EVICTED in one statement. STAGED and
    // already EVICTED assets are left alone, so a repeated call returns 0.
    val _sql: String =
        "UPDATE media_assets_v2 SET state = 'EVICTED' WHERE streamId = ? AND state IN ('SEALED', 'VERIFIED')"
    // Writes run with performSuspending(db, false, true), that is, writable and inside a
    // transaction, so the update and the change count below form one unit of work.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        // step() runs the UPDATE; the statement produces no result rows, so its return value is
        // not used.
        _stmt.step()
        // getTotalChangedRows reads how many rows the statement just changed on this connection,
        // and that number is the method's result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun endStream(
    streamId: String,
    status: String,
    endedElapsedMs: Long?,
    endReason: String?,
  ): Int {
    // Ends a stream only while it is still WRITING, setting the given status, end time and reason
    // together. The status guard makes this one-shot: the first call returns 1, and later calls
    // return 0 and keep the first values.
    val _sql: String =
        "UPDATE media_streams_v2 SET status = ?, endedElapsedMs = ?, endReason = ? WHERE streamId = ? AND status = 'WRITING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        // A null endedElapsedMs or endReason is bound as SQL NULL, so the column is set to NULL
        // rather than left as it was.
        if (endedElapsedMs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, endedElapsedMs)
        }
        _argIndex = 3
        if (endReason == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, endReason)
        }
        _argIndex = 4
        // streamId is the fourth parameter because it follows the three SET values in the SQL.
        _stmt.bindText(_argIndex, streamId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun finalizeStagedAsset(assetId: String): Int {
    // Moves one asset from STAGED to SEALED. The state guard means the result is 1 only for the
    // call that made the change, and 0 for unknown or already sealed assets. Sealing is what makes
    // the asset visible to pendingOriginalUploads, runnableOriginalIds and the runnable counter.
    val _sql: String =
        "UPDATE media_assets_v2 SET state = 'SEALED' WHERE assetId = ? AND state = 'STAGED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun admitOriginalSource(assetId: String): Int {
    // Moves an intent from WAITING_SOURCE to PENDING and increments revision in the same
    // statement. Because of the increment, a caller still holding the old revision gets 0 from
    // updateOriginalUploadIntent instead of overwriting the admitted row. Example: revision 3
    // becomes 4, so expectedRevision 3 no longer matches.
    val _sql: String =
        "UPDATE original_upload_intents_v2 SET state = 'PENDING', revision = revision + 1 WHERE assetId = ? AND state = 'WAITING_SOURCE'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
        _stmt.step()
        // The result is 1 when the intent was waiting and is now pending, and 0 otherwise.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateOriginalUploadIntent(
    assetId: String,
    expectedRevision: Long,
    revision: Long,
    state: String,
    attempt: Long,
    expectedCrc64: String?,
    lastError: String?,
    receiptId: String?,
    receiptOwner: String?,
    receiptIdentityDigest: String?,
    receiptObjectKey: String?,
    receiptCrc64: String?,
    receiptVerifiedBy: String?,
    receiptVerifiedAtMs: Long?,
    location: String?,
    receiptLocation: String?,
    receiptEtag: String?,
  ): Int {
    // Compare-and-set write: the row changes only if its stored revision equals expectedRevision,
    // and revision is then set to the revision argument. Example: with stored revision 4, a call
    // with expectedRevision 4 and revision 5 returns 1, and a second call that also read revision
    // 4 returns 0. All fifteen SET columns are overwritten, and a null argument writes NULL, so
    // callers must pass every value they want to keep.
    val _sql: String =
        "UPDATE original_upload_intents_v2 SET state = ?, revision = ?, attempt = ?, expectedCrc64 = ?, lastError = ?, receiptId = ?, receiptOwner = ?, receiptIdentityDigest = ?, receiptObjectKey = ?, receiptCrc64 = ?, receiptVerifiedBy = ?, receiptVerifiedAtMs = ?, location = ?, receiptLocation = ?, receiptEtag = ? WHERE assetId = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind positions 1 to 15 follow the SET list; the WHERE keys are at 16 (assetId) and 17
        // (expectedRevision).
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindLong(_argIndex, revision)
        _argIndex = 3
        _stmt.bindLong(_argIndex, attempt)
        _argIndex = 4
        // Each nullable value chooses between bindNull and bindText or bindLong, because a Kotlin
        // null has to become SQL NULL explicitly.
        if (expectedCrc64 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, expectedCrc64)
        }
        _argIndex = 5
        if (lastError == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, lastError)
        }
        _argIndex = 6
        if (receiptId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptId)
        }
        _argIndex = 7
        if (receiptOwner == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptOwner)
        }
        _argIndex = 8
        if (receiptIdentityDigest == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptIdentityDigest)
        }
        _argIndex = 9
        if (receiptObjectKey == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptObjectKey)
        }
        _argIndex = 10
        if (receiptCrc64 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptCrc64)
        }
        _argIndex = 11
        if (receiptVerifiedBy == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptVerifiedBy)
        }
        _argIndex = 12
        if (receiptVerifiedAtMs == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, receiptVerifiedAtMs)
        }
        _argIndex = 13
        if (location == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, location)
        }
        _argIndex = 14
        if (receiptLocation == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptLocation)
        }
        _argIndex = 15
        if (receiptEtag == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, receiptEtag)
        }
        _argIndex = 16
        _stmt.bindText(_argIndex, assetId)
        _argIndex = 17
        // expectedRevision is bound last because the revision guard is the final ? in the WHERE
        // clause.
        _stmt.bindLong(_argIndex, expectedRevision)
        _stmt.step()
        // A result of 0 means either the stored revision no longer matched or no intent exists for
        // the asset.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun verifySealedAsset(assetId: String): Int {
    // Moves one asset from SEALED to VERIFIED; STAGED, EVICTED and already VERIFIED assets are
    // left alone and yield 0.
    val _sql: String =
        "UPDATE media_assets_v2 SET state = 'VERIFIED' WHERE assetId = ? AND state = 'SEALED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteRecoveryCursor(cameraId: String) {
    // Removes the cursor of exactly one camera id. The method returns nothing, so a call for a
    // camera without a cursor has no visible effect.
    val _sql: String = "DELETE FROM media_recovery_cursors_v2 WHERE cameraId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        // A single step executes the DELETE, and no change count is read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun ageRecoveryCursors(prefix: String) {
    // Adds 1 to stagedAfterOrdinal for every cursor whose cameraId starts with prefix. The prefix
    // test compares the first length(prefix) characters with =, so % and _ in the prefix are
    // literal characters and the match is case-sensitive. Example: prefix cam matches cam1 and
    // camera but not Cam1.
    val _sql: String =
        "UPDATE media_recovery_cursors_v2 SET stagedAfterOrdinal = stagedAfterOrdinal + 1 WHERE substr(cameraId, 1, length(?)) = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same prefix is bound twice because the SQL uses it both inside length(?) and on the
        // right of =.
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteRecoveryCursors(prefix: String, atLeast: Long) {
    // Deletes cursors under the same prefix rule as ageRecoveryCursors, but only those whose
    // stagedAfterOrdinal has reached atLeast. Example: a cursor stored at 0 and aged three times
    // holds 3, so it is removed by atLeast 3 and kept by atLeast 4.
    val _sql: String =
        "DELETE FROM media_recovery_cursors_v2 WHERE substr(cameraId, 1, length(?)) = ? AND stagedAfterOrdinal >= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 2
        _stmt.bindText(_argIndex, prefix)
        _argIndex = 3
        // atLeast is the third parameter, and the comparison is inclusive (>=).
        _stmt.bindLong(_argIndex, atLeast)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAssetByAssetId(assetId: String): Int {
    // Deletes the asset row with this id and returns the number of rows removed, which is 0 when
    // the id is unknown.
    val _sql: String = "DELETE FROM media_assets_v2 WHERE assetId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, assetId)
        _stmt.step()
        // The change count comes from the DELETE just stepped on this connection.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }


  /**
   * Reports the type-converter classes these queries need. The list is empty because Booleans and
   * nullable values are converted inline in the methods above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
