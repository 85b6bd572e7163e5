/*
 * Stores and reads run marks, their queued text edit operations and one sync cursor per owner,
 * using a Room database with three tables that are all keyed by an owner string. Writes to the
 * mark, edit and cursor tables go through three INSERT OR REPLACE adapters built once in init.
 * Updates and deletes use their own SQL statements. Each read prepares a statement, binds
 * arguments by position, maps every result row into a row object by looking up columns by name,
 * and closes the statement in a finally block. Suspending calls run through performSuspending, and
 * writes are wrapped in a transaction. The two Flow methods re-run their whole query whenever
 * their table changes.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every public method builds its own statement from a fixed SQL string and closes it before
 * returning, so no statement or result outlives a call. The only state kept between calls is the
 * database handle and the three insert adapters, all assigned once in init.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
internal class RunMarkDao_Impl(
  db: RoomDatabase,
) : RunMarkDao {
  /**
   * Handle that every suspending query and every flow runs against. It is assigned once in init
   * and never replaced.
   */
  private val db: RoomDatabase

  /**
   * Upserts one edit operation into run_mark_edit_ops_v1. Only putEdit uses it.
   */
  private val insertAdapterOfRunMarkEditRow: EntityInsertAdapter<RunMarkEditRow>

  /**
   * Upserts a complete mark into run_marks_v1. Only put uses it. Each call rewrites all thirty-six
   * columns, including the audio and principal fields.
   */
  private val insertAdapterOfRunMarkRow: EntityInsertAdapter<RunMarkRow>

  /**
   * Upserts the owner's row in run_marks_cursor_v1. Only putCursor uses it.
   */
  private val insertAdapterOfRunMarksCursorRow: EntityInsertAdapter<RunMarksCursorRow>
  /**
   * The adapters are created here, not per call, so each put reuses the same SQL text. Each bind
   * method's positions are tied to the column list in its own createQuery.
   */
  init {
    this.db = db
    this.insertAdapterOfRunMarkEditRow = object : EntityInsertAdapter<RunMarkEditRow>() {
      // INSERT OR REPLACE deletes any existing row that conflicts on the table's primary key or a
      // unique constraint, then inserts the new one. That makes putEdit serve as both insert and
      // full update. The fourteen placeholders map one to one onto the listed columns, in order.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `run_mark_edit_ops_v1` (`owner`,`operationId`,`riderId`,`sessionId`,`runId`,`markId`,`accountId`,`bindingVersion`,`expectedRevision`,`text`,`localOrder`,`status`,`error`,`append`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds by 1-based position in the order of the column list above. If a column is added or
      // moved, both the SQL and these indices need the same change; otherwise values land in the
      // wrong columns with no error raised.
      protected override fun bind(statement: SQLiteStatement, entity: RunMarkEditRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.operationId)
        statement.bindText(3, entity.riderId)
        statement.bindText(4, entity.sessionId)
        statement.bindText(5, entity.runId)
        statement.bindText(6, entity.markId)
        statement.bindText(7, entity.accountId)
        // bindingVersion and accountId on the edit row are the values editsForPrincipal compares
        // against its arguments.
        statement.bindLong(8, entity.bindingVersion)
        statement.bindLong(9, entity.expectedRevision)
        statement.bindText(10, entity.text)
        // localOrder is the sort key for edits, editsForPrincipal and editOpsChanged, and the
        // first key of backupEdits paging. editOrder reports its current maximum.
        statement.bindLong(11, entity.localOrder)
        // status is stored as free text. The queries here recognise only the exact strings
        // 'PENDING' and 'REMOVE_PENDING'.
        statement.bindText(12, entity.status)
        // error is the only nullable field of an edit row, so it is the only one that gets an
        // explicit NULL bind. The other fields are non-null Kotlin types and are bound directly.
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpError)
        }
        // SQLite has no boolean type, so append is stored as 1 or 0. The readers below treat any
        // non-zero stored value as true.
        val _tmp: Int = if (entity.append) 1 else 0
        statement.bindLong(14, _tmp.toLong())
      }
    }
    this.insertAdapterOfRunMarkRow = object : EntityInsertAdapter<RunMarkRow>() {
      // One upsert covers all thirty-six columns. A caller changing a single field therefore has
      // to pass a row that carries the current values of every other field, or those columns are
      // overwritten.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `run_marks_v1` (`owner`,`riderId`,`sessionId`,`runId`,`id`,`cameraId`,`streamId`,`sourcePtsUs`,`text`,`drawing`,`creator`,`deleted`,`seq`,`dirty`,`sentAtMs`,`retryAtMs`,`createdAtMs`,`failed`,`textRevision`,`editText`,`editBaseRevision`,`editId`,`editError`,`audioBytes`,`audioSha256`,`audioParts`,`audioDurationMs`,`audioPreSkipSamples`,`audioStem`,`audioState`,`autoAppended`,`createText`,`principalAccount`,`creatorAccount`,`principalVersion`,`anchorScope`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Uses the same positional scheme as the edit adapter. drawing, sentAtMs, editText, editId,
      // editError, createText, principalAccount and creatorAccount bind NULL when absent; every
      // other field binds directly.
      protected override fun bind(statement: SQLiteStatement, entity: RunMarkRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.riderId)
        statement.bindText(3, entity.sessionId)
        statement.bindText(4, entity.runId)
        statement.bindText(5, entity.id)
        statement.bindText(6, entity.cameraId)
        statement.bindText(7, entity.streamId)
        statement.bindLong(8, entity.sourcePtsUs)
        statement.bindText(9, entity.text)
        val _tmpDrawing: String? = entity.drawing
        if (_tmpDrawing == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpDrawing)
        }
        statement.bindText(11, entity.creator)
        // deleted, dirty, failed and autoAppended are each stored as 1 or 0, at positions 12, 14,
        // 18 and 31.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        // seq is tested in several queries. livePulledCount and editsForPrincipal require seq>0,
        // adoptUnbound requires seq=0, and pruneSettledTombstones removes the lowest seq first.
        statement.bindLong(13, entity.seq)
        val _tmp_1: Int = if (entity.dirty) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        // A null sentAtMs is stored as SQL NULL rather than 0 and is read back as null, so "unset"
        // and "zero" stay distinct.
        val _tmpSentAtMs: Long? = entity.sentAtMs
        if (_tmpSentAtMs == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpSentAtMs)
        }
        // retryAtMs is non-null. dirty and dirtyForPrincipal pick a row only once their now
        // argument has reached this value, so 0 makes a row eligible at once.
        statement.bindLong(16, entity.retryAtMs)
        // createdAtMs is the first sort key in dirty and dirtyForPrincipal, so older marks are
        // returned ahead of newer ones.
        statement.bindLong(17, entity.createdAtMs)
        val _tmp_2: Int = if (entity.failed) 1 else 0
        statement.bindLong(18, _tmp_2.toLong())
        statement.bindLong(19, entity.textRevision)
        val _tmpEditText: String? = entity.editText
        if (_tmpEditText == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpEditText)
        }
        statement.bindLong(21, entity.editBaseRevision)
        val _tmpEditId: String? = entity.editId
        if (_tmpEditId == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpEditId)
        }
        val _tmpEditError: String? = entity.editError
        if (_tmpEditError == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpEditError)
        }
        statement.bindLong(24, entity.audioBytes)
        statement.bindText(25, entity.audioSha256)
        // audioParts and audioPreSkipSamples are Int fields widened to Long for binding. The
        // readers narrow them back with toInt().
        statement.bindLong(26, entity.audioParts.toLong())
        statement.bindLong(27, entity.audioDurationMs)
        statement.bindLong(28, entity.audioPreSkipSamples.toLong())
        statement.bindText(29, entity.audioStem)
        statement.bindText(30, entity.audioState)
        val _tmp_3: Int = if (entity.autoAppended) 1 else 0
        statement.bindLong(31, _tmp_3.toLong())
        val _tmpCreateText: String? = entity.createText
        if (_tmpCreateText == null) {
          statement.bindNull(32)
        } else {
          statement.bindText(32, _tmpCreateText)
        }
        // principalAccount stays NULL for marks that no account has been assigned to. adoptUnbound
        // selects exactly those NULL rows. dirtyForPrincipal never matches them, because NULL=? is
        // not true in SQL.
        val _tmpPrincipalAccount: String? = entity.principalAccount
        if (_tmpPrincipalAccount == null) {
          statement.bindNull(33)
        } else {
          statement.bindText(33, _tmpPrincipalAccount)
        }
        val _tmpCreatorAccount: String? = entity.creatorAccount
        if (_tmpCreatorAccount == null) {
          statement.bindNull(34)
        } else {
          statement.bindText(34, _tmpCreatorAccount)
        }
        statement.bindLong(35, entity.principalVersion)
        statement.bindText(36, entity.anchorScope)
      }
    }
    // cursor() maps only the first row it finds for an owner. putCursor is therefore the way to
    // update seq, generation, resetAtMs and replayOwed together as one row.
    this.insertAdapterOfRunMarksCursorRow = object : EntityInsertAdapter<RunMarksCursorRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `run_marks_cursor_v1` (`owner`,`seq`,`generation`,`resetAtMs`,`replayOwed`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RunMarksCursorRow) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.seq)
        statement.bindLong(3, entity.generation)
        statement.bindLong(4, entity.resetAtMs)
        val _tmp: Int = if (entity.replayOwed) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
  }

  /**
   * readOnly=false and inTransaction=true run the upsert inside its own write transaction. put and
   * putCursor follow the same pattern.
   */
  public override suspend fun putEdit(row: RunMarkEditRow): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfRunMarkEditRow.insert(_connection, row)
  }

  /**
   * Upserts a single mark. marksChanged observes run_marks_v1, so this write makes that flow
   * re-run its query.
   */
  public override suspend fun put(row: RunMarkRow): Unit = performSuspending(db, false, true) {
      _connection ->
    insertAdapterOfRunMarkRow.insert(_connection, row)
  }

  /**
   * Replaces the owner's cursor row. No flow here observes run_marks_cursor_v1, so a reader has to
   * call cursor() again to see the new values.
   */
  public override suspend fun putCursor(row: RunMarksCursorRow): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfRunMarksCursorRow.insert(_connection, row)
  }

  /**
   * Returns up to limit edit operations for owner whose status is PENDING, lowest localOrder
   * first. Unlike editsForPrincipal and pendingEditsOf, REMOVE_PENDING rows are not included. A
   * limit of 0 yields an empty list, and SQLite treats a negative LIMIT as no cap. Rows with equal
   * localOrder have no tie-breaker, so their relative order is not fixed.
   */
  public override suspend fun edits(owner: String, limit: Int): List<RunMarkEditRow> {
    // status is compared as an exact, case-sensitive string, so a row stored as 'pending' would
    // not be returned.
    val _sql: String =
        "SELECT * FROM run_mark_edit_ops_v1 WHERE owner=? AND status='PENDING' ORDER BY localOrder LIMIT ?"
    // readOnly=true and inTransaction=false: the SELECT runs on a reader connection without
    // opening a transaction.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name in the SELECT * result, so the mapping does not depend on
        // the table's column order. A column missing from the table throws here, before any row is
        // read.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfMarkId: Int = getColumnIndexOrThrow(_stmt, "markId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfExpectedRevision: Int = getColumnIndexOrThrow(_stmt, "expectedRevision")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfAppend: Int = getColumnIndexOrThrow(_stmt, "append")
        val _result: MutableList<RunMarkEditRow> = mutableListOf()
        // Each step() advances one result row. The loop ends when step() returns false, which
        // leaves an empty list if nothing matched.
        while (_stmt.step()) {
          val _item: RunMarkEditRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpMarkId: String
          _tmpMarkId = _stmt.getText(_columnIndexOfMarkId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpExpectedRevision: Long
          _tmpExpectedRevision = _stmt.getLong(_columnIndexOfExpectedRevision)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // error is tested with isNull before reading, so a SQL NULL becomes Kotlin null rather
          // than being read as text.
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmp: Int
          // append is read as a Long and narrowed to Int. Any non-zero stored value, not only 1,
          // maps to true.
          _tmp = _stmt.getLong(_columnIndexOfAppend).toInt()
          val _tmpAppend: Boolean
          _tmpAppend = _tmp != 0
          _item =
              RunMarkEditRow(_tmpOwner,_tmpOperationId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpMarkId,_tmpAccountId,_tmpBindingVersion,_tmpExpectedRevision,_tmpText,_tmpLocalOrder,_tmpStatus,_tmpError,_tmpAppend)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through all of owner's edit operations, whatever their status, sorted by the pair
   * (localOrder, operationId). afterOrder=null starts from the beginning; otherwise only rows
   * strictly after the given pair are returned. Example: rows (5,'a'), (5,'c') and (6,'b') with
   * afterOrder=5 and afterOperationId='b' give (5,'c') then (6,'b'). Passing back the last row's
   * localOrder and operationId fetches the next page.
   */
  public override suspend fun backupEdits(
    owner: String,
    afterOrder: Long?,
    afterOperationId: String,
    limit: Int,
  ): List<RunMarkEditRow> {
    // Placeholder 2 is only a null test. When it is NULL, the whole OR is true and the comparisons
    // at placeholders 3 to 5 do not filter anything. Because operationId breaks ties within a
    // localOrder, pages neither skip nor repeat rows that share a localOrder.
    val _sql: String =
        "SELECT * FROM run_mark_edit_ops_v1 WHERE owner=? AND (? IS NULL OR localOrder>? OR (localOrder=? AND operationId>?)) ORDER BY localOrder,operationId LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // afterOrder is bound three times, at positions 2, 3 and 4, because each placeholder takes
        // its own value. The three binds use the same null test, so they always agree.
        if (afterOrder == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterOrder)
        }
        _argIndex = 3
        if (afterOrder == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterOrder)
        }
        _argIndex = 4
        if (afterOrder == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, afterOrder)
        }
        _argIndex = 5
        // afterOperationId is bound even when afterOrder is null. In that case the OR ignores it,
        // so any string works for the first page.
        _stmt.bindText(_argIndex, afterOperationId)
        _argIndex = 6
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfMarkId: Int = getColumnIndexOrThrow(_stmt, "markId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfExpectedRevision: Int = getColumnIndexOrThrow(_stmt, "expectedRevision")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfAppend: Int = getColumnIndexOrThrow(_stmt, "append")
        val _result: MutableList<RunMarkEditRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunMarkEditRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpMarkId: String
          _tmpMarkId = _stmt.getText(_columnIndexOfMarkId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpExpectedRevision: Long
          _tmpExpectedRevision = _stmt.getLong(_columnIndexOfExpectedRevision)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAppend).toInt()
          val _tmpAppend: Boolean
          _tmpAppend = _tmp != 0
          _item =
              RunMarkEditRow(_tmpOwner,_tmpOperationId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpMarkId,_tmpAccountId,_tmpBindingVersion,_tmpExpectedRevision,_tmpText,_tmpLocalOrder,_tmpStatus,_tmpError,_tmpAppend)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit PENDING or REMOVE_PENDING operations for owner that carry this accountId
   * and bindingVersion, ordered by localOrder. An operation is returned only when its target mark
   * exists with seq>0 and failed=0, stored under either owner itself or the derived owner key.
   * Operations aimed at a mark still at seq 0, a failed mark, or a mark absent under both keys are
   * held back.
   */
  public override suspend fun editsForPrincipal(
    owner: String,
    accountId: String,
    bindingVersion: Long,
    limit: Int,
  ): List<RunMarkEditRow> {
    // The derived key is built in SQL as 'confirmed-marks:', then the character length of owner, a
    // colon, and owner. For owner 'abc' it is 'confirmed-marks:3:abc'. The EXISTS subquery matches
    // riderId, sessionId, runId, and id against the outer row's markId.
    val _sql: String =
        "SELECT * FROM run_mark_edit_ops_v1 WHERE owner=? AND status IN ('PENDING','REMOVE_PENDING') AND accountId=? AND bindingVersion=? AND EXISTS (SELECT 1 FROM run_marks_v1 m WHERE m.owner IN (?, ('confirmed-marks:' || length(?) || ':' || ?)) AND m.riderId=run_mark_edit_ops_v1.riderId AND m.sessionId=run_mark_edit_ops_v1.sessionId AND m.runId=run_mark_edit_ops_v1.runId AND m.id=run_mark_edit_ops_v1.markId AND m.seq>0 AND m.failed=0) ORDER BY localOrder LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 3
        // bindingVersion is compared exactly. Operations recorded under an earlier binding version
        // stop appearing here once the caller passes a newer one.
        _stmt.bindLong(_argIndex, bindingVersion)
        _argIndex = 4
        // owner is bound three more times, at positions 4, 5 and 6, for the plain key, the
        // length() argument and the appended suffix. All three take the same value, so the derived
        // key is built from the same owner as the plain one.
        _stmt.bindText(_argIndex, owner)
        _argIndex = 5
        _stmt.bindText(_argIndex, owner)
        _argIndex = 6
        _stmt.bindText(_argIndex, owner)
        _argIndex = 7
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfMarkId: Int = getColumnIndexOrThrow(_stmt, "markId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfExpectedRevision: Int = getColumnIndexOrThrow(_stmt, "expectedRevision")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfAppend: Int = getColumnIndexOrThrow(_stmt, "append")
        val _result: MutableList<RunMarkEditRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunMarkEditRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpMarkId: String
          _tmpMarkId = _stmt.getText(_columnIndexOfMarkId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpExpectedRevision: Long
          _tmpExpectedRevision = _stmt.getLong(_columnIndexOfExpectedRevision)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAppend).toInt()
          val _tmpAppend: Boolean
          _tmpAppend = _tmp != 0
          _item =
              RunMarkEditRow(_tmpOwner,_tmpOperationId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpMarkId,_tmpAccountId,_tmpBindingVersion,_tmpExpectedRevision,_tmpText,_tmpLocalOrder,_tmpStatus,_tmpError,_tmpAppend)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts PENDING and REMOVE_PENDING operations aimed at one mark, identified by owner, riderId,
   * sessionId, runId and markId. A result of 0 means none are queued.
   */
  public override suspend fun pendingEditsOf(
    owner: String,
    riderId: String,
    sessionId: String,
    runId: String,
    markId: String,
  ): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM run_mark_edit_ops_v1 WHERE owner=? AND riderId=? AND sessionId=? AND runId=? AND markId=? AND status IN ('PENDING','REMOVE_PENDING')"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _argIndex = 5
        _stmt.bindText(_argIndex, markId)
        val _result: Int
        // COUNT(*) produces one row even when nothing matches, with a value of 0 in that case. The
        // Long is narrowed to Int.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Returns the total byte size of the text of all owner's edit operations, whatever their status.
   * CAST to BLOB makes LENGTH count bytes in the database's text encoding instead of characters;
   * under UTF-8, texts 'ab' and 'é' give 2 + 2 = 4. COALESCE turns the NULL that SUM returns over
   * no rows into 0.
   */
  public override suspend fun editBytes(owner: String): Long {
    val _sql: String =
        "SELECT COALESCE(SUM(LENGTH(CAST(text AS BLOB))),0) FROM run_mark_edit_ops_v1 WHERE owner=?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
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
   * Returns the highest localOrder among owner's edit operations of any status, or 0 when owner
   * has none; operations at 3 and 7 give 7. Because every status counts, the value does not fall
   * when an operation leaves PENDING. It falls only if the top rows are removed or rewritten with
   * a lower localOrder.
   */
  public override suspend fun editOrder(owner: String): Long {
    val _sql: String =
        "SELECT COALESCE(MAX(localOrder),0) FROM run_mark_edit_ops_v1 WHERE owner=?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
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
   * A flow of all of owner's edit operations, any status, in localOrder. createFlow runs the query
   * when collection starts and again after each change to run_mark_edit_ops_v1, and every emission
   * is a freshly read full list. Changes made for other owners also trigger a re-query, because
   * invalidation tracks the table, not single rows.
   */
  public override fun editOpsChanged(owner: String): Flow<List<RunMarkEditRow>> {
    val _sql: String =
        "SELECT * FROM run_mark_edit_ops_v1 WHERE owner=? ORDER BY localOrder"
    // The table-name array is what ties invalidation to this flow. A query that read another table
    // would need that table listed too.
    return createFlow(db, false, arrayOf("run_mark_edit_ops_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfMarkId: Int = getColumnIndexOrThrow(_stmt, "markId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfExpectedRevision: Int = getColumnIndexOrThrow(_stmt, "expectedRevision")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfAppend: Int = getColumnIndexOrThrow(_stmt, "append")
        val _result: MutableList<RunMarkEditRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunMarkEditRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpMarkId: String
          _tmpMarkId = _stmt.getText(_columnIndexOfMarkId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpExpectedRevision: Long
          _tmpExpectedRevision = _stmt.getLong(_columnIndexOfExpectedRevision)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAppend).toInt()
          val _tmpAppend: Boolean
          _tmpAppend = _tmp != 0
          _item =
              RunMarkEditRow(_tmpOwner,_tmpOperationId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpMarkId,_tmpAccountId,_tmpBindingVersion,_tmpExpectedRevision,_tmpText,_tmpLocalOrder,_tmpStatus,_tmpError,_tmpAppend)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A flow of every mark for owner, including deleted, dirty and failed ones, sorted by
   * sourcePtsUs and then id. The id key keeps marks that share a timestamp in a stable order
   * across emissions. It re-emits after any write to run_marks_v1.
   */
  public override fun marksChanged(owner: String): Flow<List<RunMarkRow>> {
    val _sql: String =
        "SELECT * FROM run_marks_v1 WHERE owner=? ORDER BY sourcePtsUs, id"
    // Every emission re-reads and maps all thirty-six columns of every row for owner, so the cost
    // of an emission grows with the owner's row count.
    return createFlow(db, false, arrayOf("run_marks_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfDrawing: Int = getColumnIndexOrThrow(_stmt, "drawing")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfTextRevision: Int = getColumnIndexOrThrow(_stmt, "textRevision")
        val _columnIndexOfEditText: Int = getColumnIndexOrThrow(_stmt, "editText")
        val _columnIndexOfEditBaseRevision: Int = getColumnIndexOrThrow(_stmt, "editBaseRevision")
        val _columnIndexOfEditId: Int = getColumnIndexOrThrow(_stmt, "editId")
        val _columnIndexOfEditError: Int = getColumnIndexOrThrow(_stmt, "editError")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioParts: Int = getColumnIndexOrThrow(_stmt, "audioParts")
        val _columnIndexOfAudioDurationMs: Int = getColumnIndexOrThrow(_stmt, "audioDurationMs")
        val _columnIndexOfAudioPreSkipSamples: Int = getColumnIndexOrThrow(_stmt,
            "audioPreSkipSamples")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfAudioState: Int = getColumnIndexOrThrow(_stmt, "audioState")
        val _columnIndexOfAutoAppended: Int = getColumnIndexOrThrow(_stmt, "autoAppended")
        val _columnIndexOfCreateText: Int = getColumnIndexOrThrow(_stmt, "createText")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfCreatorAccount: Int = getColumnIndexOrThrow(_stmt, "creatorAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfAnchorScope: Int = getColumnIndexOrThrow(_stmt, "anchorScope")
        val _result: MutableList<RunMarkRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunMarkRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSourcePtsUs: Long
          _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          // Each nullable column is tested with isNull first, and absent values become null.
          // Non-null columns are read directly with getText or getLong.
          val _tmpDrawing: String?
          if (_stmt.isNull(_columnIndexOfDrawing)) {
            _tmpDrawing = null
          } else {
            _tmpDrawing = _stmt.getText(_columnIndexOfDrawing)
          }
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpDeleted: Boolean
          // deleted, dirty, failed and autoAppended come back as Long and become true for any
          // non-zero value.
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpFailed: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp_2 != 0
          val _tmpTextRevision: Long
          _tmpTextRevision = _stmt.getLong(_columnIndexOfTextRevision)
          val _tmpEditText: String?
          if (_stmt.isNull(_columnIndexOfEditText)) {
            _tmpEditText = null
          } else {
            _tmpEditText = _stmt.getText(_columnIndexOfEditText)
          }
          val _tmpEditBaseRevision: Long
          _tmpEditBaseRevision = _stmt.getLong(_columnIndexOfEditBaseRevision)
          val _tmpEditId: String?
          if (_stmt.isNull(_columnIndexOfEditId)) {
            _tmpEditId = null
          } else {
            _tmpEditId = _stmt.getText(_columnIndexOfEditId)
          }
          val _tmpEditError: String?
          if (_stmt.isNull(_columnIndexOfEditError)) {
            _tmpEditError = null
          } else {
            _tmpEditError = _stmt.getText(_columnIndexOfEditError)
          }
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioParts: Int
          // audioParts and audioPreSkipSamples are narrowed from Long to Int, so a stored value
          // outside the Int range would wrap.
          _tmpAudioParts = _stmt.getLong(_columnIndexOfAudioParts).toInt()
          val _tmpAudioDurationMs: Long
          _tmpAudioDurationMs = _stmt.getLong(_columnIndexOfAudioDurationMs)
          val _tmpAudioPreSkipSamples: Int
          _tmpAudioPreSkipSamples = _stmt.getLong(_columnIndexOfAudioPreSkipSamples).toInt()
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpAudioState: String
          _tmpAudioState = _stmt.getText(_columnIndexOfAudioState)
          val _tmpAutoAppended: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAutoAppended).toInt()
          _tmpAutoAppended = _tmp_3 != 0
          val _tmpCreateText: String?
          if (_stmt.isNull(_columnIndexOfCreateText)) {
            _tmpCreateText = null
          } else {
            _tmpCreateText = _stmt.getText(_columnIndexOfCreateText)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpCreatorAccount: String?
          if (_stmt.isNull(_columnIndexOfCreatorAccount)) {
            _tmpCreatorAccount = null
          } else {
            _tmpCreatorAccount = _stmt.getText(_columnIndexOfCreatorAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpAnchorScope: String
          _tmpAnchorScope = _stmt.getText(_columnIndexOfAnchorScope)
          // Arguments are positional and follow RunMarkRow's parameter order. The same mapping is
          // repeated in mark, dirty, dirtyForPrincipal and all, so a new mark column needs all
          // five readers updated.
          _item =
              RunMarkRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpText,_tmpDrawing,_tmpCreator,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpCreatedAtMs,_tmpFailed,_tmpTextRevision,_tmpEditText,_tmpEditBaseRevision,_tmpEditId,_tmpEditError,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioParts,_tmpAudioDurationMs,_tmpAudioPreSkipSamples,_tmpAudioStem,_tmpAudioState,_tmpAutoAppended,_tmpCreateText,_tmpPrincipalAccount,_tmpCreatorAccount,_tmpPrincipalVersion,_tmpAnchorScope)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts owner's marks that are not deleted and have seq above 0. Dirty or failed marks with
   * seq>0 still count; seq 0 rows do not. Example: rows (deleted=0, seq=4), (deleted=1, seq=5) and
   * (deleted=0, seq=0) give 1.
   */
  public override suspend fun livePulledCount(owner: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM run_marks_v1 WHERE owner=? AND deleted=0 AND seq>0"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Loads one mark by its five identifying columns, or returns null when none matches. Only the
   * first row that step() yields is mapped.
   */
  public override suspend fun mark(
    owner: String,
    riderId: String,
    sessionId: String,
    runId: String,
    id: String,
  ): RunMarkRow? {
    val _sql: String =
        "SELECT * FROM run_marks_v1 WHERE owner=? AND riderId=? AND sessionId=? AND runId=? AND id=?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfDrawing: Int = getColumnIndexOrThrow(_stmt, "drawing")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfTextRevision: Int = getColumnIndexOrThrow(_stmt, "textRevision")
        val _columnIndexOfEditText: Int = getColumnIndexOrThrow(_stmt, "editText")
        val _columnIndexOfEditBaseRevision: Int = getColumnIndexOrThrow(_stmt, "editBaseRevision")
        val _columnIndexOfEditId: Int = getColumnIndexOrThrow(_stmt, "editId")
        val _columnIndexOfEditError: Int = getColumnIndexOrThrow(_stmt, "editError")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioParts: Int = getColumnIndexOrThrow(_stmt, "audioParts")
        val _columnIndexOfAudioDurationMs: Int = getColumnIndexOrThrow(_stmt, "audioDurationMs")
        val _columnIndexOfAudioPreSkipSamples: Int = getColumnIndexOrThrow(_stmt,
            "audioPreSkipSamples")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfAudioState: Int = getColumnIndexOrThrow(_stmt, "audioState")
        val _columnIndexOfAutoAppended: Int = getColumnIndexOrThrow(_stmt, "autoAppended")
        val _columnIndexOfCreateText: Int = getColumnIndexOrThrow(_stmt, "createText")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfCreatorAccount: Int = getColumnIndexOrThrow(_stmt, "creatorAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfAnchorScope: Int = getColumnIndexOrThrow(_stmt, "anchorScope")
        val _result: RunMarkRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSourcePtsUs: Long
          _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpDrawing: String?
          if (_stmt.isNull(_columnIndexOfDrawing)) {
            _tmpDrawing = null
          } else {
            _tmpDrawing = _stmt.getText(_columnIndexOfDrawing)
          }
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpFailed: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp_2 != 0
          val _tmpTextRevision: Long
          _tmpTextRevision = _stmt.getLong(_columnIndexOfTextRevision)
          val _tmpEditText: String?
          if (_stmt.isNull(_columnIndexOfEditText)) {
            _tmpEditText = null
          } else {
            _tmpEditText = _stmt.getText(_columnIndexOfEditText)
          }
          val _tmpEditBaseRevision: Long
          _tmpEditBaseRevision = _stmt.getLong(_columnIndexOfEditBaseRevision)
          val _tmpEditId: String?
          if (_stmt.isNull(_columnIndexOfEditId)) {
            _tmpEditId = null
          } else {
            _tmpEditId = _stmt.getText(_columnIndexOfEditId)
          }
          val _tmpEditError: String?
          if (_stmt.isNull(_columnIndexOfEditError)) {
            _tmpEditError = null
          } else {
            _tmpEditError = _stmt.getText(_columnIndexOfEditError)
          }
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioParts: Int
          _tmpAudioParts = _stmt.getLong(_columnIndexOfAudioParts).toInt()
          val _tmpAudioDurationMs: Long
          _tmpAudioDurationMs = _stmt.getLong(_columnIndexOfAudioDurationMs)
          val _tmpAudioPreSkipSamples: Int
          _tmpAudioPreSkipSamples = _stmt.getLong(_columnIndexOfAudioPreSkipSamples).toInt()
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpAudioState: String
          _tmpAudioState = _stmt.getText(_columnIndexOfAudioState)
          val _tmpAutoAppended: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAutoAppended).toInt()
          _tmpAutoAppended = _tmp_3 != 0
          val _tmpCreateText: String?
          if (_stmt.isNull(_columnIndexOfCreateText)) {
            _tmpCreateText = null
          } else {
            _tmpCreateText = _stmt.getText(_columnIndexOfCreateText)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpCreatorAccount: String?
          if (_stmt.isNull(_columnIndexOfCreatorAccount)) {
            _tmpCreatorAccount = null
          } else {
            _tmpCreatorAccount = _stmt.getText(_columnIndexOfCreatorAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpAnchorScope: String
          _tmpAnchorScope = _stmt.getText(_columnIndexOfAnchorScope)
          _result =
              RunMarkRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpText,_tmpDrawing,_tmpCreator,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpCreatedAtMs,_tmpFailed,_tmpTextRevision,_tmpEditText,_tmpEditBaseRevision,_tmpEditId,_tmpEditError,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioParts,_tmpAudioDurationMs,_tmpAudioPreSkipSamples,_tmpAudioStem,_tmpAudioState,_tmpAutoAppended,_tmpCreateText,_tmpPrincipalAccount,_tmpCreatorAccount,_tmpPrincipalVersion,_tmpAnchorScope)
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
   * Returns up to limit marks for owner with dirty=1 and failed=0 whose retryAtMs is at or before
   * now, oldest createdAtMs first. With now=1000, a row with retryAtMs=1000 is included and one
   * with 1001 is not. riderId, sessionId, runId and id break ties so repeated calls return the
   * same order. Principal fields are not filtered here.
   */
  public override suspend fun dirty(
    owner: String,
    now: Long,
    limit: Int,
  ): List<RunMarkRow> {
    // Rows with failed=1 are excluded whatever their retryAtMs, so such a mark is returned here
    // only after a put stores it with failed cleared.
    val _sql: String =
        "SELECT * FROM run_marks_v1 WHERE owner=? AND dirty=1 AND failed=0 AND retryAtMs<=? ORDER BY createdAtMs, riderId, sessionId, runId, id LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // now is compared directly with retryAtMs. The query does not read a clock, so the caller
        // supplies a value in the same unit the rows store.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfDrawing: Int = getColumnIndexOrThrow(_stmt, "drawing")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfTextRevision: Int = getColumnIndexOrThrow(_stmt, "textRevision")
        val _columnIndexOfEditText: Int = getColumnIndexOrThrow(_stmt, "editText")
        val _columnIndexOfEditBaseRevision: Int = getColumnIndexOrThrow(_stmt, "editBaseRevision")
        val _columnIndexOfEditId: Int = getColumnIndexOrThrow(_stmt, "editId")
        val _columnIndexOfEditError: Int = getColumnIndexOrThrow(_stmt, "editError")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioParts: Int = getColumnIndexOrThrow(_stmt, "audioParts")
        val _columnIndexOfAudioDurationMs: Int = getColumnIndexOrThrow(_stmt, "audioDurationMs")
        val _columnIndexOfAudioPreSkipSamples: Int = getColumnIndexOrThrow(_stmt,
            "audioPreSkipSamples")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfAudioState: Int = getColumnIndexOrThrow(_stmt, "audioState")
        val _columnIndexOfAutoAppended: Int = getColumnIndexOrThrow(_stmt, "autoAppended")
        val _columnIndexOfCreateText: Int = getColumnIndexOrThrow(_stmt, "createText")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfCreatorAccount: Int = getColumnIndexOrThrow(_stmt, "creatorAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfAnchorScope: Int = getColumnIndexOrThrow(_stmt, "anchorScope")
        val _result: MutableList<RunMarkRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunMarkRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSourcePtsUs: Long
          _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpDrawing: String?
          if (_stmt.isNull(_columnIndexOfDrawing)) {
            _tmpDrawing = null
          } else {
            _tmpDrawing = _stmt.getText(_columnIndexOfDrawing)
          }
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpFailed: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp_2 != 0
          val _tmpTextRevision: Long
          _tmpTextRevision = _stmt.getLong(_columnIndexOfTextRevision)
          val _tmpEditText: String?
          if (_stmt.isNull(_columnIndexOfEditText)) {
            _tmpEditText = null
          } else {
            _tmpEditText = _stmt.getText(_columnIndexOfEditText)
          }
          val _tmpEditBaseRevision: Long
          _tmpEditBaseRevision = _stmt.getLong(_columnIndexOfEditBaseRevision)
          val _tmpEditId: String?
          if (_stmt.isNull(_columnIndexOfEditId)) {
            _tmpEditId = null
          } else {
            _tmpEditId = _stmt.getText(_columnIndexOfEditId)
          }
          val _tmpEditError: String?
          if (_stmt.isNull(_columnIndexOfEditError)) {
            _tmpEditError = null
          } else {
            _tmpEditError = _stmt.getText(_columnIndexOfEditError)
          }
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioParts: Int
          _tmpAudioParts = _stmt.getLong(_columnIndexOfAudioParts).toInt()
          val _tmpAudioDurationMs: Long
          _tmpAudioDurationMs = _stmt.getLong(_columnIndexOfAudioDurationMs)
          val _tmpAudioPreSkipSamples: Int
          _tmpAudioPreSkipSamples = _stmt.getLong(_columnIndexOfAudioPreSkipSamples).toInt()
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpAudioState: String
          _tmpAudioState = _stmt.getText(_columnIndexOfAudioState)
          val _tmpAutoAppended: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAutoAppended).toInt()
          _tmpAutoAppended = _tmp_3 != 0
          val _tmpCreateText: String?
          if (_stmt.isNull(_columnIndexOfCreateText)) {
            _tmpCreateText = null
          } else {
            _tmpCreateText = _stmt.getText(_columnIndexOfCreateText)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpCreatorAccount: String?
          if (_stmt.isNull(_columnIndexOfCreatorAccount)) {
            _tmpCreatorAccount = null
          } else {
            _tmpCreatorAccount = _stmt.getText(_columnIndexOfCreatorAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpAnchorScope: String
          _tmpAnchorScope = _stmt.getText(_columnIndexOfAnchorScope)
          _item =
              RunMarkRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpText,_tmpDrawing,_tmpCreator,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpCreatedAtMs,_tmpFailed,_tmpTextRevision,_tmpEditText,_tmpEditBaseRevision,_tmpEditId,_tmpEditError,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioParts,_tmpAudioDurationMs,_tmpAudioPreSkipSamples,_tmpAudioStem,_tmpAudioState,_tmpAutoAppended,_tmpCreateText,_tmpPrincipalAccount,_tmpCreatorAccount,_tmpPrincipalVersion,_tmpAnchorScope)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same selection, order and limit as dirty, restricted to rows whose principalAccount
   * and principalVersion equal the given accountId and bindingVersion. Rows whose principalAccount
   * is still NULL never match, so they show up here only after adoptUnbound or a put sets the
   * account.
   */
  public override suspend fun dirtyForPrincipal(
    owner: String,
    now: Long,
    accountId: String,
    bindingVersion: Long,
    limit: Int,
  ): List<RunMarkRow> {
    // principalVersion is compared exactly. A mark bound at an earlier version drops out of this
    // query once the caller passes a newer bindingVersion.
    val _sql: String =
        "SELECT * FROM run_marks_v1 WHERE owner=? AND dirty=1 AND failed=0 AND retryAtMs<=? AND principalAccount=? AND principalVersion=? ORDER BY createdAtMs, riderId, sessionId, runId, id LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, bindingVersion)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfDrawing: Int = getColumnIndexOrThrow(_stmt, "drawing")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfTextRevision: Int = getColumnIndexOrThrow(_stmt, "textRevision")
        val _columnIndexOfEditText: Int = getColumnIndexOrThrow(_stmt, "editText")
        val _columnIndexOfEditBaseRevision: Int = getColumnIndexOrThrow(_stmt, "editBaseRevision")
        val _columnIndexOfEditId: Int = getColumnIndexOrThrow(_stmt, "editId")
        val _columnIndexOfEditError: Int = getColumnIndexOrThrow(_stmt, "editError")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioParts: Int = getColumnIndexOrThrow(_stmt, "audioParts")
        val _columnIndexOfAudioDurationMs: Int = getColumnIndexOrThrow(_stmt, "audioDurationMs")
        val _columnIndexOfAudioPreSkipSamples: Int = getColumnIndexOrThrow(_stmt,
            "audioPreSkipSamples")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfAudioState: Int = getColumnIndexOrThrow(_stmt, "audioState")
        val _columnIndexOfAutoAppended: Int = getColumnIndexOrThrow(_stmt, "autoAppended")
        val _columnIndexOfCreateText: Int = getColumnIndexOrThrow(_stmt, "createText")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfCreatorAccount: Int = getColumnIndexOrThrow(_stmt, "creatorAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfAnchorScope: Int = getColumnIndexOrThrow(_stmt, "anchorScope")
        val _result: MutableList<RunMarkRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunMarkRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSourcePtsUs: Long
          _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpDrawing: String?
          if (_stmt.isNull(_columnIndexOfDrawing)) {
            _tmpDrawing = null
          } else {
            _tmpDrawing = _stmt.getText(_columnIndexOfDrawing)
          }
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpFailed: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp_2 != 0
          val _tmpTextRevision: Long
          _tmpTextRevision = _stmt.getLong(_columnIndexOfTextRevision)
          val _tmpEditText: String?
          if (_stmt.isNull(_columnIndexOfEditText)) {
            _tmpEditText = null
          } else {
            _tmpEditText = _stmt.getText(_columnIndexOfEditText)
          }
          val _tmpEditBaseRevision: Long
          _tmpEditBaseRevision = _stmt.getLong(_columnIndexOfEditBaseRevision)
          val _tmpEditId: String?
          if (_stmt.isNull(_columnIndexOfEditId)) {
            _tmpEditId = null
          } else {
            _tmpEditId = _stmt.getText(_columnIndexOfEditId)
          }
          val _tmpEditError: String?
          if (_stmt.isNull(_columnIndexOfEditError)) {
            _tmpEditError = null
          } else {
            _tmpEditError = _stmt.getText(_columnIndexOfEditError)
          }
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioParts: Int
          _tmpAudioParts = _stmt.getLong(_columnIndexOfAudioParts).toInt()
          val _tmpAudioDurationMs: Long
          _tmpAudioDurationMs = _stmt.getLong(_columnIndexOfAudioDurationMs)
          val _tmpAudioPreSkipSamples: Int
          _tmpAudioPreSkipSamples = _stmt.getLong(_columnIndexOfAudioPreSkipSamples).toInt()
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpAudioState: String
          _tmpAudioState = _stmt.getText(_columnIndexOfAudioState)
          val _tmpAutoAppended: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAutoAppended).toInt()
          _tmpAutoAppended = _tmp_3 != 0
          val _tmpCreateText: String?
          if (_stmt.isNull(_columnIndexOfCreateText)) {
            _tmpCreateText = null
          } else {
            _tmpCreateText = _stmt.getText(_columnIndexOfCreateText)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpCreatorAccount: String?
          if (_stmt.isNull(_columnIndexOfCreatorAccount)) {
            _tmpCreatorAccount = null
          } else {
            _tmpCreatorAccount = _stmt.getText(_columnIndexOfCreatorAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpAnchorScope: String
          _tmpAnchorScope = _stmt.getText(_columnIndexOfAnchorScope)
          _item =
              RunMarkRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpText,_tmpDrawing,_tmpCreator,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpCreatedAtMs,_tmpFailed,_tmpTextRevision,_tmpEditText,_tmpEditBaseRevision,_tmpEditId,_tmpEditError,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioParts,_tmpAudioDurationMs,_tmpAudioPreSkipSamples,_tmpAudioStem,_tmpAudioState,_tmpAutoAppended,_tmpCreateText,_tmpPrincipalAccount,_tmpCreatorAccount,_tmpPrincipalVersion,_tmpAnchorScope)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of every mark for owner with no status filter. Unlike marksChanged, it sorts
   * by the identifying columns riderId, sessionId, runId and id rather than by sourcePtsUs.
   */
  public override suspend fun all(owner: String): List<RunMarkRow> {
    val _sql: String =
        "SELECT * FROM run_marks_v1 WHERE owner=? ORDER BY riderId, sessionId, runId, id"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfDrawing: Int = getColumnIndexOrThrow(_stmt, "drawing")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfTextRevision: Int = getColumnIndexOrThrow(_stmt, "textRevision")
        val _columnIndexOfEditText: Int = getColumnIndexOrThrow(_stmt, "editText")
        val _columnIndexOfEditBaseRevision: Int = getColumnIndexOrThrow(_stmt, "editBaseRevision")
        val _columnIndexOfEditId: Int = getColumnIndexOrThrow(_stmt, "editId")
        val _columnIndexOfEditError: Int = getColumnIndexOrThrow(_stmt, "editError")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioParts: Int = getColumnIndexOrThrow(_stmt, "audioParts")
        val _columnIndexOfAudioDurationMs: Int = getColumnIndexOrThrow(_stmt, "audioDurationMs")
        val _columnIndexOfAudioPreSkipSamples: Int = getColumnIndexOrThrow(_stmt,
            "audioPreSkipSamples")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfAudioState: Int = getColumnIndexOrThrow(_stmt, "audioState")
        val _columnIndexOfAutoAppended: Int = getColumnIndexOrThrow(_stmt, "autoAppended")
        val _columnIndexOfCreateText: Int = getColumnIndexOrThrow(_stmt, "createText")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfCreatorAccount: Int = getColumnIndexOrThrow(_stmt, "creatorAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfAnchorScope: Int = getColumnIndexOrThrow(_stmt, "anchorScope")
        val _result: MutableList<RunMarkRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunMarkRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSourcePtsUs: Long
          _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpDrawing: String?
          if (_stmt.isNull(_columnIndexOfDrawing)) {
            _tmpDrawing = null
          } else {
            _tmpDrawing = _stmt.getText(_columnIndexOfDrawing)
          }
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpFailed: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp_2 != 0
          val _tmpTextRevision: Long
          _tmpTextRevision = _stmt.getLong(_columnIndexOfTextRevision)
          val _tmpEditText: String?
          if (_stmt.isNull(_columnIndexOfEditText)) {
            _tmpEditText = null
          } else {
            _tmpEditText = _stmt.getText(_columnIndexOfEditText)
          }
          val _tmpEditBaseRevision: Long
          _tmpEditBaseRevision = _stmt.getLong(_columnIndexOfEditBaseRevision)
          val _tmpEditId: String?
          if (_stmt.isNull(_columnIndexOfEditId)) {
            _tmpEditId = null
          } else {
            _tmpEditId = _stmt.getText(_columnIndexOfEditId)
          }
          val _tmpEditError: String?
          if (_stmt.isNull(_columnIndexOfEditError)) {
            _tmpEditError = null
          } else {
            _tmpEditError = _stmt.getText(_columnIndexOfEditError)
          }
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioParts: Int
          _tmpAudioParts = _stmt.getLong(_columnIndexOfAudioParts).toInt()
          val _tmpAudioDurationMs: Long
          _tmpAudioDurationMs = _stmt.getLong(_columnIndexOfAudioDurationMs)
          val _tmpAudioPreSkipSamples: Int
          _tmpAudioPreSkipSamples = _stmt.getLong(_columnIndexOfAudioPreSkipSamples).toInt()
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpAudioState: String
          _tmpAudioState = _stmt.getText(_columnIndexOfAudioState)
          val _tmpAutoAppended: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfAutoAppended).toInt()
          _tmpAutoAppended = _tmp_3 != 0
          val _tmpCreateText: String?
          if (_stmt.isNull(_columnIndexOfCreateText)) {
            _tmpCreateText = null
          } else {
            _tmpCreateText = _stmt.getText(_columnIndexOfCreateText)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpCreatorAccount: String?
          if (_stmt.isNull(_columnIndexOfCreatorAccount)) {
            _tmpCreatorAccount = null
          } else {
            _tmpCreatorAccount = _stmt.getText(_columnIndexOfCreatorAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpAnchorScope: String
          _tmpAnchorScope = _stmt.getText(_columnIndexOfAnchorScope)
          _item =
              RunMarkRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpText,_tmpDrawing,_tmpCreator,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpCreatedAtMs,_tmpFailed,_tmpTextRevision,_tmpEditText,_tmpEditBaseRevision,_tmpEditId,_tmpEditError,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioParts,_tmpAudioDurationMs,_tmpAudioPreSkipSamples,_tmpAudioStem,_tmpAudioState,_tmpAutoAppended,_tmpCreateText,_tmpPrincipalAccount,_tmpCreatorAccount,_tmpPrincipalVersion,_tmpAnchorScope)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all of owner's marks, including deleted, dirty, failed and seq 0 ones. livePulledCount
   * is the narrower count.
   */
  public override suspend fun rowCount(owner: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM run_marks_v1 WHERE owner=?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * For each of owner's marks, sums the byte lengths of text, createText, editText and drawing;
   * each nullable one counts 0 when NULL. Example under UTF-8: text 'hi', createText NULL,
   * editText 'hey' and drawing NULL give 2+0+3+0 = 5 for that row. audioBytes is not part of the
   * sum. The result is 0 when owner has no rows.
   */
  public override suspend fun contentBytes(owner: String): Long {
    // text is left unwrapped because it is bound from a non-null field. The three nullable columns
    // are wrapped in COALESCE so that a single NULL does not make the row's sum NULL and drop the
    // whole row from SUM.
    val _sql: String =
        "SELECT COALESCE(SUM(LENGTH(CAST(text AS BLOB)) + COALESCE(LENGTH(CAST(createText AS BLOB)),0) + COALESCE(LENGTH(CAST(editText AS BLOB)),0) + COALESCE(LENGTH(CAST(drawing AS BLOB)), 0)), 0) FROM run_marks_v1 WHERE owner=?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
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
   * Reads owner's cursor row, or returns null if putCursor has not stored one. The SQL has no
   * ORDER BY and only the first matching row is mapped.
   */
  public override suspend fun cursor(owner: String): RunMarksCursorRow? {
    val _sql: String = "SELECT * FROM run_marks_cursor_v1 WHERE owner=?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfResetAtMs: Int = getColumnIndexOrThrow(_stmt, "resetAtMs")
        val _columnIndexOfReplayOwed: Int = getColumnIndexOrThrow(_stmt, "replayOwed")
        val _result: RunMarksCursorRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpResetAtMs: Long
          _tmpResetAtMs = _stmt.getLong(_columnIndexOfResetAtMs)
          val _tmpReplayOwed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfReplayOwed).toInt()
          _tmpReplayOwed = _tmp != 0
          _result =
              RunMarksCursorRow(_tmpOwner,_tmpSeq,_tmpGeneration,_tmpResetAtMs,_tmpReplayOwed)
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
   * Assigns accountId at bindingVersion to owner's own marks that have seq 0, dirty 1 and a NULL
   * principalAccount. It sets principalAccount and principalVersion, and fills creatorAccount only
   * where that column is still NULL. It returns the number of rows changed. Repeating the same
   * call returns 0, because rows already matched no longer have a NULL principalAccount.
   */
  public override suspend fun adoptUnbound(
    owner: String,
    accountId: String,
    bindingVersion: Long,
  ): Int {
    // COALESCE(creatorAccount, ?) keeps any existing value. A row with creatorAccount 'x' keeps
    // 'x' when accountId is 'y', while a NULL creatorAccount becomes 'y'.
    val _sql: String =
        "UPDATE run_marks_v1 SET principalAccount=?, creatorAccount=COALESCE(creatorAccount,?), principalVersion=? WHERE owner=? AND creator=? AND principalAccount IS NULL AND seq=0 AND dirty=1"
    // The UPDATE and the changed-row count read after it run in one write transaction on the same
    // connection, with nothing else in between.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // accountId is bound twice, at positions 1 and 2. owner is bound at 4 for the owner column
        // and at 5 for the creator column, so only rows whose creator equals owner are updated.
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, bindingVersion)
        _argIndex = 4
        _stmt.bindText(_argIndex, owner)
        _argIndex = 5
        _stmt.bindText(_argIndex, owner)
        // step() runs the UPDATE to completion. It produces no result row.
        _stmt.step()
        // Reads how many rows the UPDATE changed on this connection and returns that count as the
        // method's result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one mark by its five identifying columns inside a write transaction. No matching row
   * is not an error, and the call simply changes nothing.
   */
  public override suspend fun delete(
    owner: String,
    riderId: String,
    sessionId: String,
    runId: String,
    id: String,
  ): Unit {
    val _sql: String =
        "DELETE FROM run_marks_v1 WHERE owner=? AND riderId=? AND sessionId=? AND runId=? AND id=?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        // The result of step() is not read and no count is returned, so the caller cannot tell
        // whether a row was removed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every mark of one run for owner in a single statement, including tombstones and unsent
   * marks. Marks of other runs in the same session remain.
   */
  public override suspend fun deleteOfRun(
    owner: String,
    riderId: String,
    sessionId: String,
    runId: String,
  ): Unit {
    val _sql: String =
        "DELETE FROM run_marks_v1 WHERE owner=? AND riderId=? AND sessionId=? AND runId=?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes up to limit of owner's marks that have deleted=1, dirty=0 and failed=0, lowest seq
   * first, and returns how many were removed. Example: with such rows at seq 3, 8 and 12 and limit
   * 2, the rows at 3 and 8 go and the result is 2. Tombstones that are dirty or failed are never
   * removed here.
   */
  public override suspend fun pruneSettledTombstones(owner: String, limit: Int): Int {
    // A standard SQLite DELETE does not accept ORDER BY or LIMIT, so the subquery chooses the
    // rowids to remove. This relies on run_marks_v1 having rowids.
    val _sql: String =
        "DELETE FROM run_marks_v1 WHERE rowid IN (SELECT rowid FROM run_marks_v1 WHERE owner=? AND deleted=1 AND dirty=0 AND failed=0 ORDER BY seq LIMIT ?)"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        _stmt.step()
        // Returns the number of rows the DELETE changed, which is at most limit.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns the list of type converter classes the DAO needs from Room. The
   * list is empty because every column maps to text, a long, or a boolean stored as 0 or 1.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
