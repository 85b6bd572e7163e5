/*
 * Stores and reads back three kinds of per-owner rows in SQLite through Room: clip trims with an
 * optional stream and timestamp bounds, run trims with millisecond bounds, and camera rotations.
 * Writes go through three insert adapters built once in the init block; each prepares an INSERT OR
 * REPLACE and binds an entity's fields to positional parameters, and the put methods run them
 * inside a write transaction. Reads prepare a SELECT, bind its keys in order, find column
 * positions by name, then step through rows and rebuild entities, closing the statement in a
 * finally block. The Flow variants rerun their owner-scoped query whenever Room reports their
 * table as changed, and the delete methods each run one keyed DELETE.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ClipTrimDao over one RoomDatabase. All work runs on connections that Room supplies
 * through performSuspending or createFlow, so between calls this class holds only the three
 * adapters and never a connection or statement.
 */
@Suppress("ClassName", "UNNECESSARY_SAFE_CALL", "UNUSED_ANONYMOUS_PARAMETER")
internal class ClipTrimDao_Impl(
  private val __db: RoomDatabase,
) : ClipTrimDao {
  /**
   * Builds and binds the twelve-column insert for clip_trims_v1; only putTrim uses it.
   */
  private val insertAdapterOfClipTrimRow: EntityInsertAdapter<ClipTrimRow>

  /**
   * Insert adapter for run_trims_v1; only putRunTrim uses it.
   */
  private val insertAdapterOfRunTrimRow: EntityInsertAdapter<RunTrimRow>

  /**
   * Insert adapter for camera_rotations_v1; only putCameraRotation uses it.
   */
  private val insertAdapterOfCameraRotationRow: EntityInsertAdapter<CameraRotationRow>
  /**
   * Each adapter holds no state of its own. Its query string and its bind order must stay in step
   * with the column list of its table, because binding is purely by position.
   */
  init {
    this.insertAdapterOfClipTrimRow = object : EntityInsertAdapter<ClipTrimRow>() {
      // With OR REPLACE, a new row that clashes with an existing one on the table's primary or
      // unique key replaces it instead of raising a constraint error, so putTrim also acts as an
      // update. The twelve placeholders match the column list by position, and bind fills them
      // from 1 to 12.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `clip_trims_v1` (`owner`,`sessionId`,`runId`,`cameraId`,`state`,`suggestedJson`,`streamId`,`fromPtsUs`,`toPtsUs`,`algorithmVersion`,`error`,`frameJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds in the same order as the column list in createQuery. The six leading text fields and
      // algorithmVersion are bound directly. streamId, fromPtsUs, toPtsUs, error and frameJson are
      // nullable and get an explicit bindNull when absent.
      protected override fun bind(statement: SQLiteStatement, entity: ClipTrimRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.cameraId)
        statement.bindText(5, entity.state)
        statement.bindText(6, entity.suggestedJson)
        // Copying the nullable property into a local lets the null check smart-cast it for
        // bindText; each nullable column below is handled this way.
        val _tmpStreamId: String? = entity.streamId
        if (_tmpStreamId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpStreamId)
        }
        // Example: a row with fromPtsUs = null and toPtsUs = 1500000 binds NULL at position 8 and
        // 1500000 at position 9, so a range known at only one end is stored as it is.
        val _tmpFromPtsUs: Long? = entity.fromPtsUs
        if (_tmpFromPtsUs == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpFromPtsUs)
        }
        val _tmpToPtsUs: Long? = entity.toPtsUs
        if (_tmpToPtsUs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpToPtsUs)
        }
        // algorithmVersion is non-null and is bound directly at position 10, between the nullable
        // timestamp pair and error.
        statement.bindText(10, entity.algorithmVersion)
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpError)
        }
        val _tmpFrameJson: String? = entity.frameJson
        if (_tmpFrameJson == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpFrameJson)
        }
      }
    }
    this.insertAdapterOfRunTrimRow = object : EntityInsertAdapter<RunTrimRow>() {
      // Five placeholders. Every column here is non-null, so bind has no null branches, unlike the
      // clip-trim adapter.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `run_trims_v1` (`owner`,`sessionId`,`runId`,`fromMs`,`toMs`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RunTrimRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        // fromMs and toMs are Long values bound as 64-bit SQLite integers exactly as given.
        statement.bindLong(4, entity.fromMs)
        statement.bindLong(5, entity.toMs)
      }
    }
    this.insertAdapterOfCameraRotationRow = object : EntityInsertAdapter<CameraRotationRow>() {
      // When the new row clashes with a stored one on the table's key, the stored row is replaced,
      // so writing a rotation again overwrites the earlier rotation and its setAtMs.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `camera_rotations_v1` (`owner`,`cameraId`,`rotation`,`setAtMs`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CameraRotationRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.cameraId)
        // rotation is an Int widened to Long for binding. The read paths narrow it back with
        // toInt, so a value such as 90 round-trips unchanged.
        statement.bindLong(3, entity.rotation.toLong())
        statement.bindLong(4, entity.setAtMs)
      }
    }
  }

  /**
   * Runs the insert with isReadOnly false and inTransaction true, so the write happens inside a
   * Room write transaction. Afterwards Room's invalidation tracker can notify flows watching
   * clip_trims_v1.
   */
  public override suspend fun putTrim(row: ClipTrimRow): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfClipTrimRow.insert(_connection, row)
  }

  /**
   * Same write path as putTrim, aimed at run_trims_v1. Any change to that table makes every
   * runTrimsChanged flow rerun its query, whatever owner it was opened for.
   */
  public override suspend fun putRunTrim(row: RunTrimRow): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfRunTrimRow.insert(_connection, row)
  }

  /**
   * Writes one rotation row in a write transaction; cameraRotationsChanged collectors pick it up
   * on their next emission.
   */
  public override suspend fun putCameraRotation(row: CameraRotationRow): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfCameraRotationRow.insert(_connection, row)
  }

  /**
   * Emits the full list of clip trims for owner, and emits again each time Room reports
   * clip_trims_v1 as changed; changes to the other two tables never trigger it. Invalidation is
   * per table, not per owner, so a write for a different owner also reruns the query and can emit
   * a list equal to the previous one.
   */
  public override fun trimsChanged(owner: String): Flow<List<ClipTrimRow>> {
    val _sql: String = "SELECT * FROM clip_trims_v1 WHERE owner = ?"
    // inTransaction is false. The query runs once per emission on a fresh statement, which the
    // finally block closes even when mapping throws.
    return createFlow(__db, false, arrayOf("clip_trims_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // Column positions are looked up by name on the prepared statement rather than assumed
        // from SELECT *, so a different column order in the table does not break mapping. A column
        // missing from the result makes getColumnIndexOrThrow throw.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSuggestedJson: Int = getColumnIndexOrThrow(_stmt, "suggestedJson")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfFromPtsUs: Int = getColumnIndexOrThrow(_stmt, "fromPtsUs")
        val _columnIndexOfToPtsUs: Int = getColumnIndexOrThrow(_stmt, "toPtsUs")
        val _columnIndexOfAlgorithmVersion: Int = getColumnIndexOrThrow(_stmt, "algorithmVersion")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfFrameJson: Int = getColumnIndexOrThrow(_stmt, "frameJson")
        // An owner with no rows yields an empty list, not null.
        val _result: MutableList<ClipTrimRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClipTrimRow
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
          val _tmpSuggestedJson: String
          _tmpSuggestedJson = _stmt.getText(_columnIndexOfSuggestedJson)
          // Each nullable column is tested with isNull before it is read, so SQL NULL becomes
          // Kotlin null instead of going through getText or getLong.
          val _tmpStreamId: String?
          if (_stmt.isNull(_columnIndexOfStreamId)) {
            _tmpStreamId = null
          } else {
            _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          }
          val _tmpFromPtsUs: Long?
          if (_stmt.isNull(_columnIndexOfFromPtsUs)) {
            _tmpFromPtsUs = null
          } else {
            _tmpFromPtsUs = _stmt.getLong(_columnIndexOfFromPtsUs)
          }
          val _tmpToPtsUs: Long?
          if (_stmt.isNull(_columnIndexOfToPtsUs)) {
            _tmpToPtsUs = null
          } else {
            _tmpToPtsUs = _stmt.getLong(_columnIndexOfToPtsUs)
          }
          val _tmpAlgorithmVersion: String
          _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpFrameJson: String?
          if (_stmt.isNull(_columnIndexOfFrameJson)) {
            _tmpFrameJson = null
          } else {
            _tmpFrameJson = _stmt.getText(_columnIndexOfFrameJson)
          }
          // The constructor arguments are positional and follow the same column order that the
          // insert adapter binds.
          _item = ClipTrimRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpSuggestedJson,_tmpStreamId,_tmpFromPtsUs,_tmpToPtsUs,_tmpAlgorithmVersion,_tmpError,_tmpFrameJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when getColumnIndexOrThrow or a
        // getter throws partway through the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up at most one clip trim by its full four-part key and returns null when nothing
   * matches.
   */
  public override suspend fun trim(
    owner: String,
    sessionId: String,
    runId: String,
    cameraId: String,
  ): ClipTrimRow? {
    val _sql: String = "SELECT * FROM clip_trims_v1 WHERE owner = ? AND sessionId = ? AND runId = ? AND cameraId = ?"
    // With isReadOnly true and inTransaction false, the query runs on a read connection without
    // opening a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are bound in the order owner, sessionId, runId, cameraId to match the four
        // placeholders in _sql.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _argIndex = 4
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSuggestedJson: Int = getColumnIndexOrThrow(_stmt, "suggestedJson")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfFromPtsUs: Int = getColumnIndexOrThrow(_stmt, "fromPtsUs")
        val _columnIndexOfToPtsUs: Int = getColumnIndexOrThrow(_stmt, "toPtsUs")
        val _columnIndexOfAlgorithmVersion: Int = getColumnIndexOrThrow(_stmt, "algorithmVersion")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfFrameJson: Int = getColumnIndexOrThrow(_stmt, "frameJson")
        // Only one step is taken. If several rows matched, only the first one SQLite returns is
        // mapped; with no match, step returns false and the result is null.
        val _result: ClipTrimRow?
        if (_stmt.step()) {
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
          val _tmpSuggestedJson: String
          _tmpSuggestedJson = _stmt.getText(_columnIndexOfSuggestedJson)
          val _tmpStreamId: String?
          if (_stmt.isNull(_columnIndexOfStreamId)) {
            _tmpStreamId = null
          } else {
            _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          }
          val _tmpFromPtsUs: Long?
          if (_stmt.isNull(_columnIndexOfFromPtsUs)) {
            _tmpFromPtsUs = null
          } else {
            _tmpFromPtsUs = _stmt.getLong(_columnIndexOfFromPtsUs)
          }
          val _tmpToPtsUs: Long?
          if (_stmt.isNull(_columnIndexOfToPtsUs)) {
            _tmpToPtsUs = null
          } else {
            _tmpToPtsUs = _stmt.getLong(_columnIndexOfToPtsUs)
          }
          val _tmpAlgorithmVersion: String
          _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpFrameJson: String?
          if (_stmt.isNull(_columnIndexOfFrameJson)) {
            _tmpFrameJson = null
          } else {
            _tmpFrameJson = _stmt.getText(_columnIndexOfFrameJson)
          }
          _result = ClipTrimRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpSuggestedJson,_tmpStreamId,_tmpFromPtsUs,_tmpToPtsUs,_tmpAlgorithmVersion,_tmpError,_tmpFrameJson)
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
   * One-shot counterpart of trimsChanged: it runs the same owner-scoped query and row mapping
   * once, on a read-only connection, and returns the list.
   */
  public override suspend fun trims(owner: String): List<ClipTrimRow> {
    val _sql: String = "SELECT * FROM clip_trims_v1 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSuggestedJson: Int = getColumnIndexOrThrow(_stmt, "suggestedJson")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfFromPtsUs: Int = getColumnIndexOrThrow(_stmt, "fromPtsUs")
        val _columnIndexOfToPtsUs: Int = getColumnIndexOrThrow(_stmt, "toPtsUs")
        val _columnIndexOfAlgorithmVersion: Int = getColumnIndexOrThrow(_stmt, "algorithmVersion")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfFrameJson: Int = getColumnIndexOrThrow(_stmt, "frameJson")
        val _result: MutableList<ClipTrimRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClipTrimRow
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
          val _tmpSuggestedJson: String
          _tmpSuggestedJson = _stmt.getText(_columnIndexOfSuggestedJson)
          val _tmpStreamId: String?
          if (_stmt.isNull(_columnIndexOfStreamId)) {
            _tmpStreamId = null
          } else {
            _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          }
          val _tmpFromPtsUs: Long?
          if (_stmt.isNull(_columnIndexOfFromPtsUs)) {
            _tmpFromPtsUs = null
          } else {
            _tmpFromPtsUs = _stmt.getLong(_columnIndexOfFromPtsUs)
          }
          val _tmpToPtsUs: Long?
          if (_stmt.isNull(_columnIndexOfToPtsUs)) {
            _tmpToPtsUs = null
          } else {
            _tmpToPtsUs = _stmt.getLong(_columnIndexOfToPtsUs)
          }
          val _tmpAlgorithmVersion: String
          _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpFrameJson: String?
          if (_stmt.isNull(_columnIndexOfFrameJson)) {
            _tmpFrameJson = null
          } else {
            _tmpFrameJson = _stmt.getText(_columnIndexOfFrameJson)
          }
          _item = ClipTrimRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpSuggestedJson,_tmpStreamId,_tmpFromPtsUs,_tmpToPtsUs,_tmpAlgorithmVersion,_tmpError,_tmpFrameJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Narrows owner's clip trims to those whose stored state equals state under SQL equality, so
   * state must be passed exactly as putTrim wrote it.
   */
  public override suspend fun trimsIn(owner: String, state: String): List<ClipTrimRow> {
    val _sql: String = "SELECT * FROM clip_trims_v1 WHERE owner = ? AND state = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // state goes to the second placeholder, after owner.
        _stmt.bindText(_argIndex, state)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfSuggestedJson: Int = getColumnIndexOrThrow(_stmt, "suggestedJson")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfFromPtsUs: Int = getColumnIndexOrThrow(_stmt, "fromPtsUs")
        val _columnIndexOfToPtsUs: Int = getColumnIndexOrThrow(_stmt, "toPtsUs")
        val _columnIndexOfAlgorithmVersion: Int = getColumnIndexOrThrow(_stmt, "algorithmVersion")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfFrameJson: Int = getColumnIndexOrThrow(_stmt, "frameJson")
        val _result: MutableList<ClipTrimRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClipTrimRow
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
          val _tmpSuggestedJson: String
          _tmpSuggestedJson = _stmt.getText(_columnIndexOfSuggestedJson)
          val _tmpStreamId: String?
          if (_stmt.isNull(_columnIndexOfStreamId)) {
            _tmpStreamId = null
          } else {
            _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          }
          val _tmpFromPtsUs: Long?
          if (_stmt.isNull(_columnIndexOfFromPtsUs)) {
            _tmpFromPtsUs = null
          } else {
            _tmpFromPtsUs = _stmt.getLong(_columnIndexOfFromPtsUs)
          }
          val _tmpToPtsUs: Long?
          if (_stmt.isNull(_columnIndexOfToPtsUs)) {
            _tmpToPtsUs = null
          } else {
            _tmpToPtsUs = _stmt.getLong(_columnIndexOfToPtsUs)
          }
          val _tmpAlgorithmVersion: String
          _tmpAlgorithmVersion = _stmt.getText(_columnIndexOfAlgorithmVersion)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpFrameJson: String?
          if (_stmt.isNull(_columnIndexOfFrameJson)) {
            _tmpFrameJson = null
          } else {
            _tmpFrameJson = _stmt.getText(_columnIndexOfFrameJson)
          }
          _item = ClipTrimRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpSuggestedJson,_tmpStreamId,_tmpFromPtsUs,_tmpToPtsUs,_tmpAlgorithmVersion,_tmpError,_tmpFrameJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches run_trims_v1 for owner the same way trimsChanged watches clip trims, emitting the
   * complete list again after every change to that table.
   */
  public override fun runTrimsChanged(owner: String): Flow<List<RunTrimRow>> {
    val _sql: String = "SELECT * FROM run_trims_v1 WHERE owner = ?"
    return createFlow(__db, false, arrayOf("run_trims_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfFromMs: Int = getColumnIndexOrThrow(_stmt, "fromMs")
        val _columnIndexOfToMs: Int = getColumnIndexOrThrow(_stmt, "toMs")
        val _result: MutableList<RunTrimRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunTrimRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          // fromMs and toMs are non-null Longs and are read directly with getLong, with no isNull
          // test.
          val _tmpFromMs: Long
          _tmpFromMs = _stmt.getLong(_columnIndexOfFromMs)
          val _tmpToMs: Long
          _tmpToMs = _stmt.getLong(_columnIndexOfToMs)
          // Arguments follow the column order owner, sessionId, runId, fromMs, toMs, the same
          // order the insert adapter binds.
          _item = RunTrimRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpFromMs,_tmpToMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the single run trim for owner, sessionId and runId, or null when none is stored.
   */
  public override suspend fun runTrim(
    owner: String,
    sessionId: String,
    runId: String,
  ): RunTrimRow? {
    val _sql: String = "SELECT * FROM run_trims_v1 WHERE owner = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfFromMs: Int = getColumnIndexOrThrow(_stmt, "fromMs")
        val _columnIndexOfToMs: Int = getColumnIndexOrThrow(_stmt, "toMs")
        // One step only: a present row is mapped, and any further rows are left unread when the
        // statement closes.
        val _result: RunTrimRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpFromMs: Long
          _tmpFromMs = _stmt.getLong(_columnIndexOfFromMs)
          val _tmpToMs: Long
          _tmpToMs = _stmt.getLong(_columnIndexOfToMs)
          _result = RunTrimRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpFromMs,_tmpToMs)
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
   * Reads every run trim stored for owner in one pass; the list is empty when there are none.
   */
  public override suspend fun runTrims(owner: String): List<RunTrimRow> {
    val _sql: String = "SELECT * FROM run_trims_v1 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfFromMs: Int = getColumnIndexOrThrow(_stmt, "fromMs")
        val _columnIndexOfToMs: Int = getColumnIndexOrThrow(_stmt, "toMs")
        val _result: MutableList<RunTrimRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunTrimRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpFromMs: Long
          _tmpFromMs = _stmt.getLong(_columnIndexOfFromMs)
          val _tmpToMs: Long
          _tmpToMs = _stmt.getLong(_columnIndexOfToMs)
          _item = RunTrimRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpFromMs,_tmpToMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits owner's camera rotations and emits again whenever camera_rotations_v1 changes, for any
   * owner.
   */
  public override fun cameraRotationsChanged(owner: String): Flow<List<CameraRotationRow>> {
    val _sql: String = "SELECT * FROM camera_rotations_v1 WHERE owner = ?"
    return createFlow(__db, false, arrayOf("camera_rotations_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfRotation: Int = getColumnIndexOrThrow(_stmt, "rotation")
        val _columnIndexOfSetAtMs: Int = getColumnIndexOrThrow(_stmt, "setAtMs")
        val _result: MutableList<CameraRotationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CameraRotationRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpRotation: Int
          // rotation is read as a Long and narrowed with toInt, which keeps the low 32 bits.
          // Values written by putCameraRotation started as an Int, so 270 comes back as 270.
          _tmpRotation = _stmt.getLong(_columnIndexOfRotation).toInt()
          val _tmpSetAtMs: Long
          _tmpSetAtMs = _stmt.getLong(_columnIndexOfSetAtMs)
          // Arguments follow the column order owner, cameraId, rotation, setAtMs, matching the
          // insert adapter.
          _item = CameraRotationRow(_tmpOwner,_tmpCameraId,_tmpRotation,_tmpSetAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the rotation row for one camera of owner, or null when that camera has none stored.
   */
  public override suspend fun cameraRotation(owner: String, cameraId: String): CameraRotationRow? {
    val _sql: String = "SELECT * FROM camera_rotations_v1 WHERE owner = ? AND cameraId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfRotation: Int = getColumnIndexOrThrow(_stmt, "rotation")
        val _columnIndexOfSetAtMs: Int = getColumnIndexOrThrow(_stmt, "setAtMs")
        // Only the first matching row is read; if there is no row, the result is null.
        val _result: CameraRotationRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpRotation: Int
          _tmpRotation = _stmt.getLong(_columnIndexOfRotation).toInt()
          val _tmpSetAtMs: Long
          _tmpSetAtMs = _stmt.getLong(_columnIndexOfSetAtMs)
          _result = CameraRotationRow(_tmpOwner,_tmpCameraId,_tmpRotation,_tmpSetAtMs)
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
   * Runs the same query as cameraRotationsChanged, but once, as a suspend call on a read
   * connection.
   */
  public override suspend fun cameraRotations(owner: String): List<CameraRotationRow> {
    val _sql: String = "SELECT * FROM camera_rotations_v1 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfRotation: Int = getColumnIndexOrThrow(_stmt, "rotation")
        val _columnIndexOfSetAtMs: Int = getColumnIndexOrThrow(_stmt, "setAtMs")
        val _result: MutableList<CameraRotationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CameraRotationRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpRotation: Int
          _tmpRotation = _stmt.getLong(_columnIndexOfRotation).toInt()
          val _tmpSetAtMs: Long
          _tmpSetAtMs = _stmt.getLong(_columnIndexOfSetAtMs)
          _item = CameraRotationRow(_tmpOwner,_tmpCameraId,_tmpRotation,_tmpSetAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the clip trim identified by all four key parts. If no row matches, the table is
   * unchanged and no error is raised.
   */
  public override suspend fun deleteTrim(
    owner: String,
    sessionId: String,
    runId: String,
    cameraId: String,
  ) {
    val _sql: String = "DELETE FROM clip_trims_v1 WHERE owner = ? AND sessionId = ? AND runId = ? AND cameraId = ?"
    // Runs as a write transaction, so the deletion marks clip_trims_v1 as changed and active
    // trimsChanged flows rerun.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _argIndex = 4
        _stmt.bindText(_argIndex, cameraId)
        // A DELETE returns no result rows, so a single step runs it to completion; the number of
        // removed rows is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the clip trims of every camera for one run, because cameraId is absent from the WHERE
   * clause. Example: if cameras cam-a and cam-b both have trims under the same owner, sessionId
   * and runId, both rows go.
   */
  public override suspend fun deleteTrims(owner: String, sessionId: String, runId: String) {
    val _sql: String = "DELETE FROM clip_trims_v1 WHERE owner = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the run_trims_v1 row for one run. Clip trims for that run in clip_trims_v1 are
   * left in place unless deleteTrims is also called.
   */
  public override suspend fun deleteRunTrim(owner: String, sessionId: String, runId: String) {
    val _sql: String = "DELETE FROM run_trims_v1 WHERE owner = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the stored rotation for one camera of owner; rows under other owners with the same
   * cameraId stay.
   */
  public override suspend fun deleteCameraRotation(owner: String, cameraId: String) {
    val _sql: String = "DELETE FROM camera_rotations_v1 WHERE owner = ? AND cameraId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room asks each DAO for the type converters it needs. Every column here maps directly to TEXT
   * or INTEGER, so the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
