/*
 * Stores and reads per-owner sync rows and one cursor row per owner in SQLite through the Room
 * runtime, and reads single rows from a note-editor table that nothing here writes. Each query
 * method prepares one statement on a connection lent by performSuspending or createFlow, binds
 * arguments by 1-based position, steps it and closes it in a finally block. Writes run with
 * read-only false inside a transaction, while reads run read-only outside one. observeRows re-runs
 * its query whenever the sync table is invalidated. Booleans are written as 1 or 0 and read back
 * as true when non-zero, and nullable fields map to SQL NULL in both directions.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds the database and two insert adapters and no other state, so concurrent calls share only
 * the database. The adapters are built once in init and reused by put and putCursor. Every other
 * method prepares, binds and closes its own statement, so nothing is carried from one call to the
 * next.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_ELSE_IN_WHEN")
public class ClipMetadataDao_Impl(
  __db: RoomDatabase,
) : ClipMetadataDao {
  /**
   * The database whose connections every method borrows. observeRows also relies on its
   * invalidation tracking to know when to re-query.
   */
  private val __db: RoomDatabase

  /**
   * Upserts whole sync rows. Binding is purely positional, so the 14 names in its column list and
   * the indices used in bind must stay in the same order.
   */
  private val __insertAdapterOfClipMetadataSyncRow: EntityInsertAdapter<ClipMetadataSyncRow>

  /**
   * Upserts cursor rows. Its five column names and bind indices 1 to 5 must stay aligned in the
   * same way.
   */
  private val __insertAdapterOfClipMetadataCursorRow: EntityInsertAdapter<ClipMetadataCursorRow>

  init {
    // The constructor parameter has the same name as the field, so the assignment needs the
    // explicit this.
    this.__db = __db
    this.__insertAdapterOfClipMetadataSyncRow = object : EntityInsertAdapter<ClipMetadataSyncRow>() {
      // OR REPLACE means a row that collides with an existing one on its primary key or a unique
      // constraint deletes the old row first. put therefore overwrites the whole row instead of
      // failing, and nothing is merged from the old values.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `clip_metadata_sync_v1` (`owner`,`sessionId`,`runId`,`item`,`seq`,`dirty`,`rev`,`retryAtMs`,`bootstrap`,`retainedValueJson`,`principalAccount`,`principalBindingVersion`,`conflictError`,`receiptJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Non-null text and integer fields are bound directly. The five nullable fields at indices
      // 10 to 14 each bind NULL when absent, so the column holds SQL NULL and the readers below
      // turn it back into Kotlin null.
      protected override fun bind(statement: SQLiteStatement, entity: ClipMetadataSyncRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.item)
        statement.bindLong(5, entity.seq)
        // dirty is stored as 1 for true and 0 for false. dirty and dirtyAfter filter on dirty=1,
        // so any other encoding would hide rows from both queries.
        val _tmp: Int = if (entity.dirty) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.rev)
        statement.bindLong(8, entity.retryAtMs)
        // bootstrap uses the same 1/0 encoding. The readers treat any non-zero value as true.
        val _tmp_1: Int = if (entity.bootstrap) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        val _tmpRetainedValueJson: String? = entity.retainedValueJson
        if (_tmpRetainedValueJson == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRetainedValueJson)
        }
        val _tmpPrincipalAccount: String? = entity.principalAccount
        if (_tmpPrincipalAccount == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpPrincipalAccount)
        }
        // A null binding version writes SQL NULL. The readers check isNull before getLong, so null
        // comes back as null rather than as 0.
        val _tmpPrincipalBindingVersion: Long? = entity.principalBindingVersion
        if (_tmpPrincipalBindingVersion == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpPrincipalBindingVersion)
        }
        val _tmpConflictError: String? = entity.conflictError
        if (_tmpConflictError == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpConflictError)
        }
        val _tmpReceiptJson: String? = entity.receiptJson
        if (_tmpReceiptJson == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpReceiptJson)
        }
      }
    }
    this.__insertAdapterOfClipMetadataCursorRow = object : EntityInsertAdapter<ClipMetadataCursorRow>() {
      // Same replace-on-conflict behaviour as the sync adapter: putCursor overwrites any cursor
      // row it collides with.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `clip_metadata_cursor_v1` (`owner`,`accountId`,`seq`,`generation`,`replayOwed`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClipMetadataCursorRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.accountId)
        statement.bindLong(3, entity.seq)
        statement.bindLong(4, entity.generation)
        // replayOwed is encoded as 1 or 0. cursor reads it back as true when the stored value is
        // non-zero.
        val _tmp: Int = if (entity.replayOwed) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
  }

  /**
   * Runs the adapter's insert inside a write transaction (read-only false, in-transaction true).
   * The adapter prepares the INSERT OR REPLACE, binds all 14 fields of row and steps it once.
   */
  public override suspend fun put(row: ClipMetadataSyncRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClipMetadataSyncRow.insert(_connection, row)
  }

  /**
   * Writes one cursor row inside a write transaction. The row replaces whichever stored row it
   * conflicts with.
   */
  public override suspend fun putCursor(row: ClipMetadataCursorRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClipMetadataCursorRow.insert(_connection, row)
  }

  /**
   * Looks up a sync row by owner, sessionId, runId and item. Returns null when nothing matches.
   * Only the first result row is read, so if several rows matched, the extra ones would be
   * ignored.
   */
  public override suspend fun sync(
    owner: String,
    sessionId: String,
    runId: String,
    item: String,
  ): ClipMetadataSyncRow? {
    val _sql: String = "SELECT * FROM clip_metadata_sync_v1 WHERE owner=? AND sessionId=? AND runId=? AND item=?"
    // Read-only connection with no transaction. The lambda's last expression becomes the
    // function's return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _argIndex = 4
        _stmt.bindText(_argIndex, item)
        // Column positions are looked up by name once, before stepping, so the row mapping does
        // not depend on the column order SELECT * produces. getColumnIndexOrThrow throws if the
        // table lacks any of these columns.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfItem: Int = getColumnIndexOrThrow(_stmt, "item")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfRev: Int = getColumnIndexOrThrow(_stmt, "rev")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfBootstrap: Int = getColumnIndexOrThrow(_stmt, "bootstrap")
        val _columnIndexOfRetainedValueJson: Int = getColumnIndexOrThrow(_stmt, "retainedValueJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalBindingVersion: Int = getColumnIndexOrThrow(_stmt, "principalBindingVersion")
        val _columnIndexOfConflictError: Int = getColumnIndexOrThrow(_stmt, "conflictError")
        val _columnIndexOfReceiptJson: Int = getColumnIndexOrThrow(_stmt, "receiptJson")
        val _result: ClipMetadataSyncRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpItem: String
          _tmpItem = _stmt.getText(_columnIndexOfItem)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          val _tmp: Int
          // The integer is read as a Long, narrowed to Int and compared with 0. A stored 1 gives
          // true and a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          val _tmpRev: Long
          _tmpRev = _stmt.getLong(_columnIndexOfRev)
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpBootstrap: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBootstrap).toInt()
          _tmpBootstrap = _tmp_1 != 0
          val _tmpRetainedValueJson: String?
          if (_stmt.isNull(_columnIndexOfRetainedValueJson)) {
            _tmpRetainedValueJson = null
          } else {
            _tmpRetainedValueJson = _stmt.getText(_columnIndexOfRetainedValueJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfPrincipalBindingVersion)) {
            _tmpPrincipalBindingVersion = null
          } else {
            _tmpPrincipalBindingVersion = _stmt.getLong(_columnIndexOfPrincipalBindingVersion)
          }
          val _tmpConflictError: String?
          if (_stmt.isNull(_columnIndexOfConflictError)) {
            _tmpConflictError = null
          } else {
            _tmpConflictError = _stmt.getText(_columnIndexOfConflictError)
          }
          val _tmpReceiptJson: String?
          if (_stmt.isNull(_columnIndexOfReceiptJson)) {
            _tmpReceiptJson = null
          } else {
            _tmpReceiptJson = _stmt.getText(_columnIndexOfReceiptJson)
          }
          // The constructor takes its arguments in the row class's parameter order. Reordering
          // that class's parameters requires reordering this call.
          _result = ClipMetadataSyncRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpItem,_tmpSeq,_tmpDirty,_tmpRev,_tmpRetryAtMs,_tmpBootstrap,_tmpRetainedValueJson,_tmpPrincipalAccount,_tmpPrincipalBindingVersion,_tmpConflictError,_tmpReceiptJson)
        } else {
          _result = null
        }
        _result
      } finally {
        // Runs even when binding, column lookup or stepping throws, so the prepared statement is
        // always released.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first page of an owner's rows that are dirty and due for retry, in key order. The
   * result is an empty list, never null, when none qualify.
   */
  public override suspend fun dirty(
    owner: String,
    now: Long,
    limit: Int,
  ): List<ClipMetadataSyncRow> {
    // A row is due when retryAtMs is at or before now. With retryAtMs 5000, the row is returned
    // for now=5000 but not for now=4999, and a row with retryAtMs 0 qualifies for any now of 0 or
    // more. The ORDER BY uses the same tuple that dirtyAfter compares against, so a page's last
    // row can seed the next page. SQLite returns nothing for LIMIT 0 and applies no limit for a
    // negative value.
    val _sql: String = "SELECT * FROM clip_metadata_sync_v1 WHERE owner=? AND dirty=1 AND retryAtMs<=? ORDER BY sessionId, runId, item LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        // The Int limit is widened because integer parameters are bound through bindLong.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfItem: Int = getColumnIndexOrThrow(_stmt, "item")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfRev: Int = getColumnIndexOrThrow(_stmt, "rev")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfBootstrap: Int = getColumnIndexOrThrow(_stmt, "bootstrap")
        val _columnIndexOfRetainedValueJson: Int = getColumnIndexOrThrow(_stmt, "retainedValueJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalBindingVersion: Int = getColumnIndexOrThrow(_stmt, "principalBindingVersion")
        val _columnIndexOfConflictError: Int = getColumnIndexOrThrow(_stmt, "conflictError")
        val _columnIndexOfReceiptJson: Int = getColumnIndexOrThrow(_stmt, "receiptJson")
        val _result: MutableList<ClipMetadataSyncRow> = mutableListOf()
        // Steps until no row remains, adding one mapped row per step. With no matches the loop
        // never runs and the empty list is returned.
        while (_stmt.step()) {
          val _item: ClipMetadataSyncRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpItem: String
          _tmpItem = _stmt.getText(_columnIndexOfItem)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          val _tmpRev: Long
          _tmpRev = _stmt.getLong(_columnIndexOfRev)
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpBootstrap: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBootstrap).toInt()
          _tmpBootstrap = _tmp_1 != 0
          val _tmpRetainedValueJson: String?
          if (_stmt.isNull(_columnIndexOfRetainedValueJson)) {
            _tmpRetainedValueJson = null
          } else {
            _tmpRetainedValueJson = _stmt.getText(_columnIndexOfRetainedValueJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfPrincipalBindingVersion)) {
            _tmpPrincipalBindingVersion = null
          } else {
            _tmpPrincipalBindingVersion = _stmt.getLong(_columnIndexOfPrincipalBindingVersion)
          }
          val _tmpConflictError: String?
          if (_stmt.isNull(_columnIndexOfConflictError)) {
            _tmpConflictError = null
          } else {
            _tmpConflictError = _stmt.getText(_columnIndexOfConflictError)
          }
          val _tmpReceiptJson: String?
          if (_stmt.isNull(_columnIndexOfReceiptJson)) {
            _tmpReceiptJson = null
          } else {
            _tmpReceiptJson = _stmt.getText(_columnIndexOfReceiptJson)
          }
          _item = ClipMetadataSyncRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpItem,_tmpSeq,_tmpDirty,_tmpRev,_tmpRetryAtMs,_tmpBootstrap,_tmpRetainedValueJson,_tmpPrincipalAccount,_tmpPrincipalBindingVersion,_tmpConflictError,_tmpReceiptJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Continues a page walk started by dirty. It takes the sessionId, runId and item of the previous
   * page's last row and applies the same owner, dirty and retry filters and the same order. For
   * example, after ("s1","r2","i3") it can return ("s1","r2","i4"), ("s1","r3","a") and
   * ("s2","r0","a"), but not ("s1","r2","i3") itself or ("s1","r1","z"). Rows written between
   * calls may shift which rows later pages contain.
   */
  public override suspend fun dirtyAfter(
    owner: String,
    now: Long,
    afterSession: String,
    afterRun: String,
    afterItem: String,
    limit: Int,
  ): List<ClipMetadataSyncRow> {
    // Only rows ordered strictly after (afterSession, afterRun, afterItem) by (sessionId, runId, item).
    val _sql: String = "SELECT * FROM clip_metadata_sync_v1 WHERE owner=? AND dirty=1 AND retryAtMs<=? AND (sessionId > ? OR (sessionId = ? AND runId > ?) OR (sessionId = ? AND runId = ? AND item > ?)) ORDER BY sessionId, runId, item LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        // Placeholders 3 to 8 take afterSession, afterSession, afterRun, afterSession, afterRun
        // and afterItem in that order, one group per OR branch of the tuple comparison. Swapping
        // any pair changes which rows count as after the key.
        _argIndex = 3
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 4
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 5
        _stmt.bindText(_argIndex, afterRun)
        _argIndex = 6
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 7
        _stmt.bindText(_argIndex, afterRun)
        _argIndex = 8
        _stmt.bindText(_argIndex, afterItem)
        // The limit is the ninth and last placeholder, after the six key values.
        _argIndex = 9
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfItem: Int = getColumnIndexOrThrow(_stmt, "item")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfRev: Int = getColumnIndexOrThrow(_stmt, "rev")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfBootstrap: Int = getColumnIndexOrThrow(_stmt, "bootstrap")
        val _columnIndexOfRetainedValueJson: Int = getColumnIndexOrThrow(_stmt, "retainedValueJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalBindingVersion: Int = getColumnIndexOrThrow(_stmt, "principalBindingVersion")
        val _columnIndexOfConflictError: Int = getColumnIndexOrThrow(_stmt, "conflictError")
        val _columnIndexOfReceiptJson: Int = getColumnIndexOrThrow(_stmt, "receiptJson")
        // Each qualifying row is mapped exactly as in dirty. The list follows the ORDER BY, so its
        // last element is the key for the next dirtyAfter call.
        val _result: MutableList<ClipMetadataSyncRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClipMetadataSyncRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpItem: String
          _tmpItem = _stmt.getText(_columnIndexOfItem)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          val _tmpRev: Long
          _tmpRev = _stmt.getLong(_columnIndexOfRev)
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpBootstrap: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBootstrap).toInt()
          _tmpBootstrap = _tmp_1 != 0
          val _tmpRetainedValueJson: String?
          if (_stmt.isNull(_columnIndexOfRetainedValueJson)) {
            _tmpRetainedValueJson = null
          } else {
            _tmpRetainedValueJson = _stmt.getText(_columnIndexOfRetainedValueJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfPrincipalBindingVersion)) {
            _tmpPrincipalBindingVersion = null
          } else {
            _tmpPrincipalBindingVersion = _stmt.getLong(_columnIndexOfPrincipalBindingVersion)
          }
          val _tmpConflictError: String?
          if (_stmt.isNull(_columnIndexOfConflictError)) {
            _tmpConflictError = null
          } else {
            _tmpConflictError = _stmt.getText(_columnIndexOfConflictError)
          }
          val _tmpReceiptJson: String?
          if (_stmt.isNull(_columnIndexOfReceiptJson)) {
            _tmpReceiptJson = null
          } else {
            _tmpReceiptJson = _stmt.getText(_columnIndexOfReceiptJson)
          }
          _item = ClipMetadataSyncRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpItem,_tmpSeq,_tmpDirty,_tmpRev,_tmpRetryAtMs,_tmpBootstrap,_tmpRetainedValueJson,_tmpPrincipalAccount,_tmpPrincipalBindingVersion,_tmpConflictError,_tmpReceiptJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs the query when collected and again each time Room reports a change to
   * clip_metadata_sync_v1, emitting a fresh full list every time. The query has no ORDER BY, so
   * the order of rows within a list is whatever SQLite returns.
   */
  public override fun observeRows(owner: String): Flow<List<ClipMetadataSyncRow>> {
    val _sql: String = "SELECT * FROM clip_metadata_sync_v1 WHERE owner=?"
    // Only clip_metadata_sync_v1 is watched, and invalidation works per table. A write for any
    // owner therefore re-runs this query, while changes to the cursor or note-editor tables do
    // not. The false argument runs each query without a transaction.
    return createFlow(__db, false, arrayOf("clip_metadata_sync_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfItem: Int = getColumnIndexOrThrow(_stmt, "item")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfRev: Int = getColumnIndexOrThrow(_stmt, "rev")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfBootstrap: Int = getColumnIndexOrThrow(_stmt, "bootstrap")
        val _columnIndexOfRetainedValueJson: Int = getColumnIndexOrThrow(_stmt, "retainedValueJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalBindingVersion: Int = getColumnIndexOrThrow(_stmt, "principalBindingVersion")
        val _columnIndexOfConflictError: Int = getColumnIndexOrThrow(_stmt, "conflictError")
        val _columnIndexOfReceiptJson: Int = getColumnIndexOrThrow(_stmt, "receiptJson")
        // Each emission builds a new list. Rows from earlier emissions are not updated in place.
        val _result: MutableList<ClipMetadataSyncRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClipMetadataSyncRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpItem: String
          _tmpItem = _stmt.getText(_columnIndexOfItem)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          val _tmpRev: Long
          _tmpRev = _stmt.getLong(_columnIndexOfRev)
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpBootstrap: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBootstrap).toInt()
          _tmpBootstrap = _tmp_1 != 0
          val _tmpRetainedValueJson: String?
          if (_stmt.isNull(_columnIndexOfRetainedValueJson)) {
            _tmpRetainedValueJson = null
          } else {
            _tmpRetainedValueJson = _stmt.getText(_columnIndexOfRetainedValueJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfPrincipalBindingVersion)) {
            _tmpPrincipalBindingVersion = null
          } else {
            _tmpPrincipalBindingVersion = _stmt.getLong(_columnIndexOfPrincipalBindingVersion)
          }
          val _tmpConflictError: String?
          if (_stmt.isNull(_columnIndexOfConflictError)) {
            _tmpConflictError = null
          } else {
            _tmpConflictError = _stmt.getText(_columnIndexOfConflictError)
          }
          val _tmpReceiptJson: String?
          if (_stmt.isNull(_columnIndexOfReceiptJson)) {
            _tmpReceiptJson = null
          } else {
            _tmpReceiptJson = _stmt.getText(_columnIndexOfReceiptJson)
          }
          _item = ClipMetadataSyncRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpItem,_tmpSeq,_tmpDirty,_tmpRev,_tmpRetryAtMs,_tmpBootstrap,_tmpRetainedValueJson,_tmpPrincipalAccount,_tmpPrincipalBindingVersion,_tmpConflictError,_tmpReceiptJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-time snapshot of the same query observeRows watches. It has no ORDER BY and returns an
   * empty list when the owner has no rows.
   */
  public override suspend fun all(owner: String): List<ClipMetadataSyncRow> {
    val _sql: String = "SELECT * FROM clip_metadata_sync_v1 WHERE owner=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfItem: Int = getColumnIndexOrThrow(_stmt, "item")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfRev: Int = getColumnIndexOrThrow(_stmt, "rev")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfBootstrap: Int = getColumnIndexOrThrow(_stmt, "bootstrap")
        val _columnIndexOfRetainedValueJson: Int = getColumnIndexOrThrow(_stmt, "retainedValueJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalBindingVersion: Int = getColumnIndexOrThrow(_stmt, "principalBindingVersion")
        val _columnIndexOfConflictError: Int = getColumnIndexOrThrow(_stmt, "conflictError")
        val _columnIndexOfReceiptJson: Int = getColumnIndexOrThrow(_stmt, "receiptJson")
        val _result: MutableList<ClipMetadataSyncRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ClipMetadataSyncRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpItem: String
          _tmpItem = _stmt.getText(_columnIndexOfItem)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          val _tmpRev: Long
          _tmpRev = _stmt.getLong(_columnIndexOfRev)
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpBootstrap: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBootstrap).toInt()
          _tmpBootstrap = _tmp_1 != 0
          val _tmpRetainedValueJson: String?
          if (_stmt.isNull(_columnIndexOfRetainedValueJson)) {
            _tmpRetainedValueJson = null
          } else {
            _tmpRetainedValueJson = _stmt.getText(_columnIndexOfRetainedValueJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfPrincipalBindingVersion)) {
            _tmpPrincipalBindingVersion = null
          } else {
            _tmpPrincipalBindingVersion = _stmt.getLong(_columnIndexOfPrincipalBindingVersion)
          }
          val _tmpConflictError: String?
          if (_stmt.isNull(_columnIndexOfConflictError)) {
            _tmpConflictError = null
          } else {
            _tmpConflictError = _stmt.getText(_columnIndexOfConflictError)
          }
          val _tmpReceiptJson: String?
          if (_stmt.isNull(_columnIndexOfReceiptJson)) {
            _tmpReceiptJson = null
          } else {
            _tmpReceiptJson = _stmt.getText(_columnIndexOfReceiptJson)
          }
          _item = ClipMetadataSyncRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpItem,_tmpSeq,_tmpDirty,_tmpRev,_tmpRetryAtMs,_tmpBootstrap,_tmpRetainedValueJson,_tmpPrincipalAccount,_tmpPrincipalBindingVersion,_tmpConflictError,_tmpReceiptJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads from clip_note_editors_v1, which no method here writes, matching on owner, sessionId and
   * runId. Returns the first matching row, or null when none exists.
   */
  public override suspend fun sourceNoteEditor(
    owner: String,
    sessionId: String,
    runId: String,
  ): ClipNoteEditorRow? {
    val _sql: String = "SELECT * FROM clip_note_editors_v1 WHERE owner=? AND sessionId=? AND runId=?"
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
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfAtMs: Int = getColumnIndexOrThrow(_stmt, "atMs")
        // Only one step is taken, so at most one editor row is mapped.
        val _result: ClipNoteEditorRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpAtMs: Long
          _tmpAtMs = _stmt.getLong(_columnIndexOfAtMs)
          _result = ClipNoteEditorRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpDeviceId,_tmpAtMs)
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
   * Returns the owner's cursor row, or null when none has been stored through putCursor. Only the
   * first matching row is read.
   */
  public override suspend fun cursor(owner: String): ClipMetadataCursorRow? {
    val _sql: String = "SELECT * FROM clip_metadata_cursor_v1 WHERE owner=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfReplayOwed: Int = getColumnIndexOrThrow(_stmt, "replayOwed")
        val _result: ClipMetadataCursorRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpReplayOwed: Boolean
          val _tmp: Int
          // replayOwed is true when the stored integer is non-zero, matching the 1/0 written by
          // the cursor adapter.
          _tmp = _stmt.getLong(_columnIndexOfReplayOwed).toInt()
          _tmpReplayOwed = _tmp != 0
          _result = ClipMetadataCursorRow(_tmpOwner,_tmpAccountId,_tmpSeq,_tmpGeneration,_tmpReplayOwed)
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
   * Marks an owner's sync rows as needing to be sent again from the start. Rows of other owners
   * are not touched.
   */
  public override suspend fun resetAll(owner: String) {
    // Every matching row gets dirty=1, seq=0 and retryAtMs=0, so dirty returns it for any now of 0
    // or more, and its rev is incremented, for example from 4 to 5. A title row that is already
    // clean (dirty=0) is skipped. A title row that is still dirty is reset like every other row.
    val _sql: String = "UPDATE clip_metadata_sync_v1 SET dirty=1, seq=0, rev=rev+1, retryAtMs=0 WHERE owner=? AND (item<>'title' OR dirty=1)"
    // The UPDATE runs inside a write transaction, so either all matching rows change or none do.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // One step executes the UPDATE. No rows come back and the number of affected rows is not
        // reported to the caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every item row of one run for the owner. Matching nothing is not an error. The cursor
   * and note-editor tables are left unchanged.
   */
  public override suspend fun deleteOfRun(
    owner: String,
    sessionId: String,
    runId: String,
  ) {
    val _sql: String = "DELETE FROM clip_metadata_sync_v1 WHERE owner=? AND sessionId=? AND runId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        // One step executes the DELETE inside the write transaction opened by performSuspending.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the single sync row identified by all four key values. Calling it for a row that does
   * not exist changes nothing.
   */
  public override suspend fun delete(
    owner: String,
    sessionId: String,
    runId: String,
    item: String,
  ) {
    val _sql: String = "DELETE FROM clip_metadata_sync_v1 WHERE owner=? AND sessionId=? AND runId=? AND item=?"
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
        _stmt.bindText(_argIndex, item)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column here is read and written directly as text or
     * integer, so no type converter class is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
