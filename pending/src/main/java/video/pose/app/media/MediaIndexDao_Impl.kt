package video.pose.app.media

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_LABEL_WARNING")
public class MediaIndexDao_Impl(
  private val __db: RoomDatabase,
) : MediaIndexDao {
  private val __insertAdapterOfMediaStreamRow: EntityInsertAdapter<MediaStreamRow>

  private val __insertAdapterOfMediaTrackRow: EntityInsertAdapter<MediaTrackRow>

  private val __insertAdapterOfMediaAssetRow: EntityInsertAdapter<MediaAssetRow>

  private val __insertAdapterOfOriginalUploadIntentRow: EntityInsertAdapter<OriginalUploadIntentRow>

  private val __insertAdapterOfMediaAssetTimingRow: EntityInsertAdapter<MediaAssetTimingRow>

  private val __insertAdapterOfMediaStreamTimingInvalidRow:
      EntityInsertAdapter<MediaStreamTimingInvalidRow>

  private val __insertAdapterOfMediaStreamTimingInvalidAckRow:
      EntityInsertAdapter<MediaStreamTimingInvalidAckRow>

  private val __insertAdapterOfMediaStreamTimingFinalRow:
      EntityInsertAdapter<MediaStreamTimingFinalRow>

  private val __insertAdapterOfMediaRecoveryCursorRow:
      EntityInsertAdapter<MediaRecoveryCursorRow>

  private val __insertAdapterOfCodecCapabilityRow: EntityInsertAdapter<CodecCapabilityRow>

  init {
    this.__insertAdapterOfMediaStreamRow = object : EntityInsertAdapter<MediaStreamRow>() {
      // OR ABORT makes a constraint violation, such as a repeated key, roll back this statement
      // and throw from insertStream rather than silently keeping either row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `media_streams_v2` (`streamId`,`cameraId`,`executionId`,`status`,`codecMime`,`audioEnabled`,`bootId`,`startedElapsedMs`,`endedElapsedMs`,`endReason`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaStreamRow) {
        statement.bindText(1, entity.streamId)
        statement.bindText(2, entity.cameraId)
        statement.bindLong(3, entity.executionId)
        statement.bindText(4, entity.status)
        statement.bindText(5, entity.codecMime)
        // Booleans are stored as 1 or 0; reading back treats any nonzero value as true.
        val _tmp: Int = if (entity.audioEnabled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.bootId)
        statement.bindLong(8, entity.startedElapsedMs)
        // Copied to a local so the null check and the bind see the same value; null becomes SQL
        // NULL, not zero.
        val _tmpEndedElapsedMs: Long? = entity.endedElapsedMs
        if (_tmpEndedElapsedMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpEndedElapsedMs)
        }
        val _tmpEndReason: String? = entity.endReason
        if (_tmpEndReason == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpEndReason)
        }
        statement.bindText(11, entity.payloadJson)
      }
    }
    this.__insertAdapterOfMediaTrackRow = object : EntityInsertAdapter<MediaTrackRow>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `media_tracks_v2` (`trackId`,`streamId`,`kind`,`status`,`committedDurationUs`,`payloadJson`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaTrackRow) {
        statement.bindText(1, entity.trackId)
        statement.bindText(2, entity.streamId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.status)
        statement.bindLong(5, entity.committedDurationUs)
        statement.bindText(6, entity.payloadJson)
      }
    }
    this.__insertAdapterOfMediaAssetRow = object : EntityInsertAdapter<MediaAssetRow>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `media_assets_v2` (`assetId`,`streamId`,`role`,`proof`,`hash`,`bytes`,`payloadJson`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaAssetRow) {
        statement.bindText(1, entity.assetId)
        statement.bindText(2, entity.streamId)
        statement.bindText(3, entity.role)
        val _tmpProof: String? = entity.proof
        if (_tmpProof == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpProof)
        }
        val _tmpHash: String? = entity.hash
        if (_tmpHash == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpHash)
        }
        val _tmpBytes: Long? = entity.bytes
        if (_tmpBytes == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpBytes)
        }
        statement.bindText(7, entity.payloadJson)
      }
    }
    this.__insertAdapterOfOriginalUploadIntentRow = object :
        EntityInsertAdapter<OriginalUploadIntentRow>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `original_upload_intents_v2` (`intentId`,`streamId`,`intentHash`,`contractId`,`ownerRunId`,`payloadJson`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OriginalUploadIntentRow) {
        statement.bindText(1, entity.intentId)
        statement.bindText(2, entity.streamId)
        statement.bindText(3, entity.intentHash)
        statement.bindText(4, entity.contractId)
        statement.bindText(5, entity.ownerRunId)
        statement.bindText(6, entity.payloadJson)
      }
    }
    this.__insertAdapterOfMediaAssetTimingRow = object : EntityInsertAdapter<MediaAssetTimingRow>() {
      // OR IGNORE leaves an existing conflicting row untouched and drops the new one without an
      // error; insertAssetTiming gives the caller no sign of which happened.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `media_asset_timings_v2` (`assetId`,`streamId`,`role`,`bytes`,`sha256`,`timingStatus`,`timingSha256`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaAssetTimingRow) {
        statement.bindText(1, entity.assetId)
        statement.bindText(2, entity.streamId)
        statement.bindText(3, entity.role)
        statement.bindLong(4, entity.bytes)
        statement.bindText(5, entity.sha256)
        statement.bindText(6, entity.timingStatus)
        val _tmpTimingSha256: String? = entity.timingSha256
        if (_tmpTimingSha256 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpTimingSha256)
        }
      }
    }
    this.__insertAdapterOfMediaStreamTimingInvalidRow = object :
        EntityInsertAdapter<MediaStreamTimingInvalidRow>() {
      // Plain INSERT behaves as OR ABORT: a conflicting row throws instead of being skipped.
      protected override fun createQuery(): String =
          "INSERT INTO `media_stream_timing_invalid_v2` (`streamId`,`cause`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaStreamTimingInvalidRow) {
        statement.bindText(1, entity.streamId)
        statement.bindText(2, entity.cause)
      }
    }
    this.__insertAdapterOfMediaStreamTimingInvalidAckRow = object :
        EntityInsertAdapter<MediaStreamTimingInvalidAckRow>() {
      // OR IGNORE keeps the first acknowledgement row for a conflicting key; a repeat insert
      // changes nothing, and insertAndReturnId then yields -1 instead of a row id.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `media_stream_timing_invalid_ack_v2` (`streamId`,`first`,`acknowledged`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: MediaStreamTimingInvalidAckRow) {
        statement.bindText(1, entity.streamId)
        statement.bindText(2, entity.first)
        statement.bindLong(3, entity.acknowledged)
      }
    }
    this.__insertAdapterOfMediaStreamTimingFinalRow = object : EntityInsertAdapter<MediaStreamTimingFinalRow>() {
      // The final timing row is write-once under OR IGNORE: a later insert that conflicts cannot
      // overwrite the recorded durations or hashes, and insertAndReturnId reports -1 for it.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `media_stream_timings_v2` (`streamId`,`startedElapsedMs`,`endedElapsedMs`,`probeDurationUs`,`videoAssetId`,`videoBytes`,`videoSha256`,`timingStatus`,`timingSha256`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaStreamTimingFinalRow) {
        statement.bindText(1, entity.streamId)
        statement.bindLong(2, entity.startedElapsedMs)
        statement.bindLong(3, entity.endedElapsedMs)
        statement.bindLong(4, entity.probeDurationUs)
        statement.bindText(5, entity.videoAssetId)
        statement.bindLong(6, entity.videoBytes)
        statement.bindText(7, entity.videoSha256)
        statement.bindText(8, entity.timingStatus)
        val _tmpTimingSha256: String? = entity.timingSha256
        if (_tmpTimingSha256 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTimingSha256)
        }
      }
    }
    this.__insertAdapterOfMediaRecoveryCursorRow = object : EntityInsertAdapter<MediaRecoveryCursorRow>() {
      // OR REPLACE deletes the conflicting row and writes the new one whole, so every column,
      // payload included, comes from the new cursor; nothing from the old row is merged.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `media_recovery_cursors_v1` (`camera`,`lastBootId`,`lastElapsedMs`,`lastRowId`,`lastWallMs`,`payload`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaRecoveryCursorRow) {
        statement.bindText(1, entity.camera)
        statement.bindText(2, entity.lastBootId)
        statement.bindLong(3, entity.lastElapsedMs)
        statement.bindLong(4, entity.lastRowId)
        statement.bindLong(5, entity.lastWallMs)
        statement.bindText(6, entity.payload)
      }
    }
    this.__insertAdapterOfCodecCapabilityRow = object : EntityInsertAdapter<CodecCapabilityRow>() {
      // Same replace rule as the recovery cursor: a conflicting capability row is removed and
      // rewritten from this entity alone.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `codec_capabilities_v1` (`role`,`mime`,`size`,`fps`,`profile`,`level`,`part`,`payload`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CodecCapabilityRow) {
        statement.bindText(1, entity.role)
        statement.bindText(2, entity.mime)
        statement.bindText(3, entity.size)
        // Int fields widen to Long for binding without any loss of value.
        statement.bindLong(4, entity.fps.toLong())
        statement.bindLong(5, entity.profile.toLong())
        statement.bindLong(6, entity.level.toLong())
        statement.bindText(7, entity.part)
        statement.bindText(8, entity.payload)
      }
    }
  }

  /**
   * Arguments are read-only false and in-transaction true, so each insert runs alone in its own
   * write transaction.
   */
  public override suspend fun insertStream(row: MediaStreamRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaStreamRow.insert(_connection, row)
  }

  public override suspend fun insertTrack(row: MediaTrackRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaTrackRow.insert(_connection, row)
  }

  /**
   * Returns the SQLite row id of the new row; a conflict throws under OR ABORT instead of
   * returning.
   */
  public override suspend fun insertAsset(row: MediaAssetRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMediaAssetRow.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun insertOriginalUploadIntent(row: OriginalUploadIntentRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOriginalUploadIntentRow.insert(_connection, row)
  }

  public override suspend fun insertAssetTiming(row: MediaAssetTimingRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaAssetTimingRow.insert(_connection, row)
  }

  /**
   * The returned id is the row id of the new invalid-timing row.
   */
  public override suspend fun insertStreamTimingInvalid(row: MediaStreamTimingInvalidRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMediaStreamTimingInvalidRow.insertAndReturnId(_connection,
        row)
    _result
  }

  public override suspend fun insertStreamTimingInvalidAck(row: MediaStreamTimingInvalidAckRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long =
        __insertAdapterOfMediaStreamTimingInvalidAckRow.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun insertStreamTimingFinal(row: MediaStreamTimingFinalRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long =
        __insertAdapterOfMediaStreamTimingFinalRow.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun putRecoveryCursor(row: MediaRecoveryCursorRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaRecoveryCursorRow.insert(_connection, row)
  }

  public override suspend fun upsertCapability(row: CodecCapabilityRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCodecCapabilityRow.insert(_connection, row)
  }

  public override suspend fun retentionCandidates(
    camera: String,
    after: String,
  ): List<MediaStreamRow> {
    // LEFT JOIN keeps streams that have no retention row at all; for them r.state is NULL, and the
    // explicit IS NULL test is needed because NOT IN on a NULL yields NULL, which would drop those
    // streams. Paging is by key: only ids strictly greater than after come back, in ascending
    // order and at most 256 per call, so passing the last streamId of one page yields the next
    // page and a page shorter than 256 means the end. LIKE is case-insensitive for ASCII in
    // SQLite, so ids starting with any casing of the target- prefix are skipped.
    val _sql: String =
        "SELECT s.* FROM media_streams_v2 s LEFT JOIN media_retention_v1 r ON r.streamId=s.streamId WHERE cameraId=? AND status='ENDED' AND s.streamId NOT LIKE 'target-%' AND (r.state IS NULL OR r.state NOT IN ('RETIRED','CLEARED')) AND s.streamId>? ORDER BY s.streamId LIMIT 256"
    // Reads run read-only and outside an explicit transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, camera)
        _argIndex = 2
        _stmt.bindText(_argIndex, after)
        // s.* selects only the stream table's columns, so these names resolve to the stream row; a
        // missing column throws here before any row is read.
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
          // Stored as an integer flag; any value other than 0 reads as true.
          _tmp = _stmt.getLong(_columnIndexOfAudioEnabled).toInt()
          _tmpAudioEnabled = _tmp != 0
          val _tmpBootId: String
          _tmpBootId = _stmt.getText(_columnIndexOfBootId)
          val _tmpStartedElapsedMs: Long
          _tmpStartedElapsedMs = _stmt.getLong(_columnIndexOfStartedElapsedMs)
          // A NULL end time stays null here; it is not read as 0.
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
        // The statement is closed even when binding, a missing column or a step throws.
        _stmt.close()
      }
    }
  }

  // Ended streams of a camera that are retired with an empty "refs" list in their proof.
  public override suspend fun retiredWithoutRuns(camera: String): List<MediaStreamRow> {
    // The proof match is plain text, so it only hits the compact form "refs":[] with no spaces,
    // and it hits that text anywhere in the proof, nested objects included. The inner JOIN leaves
    // out streams without a retention row, and there is no LIMIT, so every match for the camera is
    // returned in one list.
    val _sql: String =
        "SELECT s.* FROM media_streams_v2 s JOIN media_retention_v1 r ON r.streamId=s.streamId WHERE s.cameraId=? AND s.status='ENDED' AND r.state='RETIRED' AND r.proof LIKE '%\"refs\":[]%' ORDER BY s.streamId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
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

  public companion object {
    /**
     * Every field maps straight to text or integer columns, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
