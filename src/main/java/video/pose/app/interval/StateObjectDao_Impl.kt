/*
 * Implements StateObjectDao over a Room database with explicit SQL. Remote state objects are
 * upserted, looked up by writer, kind and object id, and counted through a flow that re-runs when
 * their table changes. Interval executions, interval commands and rider plans flagged pendingSync
 * = 1 are read in keyset-ordered pages. Each page's rows can then be confirmed, which clears the
 * flag only while the stored revision and payload still equal the values the caller passes. Every
 * call prepares one statement on a connection supplied by performSuspending or createFlow, binds
 * arguments by position, and closes the statement in a finally block.
 */
package video.pose.app.interval

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ktlint")
internal class StateObjectDao_Impl(
    __db: RoomDatabase,
) : StateObjectDao {
    /**
     * Database shared by every query below; each method borrows a connection from it through
     * performSuspending or createFlow rather than holding one.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by every upsertRemote call, so the insert SQL and binding
     * logic live in one place.
     */
    private val __insertAdapterOfRemoteStateObjectRow: EntityInsertAdapter<RemoteStateObjectRow>

    init {
        this.__db = __db
        this.__insertAdapterOfRemoteStateObjectRow =
            object : EntityInsertAdapter<RemoteStateObjectRow>() {
                // With OR REPLACE, any existing row that conflicts on a unique or primary key is
                // deleted and the new row is inserted. Writing the same object again therefore
                // overwrites its version and content instead of failing.
                protected override fun createQuery(): String =
                    "INSERT OR REPLACE INTO `remote_state_objects_v2` (`writerDeviceId`,`kind`,`objectId`,`version`,`content`) VALUES (?,?,?,?,?)"

                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: RemoteStateObjectRow,
                ) {
                    // Bind positions 1 to 5 follow the column list in createQuery; reordering
                    // either one without the other would store values in the wrong columns.
                    statement.bindText(1, entity.writerDeviceId)
                    statement.bindText(2, entity.kind)
                    statement.bindText(3, entity.objectId)
                    statement.bindLong(4, entity.version)
                    statement.bindText(5, entity.content)
                }
            }
    }

    /**
     * The flags mean a writable connection and a transaction, so the insert commits as one unit.
     * Reads further down pass the opposite pair (read-only, no transaction).
     */
    public override suspend fun upsertRemote(row: RemoteStateObjectRow): Unit =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfRemoteStateObjectRow.insert(_connection, row)
        }

    /**
     * Returns every pending command for the camera with no page limit. A null sessionId covers all
     * sessions, and a non-null one restricts the result to that session.
     */
    public override suspend fun pendingReceipts(cameraId: String, sessionId: String?): List<IntervalCommandRow> {
        // The same session value fills two placeholders. If it is null, "? IS NULL" is true and
        // the session test is skipped. If it is "s1", only rows with sessionId "s1" pass. Rows
        // come back sorted by session, run key and command.
        val _sql: String = "SELECT * FROM interval_commands_v2 WHERE cameraId = ? AND pendingSync = 1 AND (? IS NULL OR sessionId = ?) ORDER BY sessionId, runIdKey, commandId"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, cameraId)
                _argIndex = 2
                // Placeholders 2 and 3 both receive sessionId, because SQLite treats each ?
                // separately even when the same value is meant.
                if (sessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, sessionId)
                }
                _argIndex = 3
                if (sessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, sessionId)
                }
                // With SELECT *, columns are located by name, not by position. A missing column
                // throws here, before any row is read, instead of silently reading the wrong
                // field.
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
                // step() returns false once the rows run out, so a query with no matches yields an
                // empty list rather than null.
                while (_stmt.step()) {
                    val _item: IntervalCommandRow
                    val _tmpCameraId: String
                    // Text columns here are read without an isNull check, so the row type treats
                    // them as non-null.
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
                    // pendingSync is stored as an integer, and any nonzero value becomes true.
                    _tmp = _stmt.getLong(_columnIndexOfPendingSync).toInt()
                    _tmpPendingSync = _tmp != 0
                    val _tmpPayloadJson: String
                    _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
                    _item =
                        IntervalCommandRow(
                            _tmpCameraId,
                            _tmpSessionId,
                            _tmpRunIdKey,
                            _tmpCommandId,
                            _tmpObjectRevision,
                            _tmpDisposition,
                            _tmpCameraRevision,
                            _tmpPendingSync,
                            _tmpPayloadJson,
                        )
                    _result.add(_item)
                }
                // The list is the block's value, and performSuspending returns it to the caller.
                _result
            } finally {
                // Closing in finally releases the statement even when binding, column lookup or
                // row mapping throws.
                _stmt.close()
            }
        }
    }

    /**
     * The flow runs the query once when collected and again each time remote_state_objects_v2 is
     * invalidated, so each upsertRemote leads to a fresh count.
     */
    public override fun replicaCount(): Flow<Int> {
        val _sql: String = "SELECT COUNT(*) FROM remote_state_objects_v2"
        // The second argument is false, so each re-run of the count runs outside a transaction.
        // The array names the only table whose changes re-trigger the query.
        return createFlow(__db, false, arrayOf("remote_state_objects_v2")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                // COUNT(*) always yields exactly one row; the fallback of 0 only covers a step
                // that returns no row.
                if (_stmt.step()) {
                    val _tmp: Int
                    // SQLite returns the count as a 64-bit integer, and it is narrowed to Int to
                    // fit the flow's type.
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
     * Pages through pending executions for one camera. Passing the sessionId and runId of the last
     * row from the previous page as the cursor continues the scan just after it.
     */
    public override suspend fun pendingIntervals(
        cameraId: String,
        afterSessionId: String?,
        afterRunId: String?,
        limit: Int,
    ): List<IntervalExecutionRow> {
        // Example: a cursor of ("s1", "r5") returns rows with sessionId after "s1", plus rows in
        // "s1" whose runId is after "r5", sorted by sessionId then runId and cut at limit. A null
        // afterSessionId starts from the first row. If afterSessionId is set but afterRunId is
        // null, "runId > NULL" is never true, so only later sessions match.
        val _sql: String = "SELECT * FROM interval_executions_v2 WHERE cameraId = ? AND pendingSync = 1 AND (? IS NULL OR sessionId > ? OR (sessionId = ? AND runId > ?)) ORDER BY sessionId, runId LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, cameraId)
                _argIndex = 2
                // afterSessionId fills placeholders 2, 3 and 4: the null test, the greater-than
                // test and the equality test. The positions follow the order of the ? marks in the
                // SQL.
                if (afterSessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterSessionId)
                }
                _argIndex = 3
                if (afterSessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterSessionId)
                }
                _argIndex = 4
                if (afterSessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterSessionId)
                }
                _argIndex = 5
                // afterRunId is used only together with the equal-session test, at placeholder 5.
                if (afterRunId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterRunId)
                }
                _argIndex = 6
                // The limit is bound last because LIMIT ? is the final placeholder. A limit of 0
                // returns no rows, and SQLite treats a negative LIMIT as no upper bound.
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
                    // boundaryPending and pendingSync are both integer flags, each converted to a
                    // Boolean by testing for nonzero.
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
                        IntervalExecutionRow(
                            _tmpCameraId,
                            _tmpSessionId,
                            _tmpRunId,
                            _tmpStatus,
                            _tmpBoundaryPending,
                            _tmpRevision,
                            _tmpPendingSync,
                            _tmpPayloadJson,
                        )
                    // Rows are appended in the SQL's sort order, so the last element is the cursor
                    // for the next page.
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Same keyset paging as pendingIntervals, but over commands with a three-part cursor:
     * sessionId, runIdKey, then commandId.
     */
    public override suspend fun pendingCommands(
        cameraId: String,
        afterSessionId: String?,
        afterRunIdKey: String?,
        afterCommandId: String?,
        limit: Int,
    ): List<IntervalCommandRow> {
        // Example: the cursor ("s1", "k2", "c7") returns, in order, commands in s1/k2 after "c7",
        // then s1 rows with runIdKey after "k2", then later sessions, up to limit. The sort order
        // matches the cursor's key order, so successive pages neither skip nor repeat rows unless
        // rows change in between.
        val _sql: String = "SELECT * FROM interval_commands_v2 WHERE cameraId = ? AND pendingSync = 1 AND (? IS NULL OR sessionId > ? OR (sessionId = ? AND (runIdKey > ? OR (runIdKey = ? AND commandId > ?)))) ORDER BY sessionId, runIdKey, commandId LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, cameraId)
                _argIndex = 2
                // afterSessionId is bound three times, at positions 2 to 4, for the null test, the
                // later-session test and the same-session test.
                if (afterSessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterSessionId)
                }
                _argIndex = 3
                if (afterSessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterSessionId)
                }
                _argIndex = 4
                if (afterSessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterSessionId)
                }
                _argIndex = 5
                // afterRunIdKey is bound twice, at positions 5 and 6, for the later-run test and
                // the same-run test. afterCommandId follows at position 7.
                if (afterRunIdKey == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterRunIdKey)
                }
                _argIndex = 6
                if (afterRunIdKey == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterRunIdKey)
                }
                _argIndex = 7
                if (afterCommandId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterCommandId)
                }
                _argIndex = 8
                // LIMIT is placeholder 8, the last one in the SQL.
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
                    // Built exactly as in pendingReceipts, so rows from both queries can be
                    // confirmed the same way.
                    _item =
                        IntervalCommandRow(
                            _tmpCameraId,
                            _tmpSessionId,
                            _tmpRunIdKey,
                            _tmpCommandId,
                            _tmpObjectRevision,
                            _tmpDisposition,
                            _tmpCameraRevision,
                            _tmpPendingSync,
                            _tmpPayloadJson,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Same paging as pendingIntervals, but rows are selected by riderDeviceId instead of cameraId,
     * and the cursor is (sessionId, runId).
     */
    public override suspend fun pendingPlans(
        riderDeviceId: String,
        afterSessionId: String?,
        afterRunId: String?,
        limit: Int,
    ): List<RiderPlanRow> {
        // Rows are ordered only by sessionId and runId. The localOrder column is read into each
        // row but plays no part in the filter or the sort.
        val _sql: String = "SELECT * FROM rider_plans_v2 WHERE riderDeviceId = ? AND pendingSync = 1 AND (? IS NULL OR sessionId > ? OR (sessionId = ? AND runId > ?)) ORDER BY sessionId, runId LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, riderDeviceId)
                // afterSessionId again fills placeholders 2 to 4, and afterRunId fills placeholder
                // 5.
                _argIndex = 2
                if (afterSessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterSessionId)
                }
                _argIndex = 3
                if (afterSessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterSessionId)
                }
                _argIndex = 4
                if (afterSessionId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterSessionId)
                }
                _argIndex = 5
                if (afterRunId == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindText(_argIndex, afterRunId)
                }
                _argIndex = 6
                // The limit fills placeholder 6, the last one.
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
                    // channelId and folderId may be NULL in the table. isNull is checked first so
                    // a NULL becomes Kotlin null rather than a text read.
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
                    // saveToDemo is an integer flag, true when nonzero.
                    _tmp_1 = _stmt.getLong(_columnIndexOfSaveToDemo).toInt()
                    _tmpSaveToDemo = _tmp_1 != 0
                    _item =
                        RiderPlanRow(
                            _tmpLocalOrder,
                            _tmpSessionId,
                            _tmpRunId,
                            _tmpRiderDeviceId,
                            _tmpPlanRevision,
                            _tmpPendingSync,
                            _tmpPayloadJson,
                            _tmpChannelId,
                            _tmpFolderId,
                            _tmpSaveToDemo,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one remote state object by its writer, kind and object id, and returns null when
     * none matches.
     */
    public override suspend fun remote(
        writerDeviceId: String,
        kind: String,
        objectId: String,
    ): RemoteStateObjectRow? {
        // All three key parts must match exactly; none of them can be null here because every
        // argument is a non-null String.
        val _sql: String = "SELECT * FROM remote_state_objects_v2 WHERE writerDeviceId = ? AND kind = ? AND objectId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, writerDeviceId)
                _argIndex = 2
                _stmt.bindText(_argIndex, kind)
                _argIndex = 3
                _stmt.bindText(_argIndex, objectId)
                val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writerDeviceId")
                val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
                val _columnIndexOfObjectId: Int = getColumnIndexOrThrow(_stmt, "objectId")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
                val _result: RemoteStateObjectRow?
                if (_stmt.step()) {
                    val _tmpWriterDeviceId: String
                    _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
                    val _tmpKind: String
                    _tmpKind = _stmt.getText(_columnIndexOfKind)
                    val _tmpObjectId: String
                    _tmpObjectId = _stmt.getText(_columnIndexOfObjectId)
                    val _tmpVersion: Long
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                    val _tmpContent: String
                    _tmpContent = _stmt.getText(_columnIndexOfContent)
                    _result =
                        RemoteStateObjectRow(_tmpWriterDeviceId, _tmpKind, _tmpObjectId, _tmpVersion, _tmpContent)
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
     * Clears pendingSync on a camera state only if its revision equals version and its payloadJson
     * equals content. Returns the number of rows changed.
     */
    public override suspend fun confirmState(
        cameraId: String,
        version: Long,
        content: String,
    ): Int {
        // Example: if version 3 was sent but the row has since moved to revision 4, nothing
        // matches, 0 is returned and the row stays pending for the next sync. The pendingSync = 1
        // test also makes a repeated confirm return 0.
        val _sql: String = "UPDATE camera_states_v2 SET pendingSync = 0 WHERE cameraId = ? AND revision = ? AND payloadJson = ? AND pendingSync = 1"
        // Runs as a write transaction, so the UPDATE and the change count below are read on the
        // same connection with nothing else in between.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, cameraId)
                _argIndex = 2
                _stmt.bindLong(_argIndex, version)
                _argIndex = 3
                _stmt.bindText(_argIndex, content)
                // Executing the UPDATE takes a single step; it produces no result rows.
                _stmt.step()
                // Reads SQLite's count of rows changed by the most recent statement on this
                // connection, which is the UPDATE just run. This count becomes the method's return
                // value.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Confirms one interval execution identified by camera, session and run. version is compared
     * against the revision column.
     */
    public override suspend fun confirmInterval(
        cameraId: String,
        sessionId: String,
        runId: String,
        version: Long,
        content: String,
    ): Int {
        // Returns 1 when the execution still holds the revision and payload that were sent. It
        // returns 0 when the row has since changed, is already confirmed, or does not exist.
        val _sql: String = "UPDATE interval_executions_v2 SET pendingSync = 0 WHERE cameraId = ? AND sessionId = ? AND runId = ? AND revision = ? AND payloadJson = ? AND pendingSync = 1"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, cameraId)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionId)
                _argIndex = 3
                _stmt.bindText(_argIndex, runId)
                _argIndex = 4
                _stmt.bindLong(_argIndex, version)
                _argIndex = 5
                _stmt.bindText(_argIndex, content)
                _stmt.step()
                // The changed-row count tells the caller whether the confirmation took effect.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Confirms one command identified by camera, session, run key and command id. version is
     * compared against objectRevision; cameraRevision plays no part.
     */
    public override suspend fun confirmCommand(
        cameraId: String,
        sessionId: String,
        runIdKey: String,
        commandId: String,
        version: Long,
        content: String,
    ): Int {
        // The same compare-and-clear rule as the other confirms: a command rewritten after it was
        // read keeps pendingSync = 1, and 0 is returned.
        val _sql: String = "UPDATE interval_commands_v2 SET pendingSync = 0 WHERE cameraId = ? AND sessionId = ? AND runIdKey = ? AND commandId = ? AND objectRevision = ? AND payloadJson = ? AND pendingSync = 1"
        return performSuspending(__db, false, true) { _connection ->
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
                _argIndex = 5
                _stmt.bindLong(_argIndex, version)
                _argIndex = 6
                _stmt.bindText(_argIndex, content)
                _stmt.step()
                // Same pattern as the other confirms: this reads the number of rows the UPDATE
                // just changed, so the caller can see whether the command was cleared.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Confirms one rider plan identified by rider device, session and run. version is compared
     * against planRevision.
     */
    public override suspend fun confirmPlan(
        riderDeviceId: String,
        sessionId: String,
        runId: String,
        version: Long,
        content: String,
    ): Int {
        // Only the pending flag changes. localOrder, channelId, folderId and saveToDemo are
        // neither tested nor modified.
        val _sql: String = "UPDATE rider_plans_v2 SET pendingSync = 0 WHERE riderDeviceId = ? AND sessionId = ? AND runId = ? AND planRevision = ? AND payloadJson = ? AND pendingSync = 1"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, riderDeviceId)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionId)
                _argIndex = 3
                _stmt.bindText(_argIndex, runId)
                _argIndex = 4
                _stmt.bindLong(_argIndex, version)
                _argIndex = 5
                _stmt.bindText(_argIndex, content)
                _stmt.step()
                // A result of 0 means the plan no longer matches what was sent, or it was already
                // confirmed.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Empty because every column is read and bound directly as String, Long or Boolean, so
         * this DAO needs no type converters.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
