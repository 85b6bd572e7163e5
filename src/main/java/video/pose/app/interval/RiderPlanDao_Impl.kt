/*
 * Stores and queries rider plans and the cameras each plan targets, in two SQLite tables reached
 * through Room. Plans live in rider_plans_v2, keyed for updates by localOrder, and each
 * (sessionId, runId) plan can have target rows in rider_plan_targets_v2. Lookups join the two
 * tables on that pair. Writes run through performSuspending with a transaction and reads run
 * read-only without one. Callers insert a plan with localOrder 0 to get a fresh order, then add
 * targets, and later patch single columns or fetch plans back by rider, target or order.
 */
package video.pose.app.interval

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements RiderPlanDao over the given RoomDatabase. Every method runs its SQL inside
 * performSuspending, so callers suspend rather than block.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class RiderPlanDao_Impl(
  __db: RoomDatabase,
) : RiderPlanDao {
  /**
   * Database whose connections every query and adapter in this class uses.
   */
  private val __db: RoomDatabase

  /**
   * Adapter for new plan rows. insertPlan uses it to return the new row id.
   */
  private val __insertAdapterOfRiderPlanRow: EntityInsertAdapter<RiderPlanRow>

  /**
   * Adapter for plan-to-camera target rows. insertTarget uses it.
   */
  private val __insertAdapterOfRiderPlanTargetRow: EntityInsertAdapter<RiderPlanTargetRow>

  /**
   * Adapter that rewrites every column of an existing plan, finding the row by localOrder.
   */
  private val __updateAdapterOfRiderPlanRow: EntityDeleteOrUpdateAdapter<RiderPlanRow>
  init {
    this.__db = __db
    // OR ABORT makes a constraint conflict raise an error and undo this statement instead of
    // skipping or replacing the row.
    this.__insertAdapterOfRiderPlanRow = object : EntityInsertAdapter<RiderPlanRow>() {
      // A localOrder of 0 becomes NULL so SQLite assigns the next row id.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `rider_plans_v2` (`localOrder`,`sessionId`,`runId`,`riderDeviceId`,`planRevision`,`pendingSync`,`payloadJson`,`channelId`,`folderId`,`saveToDemo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RiderPlanRow) {
        // Placeholder 1 sits inside nullif in the SQL, so binding 0 here lets the database choose
        // the order, while any other value is stored as given.
        statement.bindLong(1, entity.localOrder)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.riderDeviceId)
        statement.bindLong(5, entity.planRevision)
        // Booleans are stored as integers 1 and 0. The readers below treat any nonzero value as
        // true.
        val _tmp: Int = if (entity.pendingSync) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.payloadJson)
        val _tmpChannelId: String? = entity.channelId
        // A null channelId must be bound as SQL NULL explicitly, because bindText takes a non-null
        // String.
        if (_tmpChannelId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpChannelId)
        }
        val _tmpFolderId: String? = entity.folderId
        if (_tmpFolderId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFolderId)
        }
        val _tmp_1: Int = if (entity.saveToDemo) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
      }
    }
    // OR REPLACE means a row that breaks a uniqueness constraint is deleted and this one written,
    // so adding the same target twice does not throw.
    this.__insertAdapterOfRiderPlanTargetRow = object : EntityInsertAdapter<RiderPlanTargetRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `rider_plan_targets_v2` (`sessionId`,`runId`,`cameraId`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RiderPlanTargetRow) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.runId)
        statement.bindText(3, entity.cameraId)
      }
    }
    // Overwrites all ten columns of the row whose localOrder equals the entity's. localOrder is
    // also written back with its own value, so the key never moves.
    this.__updateAdapterOfRiderPlanRow = object : EntityDeleteOrUpdateAdapter<RiderPlanRow>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `rider_plans_v2` SET `localOrder` = ?,`sessionId` = ?,`runId` = ?,`riderDeviceId` = ?,`planRevision` = ?,`pendingSync` = ?,`payloadJson` = ?,`channelId` = ?,`folderId` = ?,`saveToDemo` = ? WHERE `localOrder` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RiderPlanRow) {
        statement.bindLong(1, entity.localOrder)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.riderDeviceId)
        statement.bindLong(5, entity.planRevision)
        val _tmp: Int = if (entity.pendingSync) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.payloadJson)
        val _tmpChannelId: String? = entity.channelId
        if (_tmpChannelId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpChannelId)
        }
        val _tmpFolderId: String? = entity.folderId
        if (_tmpFolderId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFolderId)
        }
        val _tmp_1: Int = if (entity.saveToDemo) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        // Parameter 11 feeds the WHERE clause. A row whose localOrder matches no stored plan
        // updates nothing and raises no error.
        statement.bindLong(11, entity.localOrder)
      }
    }
  }

  /**
   * Inserts in a write transaction and returns the row id that insertAndReturnId reports for the
   * new row. A caller passing localOrder 0 learns the assigned value only from this result.
   */
  public override suspend fun insertPlan(row: RiderPlanRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfRiderPlanRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Adds one target row in a write transaction. Conflicts are resolved by the REPLACE rule above
   * rather than thrown.
   */
  public override suspend fun insertTarget(row: RiderPlanTargetRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRiderPlanTargetRow.insert(_connection, row)
  }

  /**
   * The number of rows changed by handle is dropped, so updating a plan that is not stored returns
   * normally.
   */
  public override suspend fun updatePlan(row: RiderPlanRow): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfRiderPlanRow.handle(_connection, row)
  }

  /**
   * Answers whether the given rider has any plan still flagged pendingSync = 1 that targets the
   * given camera. Plans and targets are joined on both sessionId and runId, so a target counts
   * only for the exact run it was filed under.
   */
  public override suspend fun unpublishedToward(rider: String, camera: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM rider_plans_v2 p JOIN rider_plan_targets_v2 t ON t.sessionId = p.sessionId AND t.runId = p.runId WHERE p.riderDeviceId = ? AND p.pendingSync = 1 AND t.cameraId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Placeholders are bound in SQL order: rider first, then camera.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, rider)
        _argIndex = 2
        _stmt.bindText(_argIndex, camera)
        val _result: Boolean
        // EXISTS always yields one row holding 0 or 1, so the else branch is only a fallback
        // returning false.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the plan for one (sessionId, runId), or null when none is stored. Only the first row
   * stepped is read. If several rows share the pair, the query has no ORDER BY to decide which one
   * comes back.
   */
  public override suspend fun plan(sessionId: String, runId: String): RiderPlanRow? {
    val _sql: String = "SELECT * FROM rider_plans_v2 WHERE sessionId = ? AND runId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, runId)
        // Columns are resolved by name from the SELECT * result, and a missing column throws
        // before any row is read.
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfRiderDeviceId: Int = getColumnIndexOrThrow(_stmt, "riderDeviceId")
        val _columnIndexOfPlanRevision: Int = getColumnIndexOrThrow(_stmt, "planRevision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfSaveToDemo: Int = getColumnIndexOrThrow(_stmt, "saveToDemo")
        val _result: RiderPlanRow?
        if (_stmt.step()) {
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpRiderDeviceId: String
          _tmpRiderDeviceId = _stmt.getText(_columnIndexOfRiderDeviceId)
          val _tmpPlanRevision: Long
          _tmpPlanRevision = _stmt.getLong(_columnIndexOfPlanRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          // pendingSync is read as an integer and converted back to Boolean, mirroring the 1/0
          // binding on insert.
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpFolderId: String?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          }
          val _tmpSaveToDemo: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSaveToDemo).toInt()
          _tmpSaveToDemo = _tmp_1 != 0
          // The constructor takes values positionally, in the same column order the insert adapter
          // binds.
          _result = RiderPlanRow(_tmpLocalOrder,_tmpSessionId,_tmpRunId,_tmpRiderDeviceId,_tmpPlanRevision,_tmpPendingSync,_tmpPayloadJson,_tmpChannelId,_tmpFolderId,_tmpSaveToDemo)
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
   * Finds the newest plan by this rider in this session that targets the camera. The highest
   * localOrder wins, so among plans with orders 3, 8 and 5 the one with 8 is returned. Returns
   * null when no plan matches.
   */
  public override suspend fun latestForTarget(
    sessionId: String,
    cameraId: String,
    riderDeviceId: String,
  ): RiderPlanRow? {
    val _sql: String =
        "SELECT rider_plans_v2.* FROM rider_plans_v2 INNER JOIN rider_plan_targets_v2 ON rider_plan_targets_v2.sessionId = rider_plans_v2.sessionId AND rider_plan_targets_v2.runId = rider_plans_v2.runId WHERE rider_plan_targets_v2.cameraId = ? AND rider_plans_v2.sessionId = ? AND rider_plans_v2.riderDeviceId = ? ORDER BY rider_plans_v2.localOrder DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The SQL filters cameraId first, so it is bound at 1 although it is the second parameter.
        // sessionId goes to 2 and riderDeviceId to 3.
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, riderDeviceId)
        // Selecting rider_plans_v2.* keeps the plain column names, so the same by-name lookups
        // work despite the join.
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfRiderDeviceId: Int = getColumnIndexOrThrow(_stmt, "riderDeviceId")
        val _columnIndexOfPlanRevision: Int = getColumnIndexOrThrow(_stmt, "planRevision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfSaveToDemo: Int = getColumnIndexOrThrow(_stmt, "saveToDemo")
        val _result: RiderPlanRow?
        if (_stmt.step()) {
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpRiderDeviceId: String
          _tmpRiderDeviceId = _stmt.getText(_columnIndexOfRiderDeviceId)
          val _tmpPlanRevision: Long
          _tmpPlanRevision = _stmt.getLong(_columnIndexOfPlanRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpFolderId: String?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          }
          val _tmpSaveToDemo: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSaveToDemo).toInt()
          _tmpSaveToDemo = _tmp_1 != 0
          _result = RiderPlanRow(_tmpLocalOrder,_tmpSessionId,_tmpRunId,_tmpRiderDeviceId,_tmpPlanRevision,_tmpPendingSync,_tmpPayloadJson,_tmpChannelId,_tmpFolderId,_tmpSaveToDemo)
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
   * Returns every plan for the rider, or an empty list when there are none. With no ORDER BY, the
   * order of the list is not fixed.
   */
  public override suspend fun allPlans(riderDeviceId: String): List<RiderPlanRow> {
    val _sql: String = "SELECT * FROM rider_plans_v2 WHERE riderDeviceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, riderDeviceId)
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfRiderDeviceId: Int = getColumnIndexOrThrow(_stmt, "riderDeviceId")
        val _columnIndexOfPlanRevision: Int = getColumnIndexOrThrow(_stmt, "planRevision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfSaveToDemo: Int = getColumnIndexOrThrow(_stmt, "saveToDemo")
        val _result: MutableList<RiderPlanRow> = mutableListOf()
        // Each step yields one row, and the loop ends when step returns false after the last row.
        while (_stmt.step()) {
          val _item: RiderPlanRow
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpRiderDeviceId: String
          _tmpRiderDeviceId = _stmt.getText(_columnIndexOfRiderDeviceId)
          val _tmpPlanRevision: Long
          _tmpPlanRevision = _stmt.getLong(_columnIndexOfPlanRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpFolderId: String?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          }
          val _tmpSaveToDemo: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSaveToDemo).toInt()
          _tmpSaveToDemo = _tmp_1 != 0
          _item = RiderPlanRow(_tmpLocalOrder,_tmpSessionId,_tmpRunId,_tmpRiderDeviceId,_tmpPlanRevision,_tmpPendingSync,_tmpPayloadJson,_tmpChannelId,_tmpFolderId,_tmpSaveToDemo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through a rider's plans in rising localOrder, returning at most limit rows whose order
   * is strictly greater than afterOrder. For example, afterOrder 0 with limit 2 over orders 4, 9
   * and 12 returns 4 and 9, and passing 9 next returns 12. A limit of 0 yields an empty list.
   */
  public override suspend fun plansAfter(
    riderDeviceId: String,
    afterOrder: Long,
    limit: Int,
  ): List<RiderPlanRow> {
    val _sql: String =
        "SELECT * FROM rider_plans_v2 WHERE riderDeviceId = ? AND localOrder > ? ORDER BY localOrder LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, riderDeviceId)
        _argIndex = 2
        // afterOrder and limit are bound as integers. limit is widened from Int to match bindLong.
        _stmt.bindLong(_argIndex, afterOrder)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfRiderDeviceId: Int = getColumnIndexOrThrow(_stmt, "riderDeviceId")
        val _columnIndexOfPlanRevision: Int = getColumnIndexOrThrow(_stmt, "planRevision")
        val _columnIndexOfPendingSync: Int = getColumnIndexOrThrow(_stmt, "pendingSync")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfSaveToDemo: Int = getColumnIndexOrThrow(_stmt, "saveToDemo")
        val _result: MutableList<RiderPlanRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RiderPlanRow
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpRiderDeviceId: String
          _tmpRiderDeviceId = _stmt.getText(_columnIndexOfRiderDeviceId)
          val _tmpPlanRevision: Long
          _tmpPlanRevision = _stmt.getLong(_columnIndexOfPlanRevision)
          val _tmpPendingSync: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
          _tmpPendingSync = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpFolderId: String?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          }
          val _tmpSaveToDemo: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSaveToDemo).toInt()
          _tmpSaveToDemo = _tmp_1 != 0
          _item = RiderPlanRow(_tmpLocalOrder,_tmpSessionId,_tmpRunId,_tmpRiderDeviceId,_tmpPlanRevision,_tmpPendingSync,_tmpPayloadJson,_tmpChannelId,_tmpFolderId,_tmpSaveToDemo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only the channelId column of one plan. Null comes back both when no plan matches and
   * when the plan's channelId is NULL, and callers cannot tell the two apart.
   */
  public override suspend fun channelOf(
    riderDeviceId: String,
    sessionId: String,
    runId: String,
  ): String? {
    val _sql: String = "SELECT channelId FROM rider_plans_v2 WHERE sessionId = ? AND runId = ? AND riderDeviceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binding follows the SQL order sessionId, runId, riderDeviceId, not the parameter order,
        // which lists riderDeviceId first.
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, runId)
        _argIndex = 3
        _stmt.bindText(_argIndex, riderDeviceId)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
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
   * Same lookup as channelOf, but for folderId, with the same double meaning of null.
   */
  public override suspend fun folderOf(
    riderDeviceId: String,
    sessionId: String,
    runId: String,
  ): String? {
    val _sql: String = "SELECT folderId FROM rider_plans_v2 WHERE sessionId = ? AND runId = ? AND riderDeviceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, runId)
        _argIndex = 3
        _stmt.bindText(_argIndex, riderDeviceId)
        val _result: String?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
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
   * Reads saveToDemo for one plan as Boolean. Null means no matching plan, or a NULL stored in
   * that column.
   */
  public override suspend fun demoOf(
    riderDeviceId: String,
    sessionId: String,
    runId: String,
  ): Boolean? {
    val _sql: String = "SELECT saveToDemo FROM rider_plans_v2 WHERE sessionId = ? AND runId = ? AND riderDeviceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, runId)
        _argIndex = 3
        _stmt.bindText(_argIndex, riderDeviceId)
        val _result: Boolean?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          // A nonzero integer maps to true and 0 to false. A SQL NULL stays null instead of
          // becoming false.
          _result = _tmp?.let { it != 0 }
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
   * Records a channel for one plan only when it has none or a different one, and returns how many
   * rows changed. For example, a plan holding "a" gives 1 for "b" and then 0 for "b" again, and an
   * unmatched plan gives 0.
   */
  public override suspend fun learnChannel(
    riderDeviceId: String,
    sessionId: String,
    runId: String,
    channelId: String,
  ): Int {
    val _sql: String = "UPDATE rider_plans_v2 SET channelId = ? WHERE sessionId = ? AND runId = ? AND riderDeviceId = ? AND (channelId IS NULL OR channelId != ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // channelId is bound twice: at 1 as the new value and at 5 for the comparison that skips
        // rows already holding it.
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _argIndex = 4
        _stmt.bindText(_argIndex, riderDeviceId)
        _argIndex = 5
        _stmt.bindText(_argIndex, channelId)
        // The UPDATE returns no rows, so a single step runs it.
        _stmt.step()
        // getTotalChangedRows reads the change count from the connection right after the step,
        // inside the same transaction. This count becomes the method's result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converter classes this DAO needs. The list is empty because every column maps
   * to a String, Long or Boolean, and those are bound directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
