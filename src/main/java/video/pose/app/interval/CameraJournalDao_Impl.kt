/*
 * Keeps a per-camera journal in four SQLite tables through Room: session owners, camera state,
 * interval executions and interval commands. Each write hands its row to one of four insert
 * adapters and runs inside a write transaction. Each read prepares one statement, binds arguments
 * by position, turns result rows into row objects and closes the statement in a finally block. The
 * paged reads take the sort keys of the last row already seen and return only rows strictly after
 * it, in the same order they sort by, so callers pass the last row's keys back in to fetch the
 * next page. Two reads return Flows that run their query again whenever one of the tables they
 * name changes.
 */
package video.pose.app.interval

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements CameraJournalDao on the RoomDatabase passed in. The methods share only __db and the
 * four insert adapters. Every query method prepares its own statement on each call, so no row data
 * is kept between calls.
 */
@Suppress("ObjectLiteralToLambda", "REDUNDANT_PROJECTION", "UNCHECKED_CAST")
internal class CameraJournalDao_Impl(
  private val __db: RoomDatabase,
) : CameraJournalDao {
  /**
   * Writes session owner rows with INSERT OR ABORT, unlike the other three adapters, which
   * replace. If a new row breaks a uniqueness constraint of camera_session_owners_v2, the
   * statement aborts, insertSessionOwner throws, and the stored owner stays as it was.
   */
  private val __insertAdapterOfCameraSessionOwnerRow: EntityInsertAdapter<CameraSessionOwnerRow> =
      object : EntityInsertAdapter<CameraSessionOwnerRow>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `camera_session_owners_v2` (`cameraId`,`sessionId`,`riderDeviceId`) VALUES (?,?,?)"

    // Bind positions 1 to 3 must follow the column list in createQuery. Adding or reordering a
    // column means changing both places, otherwise values land in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: CameraSessionOwnerRow) {
      statement.bindText(1, entity.cameraId)
      statement.bindText(2, entity.sessionId)
      statement.bindText(3, entity.riderDeviceId)
    }
  }

  /**
   * INSERT OR REPLACE turns each insert into an upsert. When the new row conflicts on a unique
   * key, SQLite deletes the old row and inserts this one. The whole row, revision and payloadJson
   * included, is overwritten rather than merged.
   */
  private val __insertAdapterOfCameraStateRow: EntityInsertAdapter<CameraStateRow> = object :
      EntityInsertAdapter<CameraStateRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `camera_states_v2` (`cameraId`,`revision`,`pendingSync`,`payloadJson`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CameraStateRow) {
      statement.bindText(1, entity.cameraId)
      statement.bindLong(2, entity.revision)
      // SQLite has no boolean type, so pendingSync is stored as 1 or 0. Every reader below
      // compares the stored value with 0, so any non-zero value comes back as true.
      val _tmp: Int = if (entity.pendingSync) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      statement.bindText(4, entity.payloadJson)
    }
  }

  /**
   * Upserts one interval execution across eight columns. status and boundaryPending are the
   * columns the active, settled and boundary queries filter on, so whatever this adapter writes
   * there decides which of those queries return the row.
   */
  private val __insertAdapterOfIntervalExecutionRow: EntityInsertAdapter<IntervalExecutionRow> =
      object : EntityInsertAdapter<IntervalExecutionRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `interval_executions_v2` (`cameraId`,`sessionId`,`runId`,`status`,`boundaryPending`,`revision`,`pendingSync`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: IntervalExecutionRow) {
      statement.bindText(1, entity.cameraId)
      statement.bindText(2, entity.sessionId)
      statement.bindText(3, entity.runId)
      statement.bindText(4, entity.status)
      // boundaryPending is stored as 1 or 0. pendingBoundaries matches it with boundaryPending = 1
      // and settledOutputPage with boundaryPending=0, so only these two values may ever appear in
      // that column.
      val _tmp: Int = if (entity.boundaryPending) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      statement.bindLong(6, entity.revision)
      val _tmp_1: Int = if (entity.pendingSync) 1 else 0
      statement.bindLong(7, _tmp_1.toLong())
      statement.bindText(8, entity.payloadJson)
    }
  }

  /**
   * Upserts one interval command across nine columns. The runless queries below select rows whose
   * runIdKey equals the empty string, so the runIdKey bound here decides whether those queries see
   * the command or only the run-keyed ones do.
   */
  private val __insertAdapterOfIntervalCommandRow: EntityInsertAdapter<IntervalCommandRow> =
      object : EntityInsertAdapter<IntervalCommandRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `interval_commands_v2` (`cameraId`,`sessionId`,`runIdKey`,`commandId`,`objectRevision`,`disposition`,`cameraRevision`,`pendingSync`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: IntervalCommandRow) {
      statement.bindText(1, entity.cameraId)
      statement.bindText(2, entity.sessionId)
      statement.bindText(3, entity.runIdKey)
      statement.bindText(4, entity.commandId)
      statement.bindLong(5, entity.objectRevision)
      statement.bindText(6, entity.disposition)
      statement.bindLong(7, entity.cameraRevision)
      // pendingSync is stored as 1 or 0, the same way as in the other two adapters.
      val _tmp: Int = if (entity.pendingSync) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      statement.bindText(9, entity.payloadJson)
    }
  }

  /**
   * Runs the insert with isReadOnly false and inTransaction true, so the write happens in a write
   * transaction. An abort from a conflicting owner row reaches the suspended caller as an
   * exception.
   */
  public override suspend fun insertSessionOwner(row: CameraSessionOwnerRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCameraSessionOwnerRow.insert(_connection, row)
  }

  /**
   * Each call replaces the whole stored state for its key. A caller that reads with state() and
   * then writes here does so in two separate transactions, so nothing here holds the row between
   * the read and the write.
   */
  public override suspend fun upsertState(row: CameraStateRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCameraStateRow.insert(_connection, row)
  }

  /**
   * Replaces the execution row for its key. That can move the row into or out of the active,
   * boundary or settled queries, because status and boundaryPending are overwritten together with
   * the payload.
   */
  public override suspend fun upsertInterval(row: IntervalExecutionRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfIntervalExecutionRow.insert(_connection, row)
  }

  /**
   * Replaces the command row for its key. Its disposition and cameraRevision feed the refusal flag
   * and commandVersion in observeScreenRun, as well as the collision queries at the end of this
   * class.
   */
  public override suspend fun upsertCommand(row: IntervalCommandRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfIntervalCommandRow.insert(_connection, row)
  }

  /**
   * Returns a Flow of one ScreenRunFacts snapshot that combines the rider plan, the camera's
   * execution and its commands for one session and run. Each change to any of the three tables
   * named below runs the query again and emits a fresh snapshot.
   */
  public override fun observeScreenRun(
    cameraId: String,
    sessionId: String,
    runId: String,
  ): Flow<ScreenRunFacts> {
    // A SELECT with no FROM always yields exactly one row. Each scalar subquery gives NULL when
    // nothing matches, EXISTS gives 1 or 0, and COALESCE turns an empty SUM into 0. Example: no
    // plan row, an execution with status ACCEPTED, and commands with objectRevision 2 and 3, one
    // of them REFUSED, gives (NULL, 'ACCEPTED', 1, 5). The rider plan lookup is keyed only by
    // sessionId and runId, not by camera.
    val _sql: String =
        "SELECT (SELECT planRevision FROM rider_plans_v2 WHERE sessionId=? AND runId=?) AS riderRevision, (SELECT status FROM interval_executions_v2 WHERE cameraId=? AND sessionId=? AND runId=?) AS cameraStatus, EXISTS(SELECT 1 FROM interval_commands_v2 WHERE cameraId=? AND sessionId=? AND runIdKey=? AND disposition='REFUSED') AS refused, (SELECT COALESCE(SUM(objectRevision),0) FROM interval_commands_v2 WHERE cameraId=? AND sessionId=? AND runIdKey=?) AS commandVersion"
    // The table list decides which changes make the Flow re-run. A subquery on a new table needs
    // that table added here, or changes to it will not refresh the snapshot.
    return createFlow(__db, false, arrayOf("rider_plans_v2", "interval_executions_v2",
        "interval_commands_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Eleven placeholders are bound in SQL order. The first two are sessionId and runId for
        // the plan lookup, which has no camera. Then cameraId, sessionId and runId repeat three
        // times, once for each of the remaining subqueries.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, runId)
        _argIndex = 3
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 4
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 5
        _stmt.bindText(_argIndex, runId)
        _argIndex = 6
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 7
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 8
        _stmt.bindText(_argIndex, runId)
        _argIndex = 9
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 10
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 11
        _stmt.bindText(_argIndex, runId)
        // Column positions are fixed because the query names its four result columns in this
        // order. Reordering the SELECT list requires changing these indexes to match.
        val _columnIndexOfRiderRevision: Int = 0
        val _columnIndexOfCameraStatus: Int = 1
        val _columnIndexOfRefused: Int = 2
        val _columnIndexOfCommandVersion: Int = 3
        val _result: ScreenRunFacts
        // Because the statement always yields one row, step() returns true here. The error branch
        // below is only reached if the statement stops returning a row.
        if (_stmt.step()) {
          // A NULL riderRevision means no rider_plans_v2 row matched the session and run. It is
          // kept as null rather than read as 0.
          val _tmpRiderRevision: Long?
          if (_stmt.isNull(_columnIndexOfRiderRevision)) {
            _tmpRiderRevision = null
          } else {
            _tmpRiderRevision = _stmt.getLong(_columnIndexOfRiderRevision)
          }
          // A NULL cameraStatus means this camera has no execution row for the session and run.
          val _tmpCameraStatus: String?
          if (_stmt.isNull(_columnIndexOfCameraStatus)) {
            _tmpCameraStatus = null
          } else {
            _tmpCameraStatus = _stmt.getText(_columnIndexOfCameraStatus)
          }
          val _tmp: Int
          // EXISTS is never NULL, so this column is read without a null check. 1 becomes true and
          // 0 becomes false.
          _tmp = _stmt.getLong(_columnIndexOfRefused).toInt()
          val _tmpRefused: Boolean
          _tmpRefused = _tmp != 0
          val _tmpCommandVersion: Long
          // COALESCE guarantees a number, so commandVersion is 0 when the run has no commands. Any
          // change to an objectRevision of the run's commands changes this sum, for example from 5
          // to 6 when one revision goes from 3 to 4.
          _tmpCommandVersion = _stmt.getLong(_columnIndexOfCommandVersion)
          // Arguments are passed by position, so their order must follow the ScreenRunFacts
          // constructor.
          _result = ScreenRunFacts(_tmpRiderRevision,_tmpCameraStatus,_tmpRefused,_tmpCommandVersion)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'video.pose.app.interval.ScreenRunFacts'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit active executions (status ACCEPTED or PENDING_TIME) of one camera, ordered
   * by sessionId and then runId, starting strictly after the cursor (afterSession, afterRun).
   * Passing the last row's sessionId and runId back in returns the next page, and an empty list
   * means the walk is done.
   */
  public override suspend fun activeIntervalPage(
    cameraId: String,
    afterSession: String,
    afterRun: String,
    limit: Int,
  ): List<IntervalExecutionRow> {
    // The cursor test reads: later session, or same session and later run. Example: after
    // ("s1","r2") with rows ("s1","r2"), ("s1","r3") and ("s2","r1"), the page is ("s1","r3") then
    // ("s2","r1"). Text compares with SQLite's default collation.
    val _sql: String =
        "SELECT * FROM interval_executions_v2 WHERE cameraId = ? AND status IN ('ACCEPTED', 'PENDING_TIME') AND (sessionId > ? OR (sessionId = ? AND runId > ?)) ORDER BY sessionId, runId LIMIT ?"
    // Runs with isReadOnly true and inTransaction false, so each page is read on its own. Rows
    // written between two pages may be skipped or show up depending on where their keys fall
    // relative to the cursor.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // afterSession is bound twice because the SQL uses it in both branches of the cursor test,
        // once with > and once with =.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 3
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 4
        _stmt.bindText(_argIndex, afterRun)
        _argIndex = 5
        // LIMIT takes the value as is. In SQLite, 0 returns no rows and a negative value removes
        // the upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        // SELECT * columns are looked up by name, so this mapping does not depend on the table's
        // column order. A column missing from the result makes the lookup throw before any row is
        // read.
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBoundaryPending: Int = getColumnIndexOrThrow(_stmt, "boundaryPending")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalExecutionRow> = mutableListOf()
        // Each row becomes one IntervalExecutionRow. When no row matches, the result is an empty
        // list, never null.
        while (_stmt.step()) {
          val _item: IntervalExecutionRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBoundaryPending: Boolean
          val _tmp: Int
          // boundaryPending and pendingSync are both decoded as non-zero means true, which mirrors
          // the 1/0 written by the execution adapter.
          _tmp = _stmt.getLong(_columnIndexOfBoundaryPending).toInt()
          _tmpBoundaryPending = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalExecutionRow(_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpStatus,_tmpBoundaryPending,_tmpRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through commands whose disposition is PENDING_TIME, ordered by sessionId, runIdKey and
   * commandId, starting strictly after the three-part cursor. Example: after ("s1","r1","c2") the
   * next rows could be ("s1","r1","c3"), ("s1","r2","c1") and ("s2","","c1").
   */
  public override suspend fun pendingTimeCommandPage(
    cameraId: String,
    afterSession: String,
    afterRun: String,
    afterCommand: String,
    limit: Int,
  ): List<IntervalCommandRow> {
    // The nested OR spells out a three-column lexicographic comparison: later session, or same
    // session and later run key, or same session and run key and later command. This matches the
    // ORDER BY, so no row lies between two pages.
    val _sql: String =
        "SELECT * FROM interval_commands_v2 WHERE cameraId = ? AND disposition = 'PENDING_TIME' AND (sessionId > ? OR (sessionId = ? AND (runIdKey > ? OR (runIdKey = ? AND commandId > ?)))) ORDER BY sessionId, runIdKey, commandId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // afterSession and afterRun are each bound twice, because they are used once with > and
        // once with = in the cursor test.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 3
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 4
        _stmt.bindText(_argIndex, afterRun)
        _argIndex = 5
        _stmt.bindText(_argIndex, afterRun)
        _argIndex = 6
        _stmt.bindText(_argIndex, afterCommand)
        _argIndex = 7
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunIdKey: Int = getColumnIndexOrThrow(_stmt, "runIdKey")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfObjectRevision: Int = getColumnIndexOrThrow(_stmt, "objectRevision")
        val _columnIndexOfDisposition: Int = getColumnIndexOrThrow(_stmt, "disposition")
        val _columnIndexOfCameraRevision: Int = getColumnIndexOrThrow(_stmt, "cameraRevision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalCommandRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalCommandRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunIdKey: String
          _tmpRunIdKey = _stmt.getText(_columnIndexOfRunIdKey)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpObjectRevision: Long
          _tmpObjectRevision = _stmt.getLong(_columnIndexOfObjectRevision)
          val _tmpDisposition: String
          _tmpDisposition = _stmt.getText(_columnIndexOfDisposition)
          val _tmpCameraRevision: Long
          _tmpCameraRevision = _stmt.getLong(_columnIndexOfCameraRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalCommandRow(_tmpCameraId,_tmpSessionId,_tmpRunIdKey,_tmpCommandId,_tmpObjectRevision,_tmpDisposition,_tmpCameraRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the owner row for one camera and session, or null when none exists. Only the first row
   * the statement steps to is read.
   */
  public override suspend fun sessionOwner(cameraId: String, sessionId: String): CameraSessionOwnerRow? {
    val _sql: String =
        "SELECT * FROM camera_session_owners_v2 WHERE cameraId = ? AND sessionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRiderDeviceId: Int = getColumnIndexOrThrow(_stmt, "riderDeviceId")
        val _result: CameraSessionOwnerRow?
        if (_stmt.step()) {
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRiderDeviceId: String
          _tmpRiderDeviceId = _stmt.getText(_columnIndexOfRiderDeviceId)
          _result = CameraSessionOwnerRow(_tmpCameraId,_tmpSessionId,_tmpRiderDeviceId)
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
   * Returns every owner row of one camera. The SQL has no ORDER BY, so callers must not rely on
   * the row order.
   */
  public override suspend fun allSessionOwners(cameraId: String): List<CameraSessionOwnerRow> {
    val _sql: String =
        "SELECT * FROM camera_session_owners_v2 WHERE cameraId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRiderDeviceId: Int = getColumnIndexOrThrow(_stmt, "riderDeviceId")
        val _result: MutableList<CameraSessionOwnerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CameraSessionOwnerRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRiderDeviceId: String
          _tmpRiderDeviceId = _stmt.getText(_columnIndexOfRiderDeviceId)
          _item = CameraSessionOwnerRow(_tmpCameraId,_tmpSessionId,_tmpRiderDeviceId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * EXISTS always yields one row holding 1 or 0, which is read as a Boolean.
   */
  public override suspend fun filmedForAnotherDevice(cameraId: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM camera_session_owners_v2 WHERE cameraId = ? AND riderDeviceId != ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        val _result: Boolean
        // The false branch only guards the case of no row. With EXISTS a row is always present.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the single state row for the camera, or null when none has been upserted. Columns are
   * matched by name and pendingSync is decoded from 1 or 0.
   */
  public override suspend fun state(cameraId: String): CameraStateRow? {
    val _sql: String = "SELECT * FROM camera_states_v2 WHERE cameraId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: CameraStateRow?
        if (_stmt.step()) {
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _result =
              CameraStateRow(_tmpCameraId,_tmpRevision,_tmpPendingSync,_tmpPayloadJson)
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
   * Emits the camera's stored revision each time camera_states_v2 changes. The value is null both
   * when the camera has no state row and when its revision column is NULL, so callers cannot tell
   * those two cases apart.
   */
  public override fun observeRevision(cameraId: String): Flow<Long?> {
    val _sql: String = "SELECT revision FROM camera_states_v2 WHERE cameraId = ?"
    return createFlow(__db, false, arrayOf("camera_states_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _result: Long?
        if (_stmt.step()) {
          // Reads column 0 by position because the query selects only revision.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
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
   * Returns every active execution of the camera, using the same status filter as
   * activeIntervalPage but without a cursor or limit. There is no ORDER BY, so the order is
   * unspecified. For large journals the paged variant keeps each result bounded.
   */
  public override suspend fun activeIntervals(cameraId: String): List<IntervalExecutionRow> {
    val _sql: String =
        "SELECT * FROM interval_executions_v2 WHERE cameraId = ? AND status IN ('ACCEPTED', 'PENDING_TIME')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBoundaryPending: Int = getColumnIndexOrThrow(_stmt, "boundaryPending")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalExecutionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalExecutionRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBoundaryPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBoundaryPending).toInt()
          _tmpBoundaryPending = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalExecutionRow(_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpStatus,_tmpBoundaryPending,_tmpRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Answers whether the camera has at least one execution in ACCEPTED or PENDING_TIME status.
   * EXISTS can stop at the first match instead of loading the rows the way activeIntervals does.
   */
  public override suspend fun hasActiveIntervals(cameraId: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM interval_executions_v2 WHERE cameraId = ? AND status IN ('ACCEPTED', 'PENDING_TIME'))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _result: Boolean
        // The EXISTS query always yields one row. The false fallback only covers a missing row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one execution by camera, session and run, and returns null when absent. Any status
   * matches here, terminal ones included.
   */
  public override suspend fun interval(
    cameraId: String,
    sessionId: String,
    runId: String,
  ): IntervalExecutionRow? {
    val _sql: String =
        "SELECT * FROM interval_executions_v2 WHERE cameraId = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBoundaryPending: Int = getColumnIndexOrThrow(_stmt, "boundaryPending")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: IntervalExecutionRow?
        if (_stmt.step()) {
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBoundaryPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBoundaryPending).toInt()
          _tmpBoundaryPending = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _result =
              IntervalExecutionRow(_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpStatus,_tmpBoundaryPending,_tmpRevision,_tmpPendingSync,_tmpPayloadJson)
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
   * Returns the camera's executions whose boundaryPending flag is stored as 1, whatever their
   * status. There is no ORDER BY and no limit.
   */
  public override suspend fun pendingBoundaries(cameraId: String): List<IntervalExecutionRow> {
    val _sql: String =
        "SELECT * FROM interval_executions_v2 WHERE cameraId = ? AND boundaryPending = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBoundaryPending: Int = getColumnIndexOrThrow(_stmt, "boundaryPending")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalExecutionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalExecutionRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBoundaryPending: Boolean
          val _tmp: Int
          // Every row returned here has boundaryPending true, since the query filters on it. The
          // column is still decoded like in the other readers.
          _tmp = _stmt.getLong(_columnIndexOfBoundaryPending).toInt()
          _tmpBoundaryPending = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalExecutionRow(_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpStatus,_tmpBoundaryPending,_tmpRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through executions that the payload text marks as unsettled, using the same (sessionId,
   * runId) cursor and order as activeIntervalPage. Status is not part of the filter, so rows of
   * any status can match.
   */
  public override suspend fun unsettledSegments(
    cameraId: String,
    afterSession: String,
    afterRun: String,
    limit: Int,
  ): List<IntervalExecutionRow> {
    // The LIKE tests match raw JSON text anywhere in payloadJson, nested objects included. A row
    // matches when the text holds "streamEnd":null, or when "unreconciledExecutions":[ is present
    // but "unreconciledExecutions":[] is not. Example: ..."unreconciledExecutions":["e1"]...
    // matches, while ..."unreconciledExecutions":[]... does not. Both depend on compact
    // serialization: a space after the colon or inside the empty brackets stops the match.
    val _sql: String =
        "SELECT * FROM interval_executions_v2 WHERE cameraId = ? AND (sessionId > ? OR (sessionId = ? AND runId > ?)) AND (payloadJson LIKE '%\"streamEnd\":null%' OR (payloadJson LIKE '%\"unreconciledExecutions\":[%' AND payloadJson NOT LIKE '%\"unreconciledExecutions\":[]%')) ORDER BY sessionId, runId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        // afterSession fills both cursor placeholders, then afterRun and limit follow in SQL
        // order.
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 3
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 4
        _stmt.bindText(_argIndex, afterRun)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBoundaryPending: Int = getColumnIndexOrThrow(_stmt, "boundaryPending")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalExecutionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalExecutionRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBoundaryPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBoundaryPending).toInt()
          _tmpBoundaryPending = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalExecutionRow(_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpStatus,_tmpBoundaryPending,_tmpRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through executions in one of the five terminal statuses (ENDED, EXPIRED, INTERRUPTED,
   * FAILED, CANCELLED) whose boundaryPending is 0, using the same (sessionId, runId) cursor and
   * order as the other execution pages.
   */
  public override suspend fun settledOutputPage(
    cameraId: String,
    afterSession: String,
    afterRun: String,
    limit: Int,
  ): List<IntervalExecutionRow> {
    // Rows with a pending boundary are left out even when their status is terminal. They only
    // appear here after an upsert writes boundaryPending as false.
    val _sql: String =
        "SELECT * FROM interval_executions_v2 WHERE cameraId=? AND status IN ('ENDED','EXPIRED','INTERRUPTED','FAILED','CANCELLED') AND boundaryPending=0 AND (sessionId>? OR (sessionId=? AND runId>?)) ORDER BY sessionId,runId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The bind order follows the placeholders: cameraId, afterSession twice, afterRun, then
        // limit.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 3
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 4
        _stmt.bindText(_argIndex, afterRun)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBoundaryPending: Int = getColumnIndexOrThrow(_stmt, "boundaryPending")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalExecutionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalExecutionRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBoundaryPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBoundaryPending).toInt()
          _tmpBoundaryPending = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalExecutionRow(_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpStatus,_tmpBoundaryPending,_tmpRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most limit executions with the highest revision first. Ties are broken by sessionId
   * and then runId, so the order is fixed. Example: revisions 9, 7, 7 on ("s2","r1") and
   * ("s1","r4") give 9, then ("s1","r4"), then ("s2","r1").
   */
  public override suspend fun recentIntervals(cameraId: String, limit: Int): List<IntervalExecutionRow> {
    val _sql: String =
        "SELECT * FROM interval_executions_v2 WHERE cameraId = ? ORDER BY revision DESC, sessionId, runId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        // limit follows SQLite LIMIT rules: 0 returns nothing and a negative value returns every
        // row.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBoundaryPending: Int = getColumnIndexOrThrow(_stmt, "boundaryPending")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalExecutionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalExecutionRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBoundaryPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBoundaryPending).toInt()
          _tmpBoundaryPending = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalExecutionRow(_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpStatus,_tmpBoundaryPending,_tmpRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every execution of the camera in any status, with no ordering or limit, so the whole
   * set is held in memory at once.
   */
  public override suspend fun allIntervals(cameraId: String): List<IntervalExecutionRow> {
    val _sql: String = "SELECT * FROM interval_executions_v2 WHERE cameraId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBoundaryPending: Int = getColumnIndexOrThrow(_stmt, "boundaryPending")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalExecutionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalExecutionRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBoundaryPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBoundaryPending).toInt()
          _tmpBoundaryPending = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpPendingSync: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp_1 != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalExecutionRow(_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpStatus,_tmpBoundaryPending,_tmpRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one command by its four key parts, and returns null when absent. runIdKey is compared
   * exactly, so the empty string only matches runless rows.
   */
  public override suspend fun command(
    cameraId: String,
    sessionId: String,
    runIdKey: String,
    commandId: String,
  ): IntervalCommandRow? {
    val _sql: String =
        "SELECT * FROM interval_commands_v2 WHERE cameraId = ? AND sessionId = ? AND runIdKey = ? AND commandId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runIdKey)
        _argIndex = 4
        _stmt.bindText(_argIndex, commandId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunIdKey: Int = getColumnIndexOrThrow(_stmt, "runIdKey")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfObjectRevision: Int = getColumnIndexOrThrow(_stmt, "objectRevision")
        val _columnIndexOfDisposition: Int = getColumnIndexOrThrow(_stmt, "disposition")
        val _columnIndexOfCameraRevision: Int = getColumnIndexOrThrow(_stmt, "cameraRevision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: IntervalCommandRow?
        if (_stmt.step()) {
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunIdKey: String
          _tmpRunIdKey = _stmt.getText(_columnIndexOfRunIdKey)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpObjectRevision: Long
          _tmpObjectRevision = _stmt.getLong(_columnIndexOfObjectRevision)
          val _tmpDisposition: String
          _tmpDisposition = _stmt.getText(_columnIndexOfDisposition)
          val _tmpCameraRevision: Long
          _tmpCameraRevision = _stmt.getLong(_columnIndexOfCameraRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _result =
              IntervalCommandRow(_tmpCameraId,_tmpSessionId,_tmpRunIdKey,_tmpCommandId,_tmpObjectRevision,_tmpDisposition,_tmpCameraRevision,_tmpPendingSync,_tmpPayloadJson)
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
   * Returns every PENDING_TIME command of the camera without a cursor, limit or ordering.
   * pendingTimeCommandPage walks the same set in bounded, ordered pages.
   */
  public override suspend fun pendingTimeCommands(cameraId: String): List<IntervalCommandRow> {
    val _sql: String =
        "SELECT * FROM interval_commands_v2 WHERE cameraId = ? AND disposition = 'PENDING_TIME'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunIdKey: Int = getColumnIndexOrThrow(_stmt, "runIdKey")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfObjectRevision: Int = getColumnIndexOrThrow(_stmt, "objectRevision")
        val _columnIndexOfDisposition: Int = getColumnIndexOrThrow(_stmt, "disposition")
        val _columnIndexOfCameraRevision: Int = getColumnIndexOrThrow(_stmt, "cameraRevision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalCommandRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalCommandRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunIdKey: String
          _tmpRunIdKey = _stmt.getText(_columnIndexOfRunIdKey)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpObjectRevision: Long
          _tmpObjectRevision = _stmt.getLong(_columnIndexOfObjectRevision)
          val _tmpDisposition: String
          _tmpDisposition = _stmt.getText(_columnIndexOfDisposition)
          val _tmpCameraRevision: Long
          _tmpCameraRevision = _stmt.getLong(_columnIndexOfCameraRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalCommandRow(_tmpCameraId,_tmpSessionId,_tmpRunIdKey,_tmpCommandId,_tmpObjectRevision,_tmpDisposition,_tmpCameraRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every command of the camera with any disposition, with no ordering or limit.
   */
  public override suspend fun allCommands(cameraId: String): List<IntervalCommandRow> {
    val _sql: String = "SELECT * FROM interval_commands_v2 WHERE cameraId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunIdKey: Int = getColumnIndexOrThrow(_stmt, "runIdKey")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfObjectRevision: Int = getColumnIndexOrThrow(_stmt, "objectRevision")
        val _columnIndexOfDisposition: Int = getColumnIndexOrThrow(_stmt, "disposition")
        val _columnIndexOfCameraRevision: Int = getColumnIndexOrThrow(_stmt, "cameraRevision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalCommandRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalCommandRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunIdKey: String
          _tmpRunIdKey = _stmt.getText(_columnIndexOfRunIdKey)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpObjectRevision: Long
          _tmpObjectRevision = _stmt.getLong(_columnIndexOfObjectRevision)
          val _tmpDisposition: String
          _tmpDisposition = _stmt.getText(_columnIndexOfDisposition)
          val _tmpCameraRevision: Long
          _tmpCameraRevision = _stmt.getLong(_columnIndexOfCameraRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalCommandRow(_tmpCameraId,_tmpSessionId,_tmpRunIdKey,_tmpCommandId,_tmpObjectRevision,_tmpDisposition,_tmpCameraRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through commands of the camera whose runIdKey is the empty string, ordered by sessionId
   * and then commandId, starting after (afterSession, afterCommand). Example: after ("s1","c5")
   * the next rows are ("s1","c6"), then ("s2","c1").
   */
  public override suspend fun runlessCommandsAfter(
    cameraId: String,
    afterSession: String,
    afterCommand: String,
    limit: Int,
  ): List<IntervalCommandRow> {
    // The row-value comparison puts the empty string in the runIdKey slot, so among rows that pass
    // the runIdKey filter it reduces to (sessionId, commandId) > (afterSession, afterCommand). The
    // unary + on runIdKey keeps SQLite from using that term as an index constraint, so it is
    // applied as a filter on the rows the range test yields.
    val _sql: String =
        "SELECT * FROM interval_commands_v2 WHERE cameraId = ? AND (sessionId, runIdKey, commandId) > (?, '', ?) AND +runIdKey = '' ORDER BY sessionId ASC, runIdKey ASC, commandId ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Only four placeholders are bound, because the runIdKey part of the cursor is the literal
        // in the SQL.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 3
        _stmt.bindText(_argIndex, afterCommand)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunIdKey: Int = getColumnIndexOrThrow(_stmt, "runIdKey")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfObjectRevision: Int = getColumnIndexOrThrow(_stmt, "objectRevision")
        val _columnIndexOfDisposition: Int = getColumnIndexOrThrow(_stmt, "disposition")
        val _columnIndexOfCameraRevision: Int = getColumnIndexOrThrow(_stmt, "cameraRevision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalCommandRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalCommandRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunIdKey: String
          _tmpRunIdKey = _stmt.getText(_columnIndexOfRunIdKey)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpObjectRevision: Long
          _tmpObjectRevision = _stmt.getLong(_columnIndexOfObjectRevision)
          val _tmpDisposition: String
          _tmpDisposition = _stmt.getText(_columnIndexOfDisposition)
          val _tmpCameraRevision: Long
          _tmpCameraRevision = _stmt.getLong(_columnIndexOfCameraRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalCommandRow(_tmpCameraId,_tmpSessionId,_tmpRunIdKey,_tmpCommandId,_tmpObjectRevision,_tmpDisposition,_tmpCameraRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through the runless commands of a single session in commandId order, after afterCommand.
   * Unlike runlessCommandsAfter, it never moves on to a later session.
   */
  public override suspend fun runlessCommandsOfSession(
    cameraId: String,
    sessionId: String,
    afterCommand: String,
    limit: Int,
  ): List<IntervalCommandRow> {
    val _sql: String =
        "SELECT * FROM interval_commands_v2 WHERE cameraId = ? AND sessionId = ? AND runIdKey = '' AND commandId > ? ORDER BY commandId ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, afterCommand)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunIdKey: Int = getColumnIndexOrThrow(_stmt, "runIdKey")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfObjectRevision: Int = getColumnIndexOrThrow(_stmt, "objectRevision")
        val _columnIndexOfDisposition: Int = getColumnIndexOrThrow(_stmt, "disposition")
        val _columnIndexOfCameraRevision: Int = getColumnIndexOrThrow(_stmt, "cameraRevision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalCommandRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalCommandRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunIdKey: String
          _tmpRunIdKey = _stmt.getText(_columnIndexOfRunIdKey)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpObjectRevision: Long
          _tmpObjectRevision = _stmt.getLong(_columnIndexOfObjectRevision)
          val _tmpDisposition: String
          _tmpDisposition = _stmt.getText(_columnIndexOfDisposition)
          val _tmpCameraRevision: Long
          _tmpCameraRevision = _stmt.getLong(_columnIndexOfCameraRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalCommandRow(_tmpCameraId,_tmpSessionId,_tmpRunIdKey,_tmpCommandId,_tmpObjectRevision,_tmpDisposition,_tmpCameraRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns true when two or more ACCEPTED runless commands of the camera share the given
   * cameraRevision. COUNT(*) > 1 yields 1 or 0. Example: three such commands at revision 7 give
   * true, and one gives false.
   */
  public override suspend fun acceptedRunlessRevisionCollision(cameraId: String, revision: Long): Boolean {
    val _sql: String =
        "SELECT COUNT(*) > 1 FROM interval_commands_v2 WHERE cameraId = ? AND disposition = 'ACCEPTED' AND runIdKey = '' AND cameraRevision = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, revision)
        val _result: Boolean
        // An aggregate without GROUP BY always returns one row, even when nothing matches, so
        // step() is true and the count is 0 for no matches.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through every ACCEPTED runless command whose cameraRevision is shared by at least two
   * such commands of the camera. Rows are ordered by cameraRevision, sessionId and commandId,
   * starting after the cursor (afterRevision, afterSession, afterCommand).
   */
  public override suspend fun acceptedRunlessSharingRevisionAfter(
    cameraId: String,
    afterRevision: Long,
    afterSession: String,
    afterCommand: String,
    limit: Int,
  ): List<IntervalCommandRow> {
    // The subquery collects the revisions with more than one accepted runless command, and the
    // outer query keeps only rows at those revisions. Example: commands ("s1","c1") and
    // ("s1","c2") at revision 7 and one command at revision 8 give only the two revision-7 rows.
    // After cursor (7,"s1","c1") the next row is (7,"s1","c2").
    val _sql: String =
        "SELECT * FROM interval_commands_v2 WHERE cameraId = ? AND disposition = 'ACCEPTED' AND +runIdKey = '' AND cameraRevision IN (SELECT cameraRevision FROM interval_commands_v2 WHERE cameraId = ? AND disposition = 'ACCEPTED' AND +runIdKey = '' GROUP BY cameraRevision HAVING COUNT(*) > 1) AND (cameraRevision, sessionId, commandId) > (?, ?, ?) ORDER BY cameraRevision ASC, sessionId ASC, commandId ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // cameraId is bound twice, once for the outer query and once for the subquery. The cursor
        // values follow in the column order of the row-value comparison, and limit comes last.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, afterRevision)
        _argIndex = 4
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 5
        _stmt.bindText(_argIndex, afterCommand)
        _argIndex = 6
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunIdKey: Int = getColumnIndexOrThrow(_stmt, "runIdKey")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfObjectRevision: Int = getColumnIndexOrThrow(_stmt, "objectRevision")
        val _columnIndexOfDisposition: Int = getColumnIndexOrThrow(_stmt, "disposition")
        val _columnIndexOfCameraRevision: Int = getColumnIndexOrThrow(_stmt, "cameraRevision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<IntervalCommandRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IntervalCommandRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunIdKey: String
          _tmpRunIdKey = _stmt.getText(_columnIndexOfRunIdKey)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpObjectRevision: Long
          _tmpObjectRevision = _stmt.getLong(_columnIndexOfObjectRevision)
          val _tmpDisposition: String
          _tmpDisposition = _stmt.getText(_columnIndexOfDisposition)
          val _tmpCameraRevision: Long
          _tmpCameraRevision = _stmt.getLong(_columnIndexOfCameraRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item =
              IntervalCommandRow(_tmpCameraId,_tmpSessionId,_tmpRunIdKey,_tmpCommandId,_tmpObjectRevision,_tmpDisposition,_tmpCameraRevision,_tmpPendingSync,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room asks this companion for the type converters the DAO needs.
   */
  public companion object {
    /**
     * Returns an empty list because every column maps directly to text or an integer. The booleans
     * are converted inline to and from 1 and 0.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
