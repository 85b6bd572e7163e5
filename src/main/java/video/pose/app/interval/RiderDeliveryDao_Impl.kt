/*
 * Keeps the rider_delivery_ledger_v2 SQLite table through Room, as the implementation of
 * RiderDeliveryDao. An insert adapter writes whole RiderDeliveryLedgerRow values. Two UPDATE
 * methods move a row, found by sessionId, runId, commandId and targetCameraId, to ACCEPTED or
 * REJECTED, and the other methods read rows back in ordinal order for paging, lookup and pending
 * checks. Every suspending read runs through performSuspending as a read-only call outside a
 * transaction, while insert and both updates run as writes inside a transaction; rowCount returns
 * a Flow that Room re-runs when the table changes. Every prepared statement is closed in a finally
 * block, so a failing bind or step still releases it.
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

/**
 * The only state shared by all methods is the RoomDatabase passed to the constructor and the
 * insert adapter built from it in init; no method keeps results or cursors between calls.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class RiderDeliveryDao_Impl(
  __db: RoomDatabase,
) : RiderDeliveryDao {
  /**
   * Every call gets its connection from this database, either through performSuspending or through
   * createFlow, so each call sees whatever was committed when it runs.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call, so the INSERT text and the binding logic
   * are set up a single time per DAO instance.
   */
  private val __insertAdapterOfRiderDeliveryLedgerRow: EntityInsertAdapter<RiderDeliveryLedgerRow>

  init {
    this.__db = __db
    // The query and bind below must agree placeholder for placeholder: eleven columns are listed,
    // and bind fills indexes 1 to 11 in that same column order. Reordering either one alone would
    // store values in the wrong columns without any error for text columns.
    this.__insertAdapterOfRiderDeliveryLedgerRow = object : EntityInsertAdapter<RiderDeliveryLedgerRow>() {
      // nullif(?, 0) lets a zero ordinal be assigned by SQLite
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `rider_delivery_ledger_v2` (`ordinal`,`sessionId`,`runId`,`commandId`,`targetCameraId`,`canonicalCommand`,`signatureBase64`,`state`,`acceptedSequence`,`rejectedStatus`,`rejectedCode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Fills the eleven placeholders from one entity. The eight non-null fields bind directly;
      // the three nullable fields are checked first, because bindLong and bindText take non-null
      // values, so a null has to be bound with bindNull instead.
      protected override fun bind(statement: SQLiteStatement, entity: RiderDeliveryLedgerRow) {
        // Bound unchanged, and the nullif in the query decides what is stored: an ordinal of 0
        // becomes NULL, while an ordinal of 42 is inserted as 42.
        statement.bindLong(1, entity.ordinal)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.commandId)
        statement.bindText(5, entity.targetCameraId)
        statement.bindText(6, entity.canonicalCommand)
        statement.bindText(7, entity.signatureBase64)
        statement.bindText(8, entity.state)
        // Copied into a local so the null check and the bind read the same value.
        val _tmpAcceptedSequence: Long? = entity.acceptedSequence
        if (_tmpAcceptedSequence == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpAcceptedSequence)
        }
        val _tmpRejectedStatus: Int? = entity.rejectedStatus
        if (_tmpRejectedStatus == null) {
          statement.bindNull(10)
        } else {
          // rejectedStatus is an Int in the entity but SQLite integers are bound as 64-bit, so it
          // is widened; reads narrow it back with toInt.
          statement.bindLong(10, _tmpRejectedStatus.toLong())
        }
        val _tmpRejectedCode: String? = entity.rejectedCode
        if (_tmpRejectedCode == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRejectedCode)
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction (read-only false, transaction true) and returns the id
   * SQLite reports for the new row. Because the statement is INSERT OR ABORT, a constraint
   * conflict throws instead of replacing the row, and the transaction rolls back, so nothing from
   * this call is kept.
   */
  public override suspend fun insert(row: RiderDeliveryLedgerRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfRiderDeliveryLedgerRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Keyset paging in ascending ordinal order: the caller passes the last ordinal it has seen and
   * gets up to limit newer rows. With ordinals 1 to 10, afterOrdinal 4 and limit 3 return ordinals
   * 5, 6 and 7; the next call passes 7. A limit of 0 returns an empty list, and in SQLite a
   * negative LIMIT means no upper bound.
   */
  public override suspend fun all(afterOrdinal: Long, limit: Int): List<RiderDeliveryLedgerRow> {
    val _sql: String = "SELECT * FROM rider_delivery_ledger_v2 WHERE ordinal > ? ORDER BY ordinal ASC LIMIT ?"
    // Read-only and outside a transaction, like every other suspending read here.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, afterOrdinal)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Because the query is SELECT *, column positions come from the table's layout, so each
        // index is looked up by name once per call rather than per row; a missing column throws
        // before any row is read.
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfTargetCameraId: Int = getColumnIndexOrThrow(_stmt, "targetCameraId")
        val _columnIndexOfCanonicalCommand: Int = getColumnIndexOrThrow(_stmt, "canonicalCommand")
        val _columnIndexOfSignatureBase64: Int = getColumnIndexOrThrow(_stmt, "signatureBase64")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAcceptedSequence: Int = getColumnIndexOrThrow(_stmt, "acceptedSequence")
        val _columnIndexOfRejectedStatus: Int = getColumnIndexOrThrow(_stmt, "rejectedStatus")
        val _columnIndexOfRejectedCode: Int = getColumnIndexOrThrow(_stmt, "rejectedCode")
        val _result: MutableList<RiderDeliveryLedgerRow> = mutableListOf()
        // Each step advances to the next result row and returns false after the last one, so an
        // empty result leaves the list empty rather than failing.
        while (_stmt.step()) {
          val _item: RiderDeliveryLedgerRow
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpTargetCameraId: String
          _tmpTargetCameraId = _stmt.getText(_columnIndexOfTargetCameraId)
          val _tmpCanonicalCommand: String
          _tmpCanonicalCommand = _stmt.getText(_columnIndexOfCanonicalCommand)
          val _tmpSignatureBase64: String
          _tmpSignatureBase64 = _stmt.getText(_columnIndexOfSignatureBase64)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAcceptedSequence: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedSequence)) {
            _tmpAcceptedSequence = null
          } else {
            _tmpAcceptedSequence = _stmt.getLong(_columnIndexOfAcceptedSequence)
          }
          val _tmpRejectedStatus: Int?
          if (_stmt.isNull(_columnIndexOfRejectedStatus)) {
            _tmpRejectedStatus = null
          } else {
            // Stored as a 64-bit integer and narrowed back to the entity's Int.
            _tmpRejectedStatus = _stmt.getLong(_columnIndexOfRejectedStatus).toInt()
          }
          val _tmpRejectedCode: String?
          if (_stmt.isNull(_columnIndexOfRejectedCode)) {
            _tmpRejectedCode = null
          } else {
            _tmpRejectedCode = _stmt.getText(_columnIndexOfRejectedCode)
          }
          // Arguments are positional, so their order must match the parameter order of the
          // RiderDeliveryLedgerRow constructor.
          _item = RiderDeliveryLedgerRow(_tmpOrdinal,_tmpSessionId,_tmpRunId,_tmpCommandId,_tmpTargetCameraId,_tmpCanonicalCommand,_tmpSignatureBase64,_tmpState,_tmpAcceptedSequence,_tmpRejectedStatus,_tmpRejectedCode)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs on success and on any exception thrown by a bind, a column lookup or a step, so the
        // prepared statement is always released.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row of one session in ascending ordinal order with no LIMIT, so the list grows
   * with the session; an unknown sessionId gives an empty list.
   */
  public override suspend fun session(sessionId: String): List<RiderDeliveryLedgerRow> {
    val _sql: String = "SELECT * FROM rider_delivery_ledger_v2 WHERE sessionId = ? ORDER BY ordinal ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The session match is an exact equality on the whole sessionId text.
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfTargetCameraId: Int = getColumnIndexOrThrow(_stmt, "targetCameraId")
        val _columnIndexOfCanonicalCommand: Int = getColumnIndexOrThrow(_stmt, "canonicalCommand")
        val _columnIndexOfSignatureBase64: Int = getColumnIndexOrThrow(_stmt, "signatureBase64")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAcceptedSequence: Int = getColumnIndexOrThrow(_stmt, "acceptedSequence")
        val _columnIndexOfRejectedStatus: Int = getColumnIndexOrThrow(_stmt, "rejectedStatus")
        val _columnIndexOfRejectedCode: Int = getColumnIndexOrThrow(_stmt, "rejectedCode")
        val _result: MutableList<RiderDeliveryLedgerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RiderDeliveryLedgerRow
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpTargetCameraId: String
          _tmpTargetCameraId = _stmt.getText(_columnIndexOfTargetCameraId)
          val _tmpCanonicalCommand: String
          _tmpCanonicalCommand = _stmt.getText(_columnIndexOfCanonicalCommand)
          val _tmpSignatureBase64: String
          _tmpSignatureBase64 = _stmt.getText(_columnIndexOfSignatureBase64)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAcceptedSequence: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedSequence)) {
            _tmpAcceptedSequence = null
          } else {
            _tmpAcceptedSequence = _stmt.getLong(_columnIndexOfAcceptedSequence)
          }
          val _tmpRejectedStatus: Int?
          if (_stmt.isNull(_columnIndexOfRejectedStatus)) {
            _tmpRejectedStatus = null
          } else {
            _tmpRejectedStatus = _stmt.getLong(_columnIndexOfRejectedStatus).toInt()
          }
          val _tmpRejectedCode: String?
          if (_stmt.isNull(_columnIndexOfRejectedCode)) {
            _tmpRejectedCode = null
          } else {
            _tmpRejectedCode = _stmt.getText(_columnIndexOfRejectedCode)
          }
          _item = RiderDeliveryLedgerRow(_tmpOrdinal,_tmpSessionId,_tmpRunId,_tmpCommandId,_tmpTargetCameraId,_tmpCanonicalCommand,_tmpSignatureBase64,_tmpState,_tmpAcceptedSequence,_tmpRejectedStatus,_tmpRejectedCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the newest rows whose canonical command text contains one of two commandType entries,
   * newest first, optionally only rows still in state PENDING.
   */
  public override suspend fun newestSafety(limit: Int, unacceptedOnly: Boolean):
      List<RiderDeliveryLedgerRow> {
    // The match is a substring test on the stored command text, so it only finds the exact form
    // "commandType":"END_INTERVAL" or "commandType":"CLOSE_SESSION" with no spaces around the
    // colon. SQLite's LIKE is case-insensitive for ASCII letters by default, and the two LIKE
    // tests are in parentheses so the OR does not swallow the state filter.
    val _sql: String = "SELECT * FROM rider_delivery_ledger_v2 WHERE (canonicalCommand LIKE '%\"commandType\":\"END_INTERVAL\"%' OR canonicalCommand LIKE '%\"commandType\":\"CLOSE_SESSION\"%') AND (? = 0 OR state = 'PENDING') ORDER BY ordinal DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The flag becomes the first placeholder in "? = 0 OR state = 'PENDING'". For
        // unacceptedOnly false it binds 0, so 0 = 0 is true and rows in any state pass; for true
        // it binds 1, so 1 = 0 is false and only PENDING rows are left.
        val _tmp: Int = if (unacceptedOnly) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        // With ORDER BY ordinal DESC, limit 2 returns the two highest matching ordinals, such as 9
        // then 6.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfTargetCameraId: Int = getColumnIndexOrThrow(_stmt, "targetCameraId")
        val _columnIndexOfCanonicalCommand: Int = getColumnIndexOrThrow(_stmt, "canonicalCommand")
        val _columnIndexOfSignatureBase64: Int = getColumnIndexOrThrow(_stmt, "signatureBase64")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAcceptedSequence: Int = getColumnIndexOrThrow(_stmt, "acceptedSequence")
        val _columnIndexOfRejectedStatus: Int = getColumnIndexOrThrow(_stmt, "rejectedStatus")
        val _columnIndexOfRejectedCode: Int = getColumnIndexOrThrow(_stmt, "rejectedCode")
        val _result: MutableList<RiderDeliveryLedgerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RiderDeliveryLedgerRow
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpTargetCameraId: String
          _tmpTargetCameraId = _stmt.getText(_columnIndexOfTargetCameraId)
          val _tmpCanonicalCommand: String
          _tmpCanonicalCommand = _stmt.getText(_columnIndexOfCanonicalCommand)
          val _tmpSignatureBase64: String
          _tmpSignatureBase64 = _stmt.getText(_columnIndexOfSignatureBase64)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAcceptedSequence: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedSequence)) {
            _tmpAcceptedSequence = null
          } else {
            _tmpAcceptedSequence = _stmt.getLong(_columnIndexOfAcceptedSequence)
          }
          val _tmpRejectedStatus: Int?
          if (_stmt.isNull(_columnIndexOfRejectedStatus)) {
            _tmpRejectedStatus = null
          } else {
            _tmpRejectedStatus = _stmt.getLong(_columnIndexOfRejectedStatus).toInt()
          }
          val _tmpRejectedCode: String?
          if (_stmt.isNull(_columnIndexOfRejectedCode)) {
            _tmpRejectedCode = null
          } else {
            _tmpRejectedCode = _stmt.getText(_columnIndexOfRejectedCode)
          }
          _item = RiderDeliveryLedgerRow(_tmpOrdinal,_tmpSessionId,_tmpRunId,_tmpCommandId,_tmpTargetCameraId,_tmpCanonicalCommand,_tmpSignatureBase64,_tmpState,_tmpAcceptedSequence,_tmpRejectedStatus,_tmpRejectedCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of the table's total row count instead of a one-time value; collecting it runs
   * the count, and Room runs it again each time the table is invalidated by a write.
   */
  public override fun rowCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM rider_delivery_ledger_v2"
    // Not in a transaction, and it observes only rider_delivery_ledger_v2, so writes to other
    // tables do not trigger a new count.
    return createFlow(__db, false, arrayOf("rider_delivery_ledger_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY always yields exactly one row, so the else branch with 0 is
        // only a fallback.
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

  /**
   * Pages backwards in descending ordinal order: the caller passes the smallest ordinal already
   * shown. With ordinals 1 to 10, beforeOrdinal 8 and limit 3 return 7, 6 and 5; passing 5 next
   * returns 4, 3 and 2. To begin from the newest row, a caller has to pass a value above every
   * stored ordinal.
   */
  public override suspend fun newest(beforeOrdinal: Long, limit: Int): List<RiderDeliveryLedgerRow>
      {
    val _sql: String = "SELECT * FROM rider_delivery_ledger_v2 WHERE ordinal < ? ORDER BY ordinal DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Strict less-than, so the row at beforeOrdinal itself is never repeated on the next page.
        _stmt.bindLong(_argIndex, beforeOrdinal)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfTargetCameraId: Int = getColumnIndexOrThrow(_stmt, "targetCameraId")
        val _columnIndexOfCanonicalCommand: Int = getColumnIndexOrThrow(_stmt, "canonicalCommand")
        val _columnIndexOfSignatureBase64: Int = getColumnIndexOrThrow(_stmt, "signatureBase64")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAcceptedSequence: Int = getColumnIndexOrThrow(_stmt, "acceptedSequence")
        val _columnIndexOfRejectedStatus: Int = getColumnIndexOrThrow(_stmt, "rejectedStatus")
        val _columnIndexOfRejectedCode: Int = getColumnIndexOrThrow(_stmt, "rejectedCode")
        val _result: MutableList<RiderDeliveryLedgerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RiderDeliveryLedgerRow
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpTargetCameraId: String
          _tmpTargetCameraId = _stmt.getText(_columnIndexOfTargetCameraId)
          val _tmpCanonicalCommand: String
          _tmpCanonicalCommand = _stmt.getText(_columnIndexOfCanonicalCommand)
          val _tmpSignatureBase64: String
          _tmpSignatureBase64 = _stmt.getText(_columnIndexOfSignatureBase64)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAcceptedSequence: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedSequence)) {
            _tmpAcceptedSequence = null
          } else {
            _tmpAcceptedSequence = _stmt.getLong(_columnIndexOfAcceptedSequence)
          }
          val _tmpRejectedStatus: Int?
          if (_stmt.isNull(_columnIndexOfRejectedStatus)) {
            _tmpRejectedStatus = null
          } else {
            _tmpRejectedStatus = _stmt.getLong(_columnIndexOfRejectedStatus).toInt()
          }
          val _tmpRejectedCode: String?
          if (_stmt.isNull(_columnIndexOfRejectedCode)) {
            _tmpRejectedCode = null
          } else {
            _tmpRejectedCode = _stmt.getText(_columnIndexOfRejectedCode)
          }
          _item = RiderDeliveryLedgerRow(_tmpOrdinal,_tmpSessionId,_tmpRunId,_tmpCommandId,_tmpTargetCameraId,_tmpCanonicalCommand,_tmpSignatureBase64,_tmpState,_tmpAcceptedSequence,_tmpRejectedStatus,_tmpRejectedCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a session's rows whose runId is the empty string, in ascending ordinal order and
   * capped at 23 rows by the query itself; later rows beyond that cap are not returned.
   */
  public override suspend fun lifecycle(sessionId: String): List<RiderDeliveryLedgerRow> {
    val _sql: String = "SELECT * FROM rider_delivery_ledger_v2 WHERE sessionId = ? AND runId = '' ORDER BY ordinal ASC LIMIT 23"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only the sessionId is bound; the runId condition and the row cap are fixed in the SQL
        // text.
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfTargetCameraId: Int = getColumnIndexOrThrow(_stmt, "targetCameraId")
        val _columnIndexOfCanonicalCommand: Int = getColumnIndexOrThrow(_stmt, "canonicalCommand")
        val _columnIndexOfSignatureBase64: Int = getColumnIndexOrThrow(_stmt, "signatureBase64")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAcceptedSequence: Int = getColumnIndexOrThrow(_stmt, "acceptedSequence")
        val _columnIndexOfRejectedStatus: Int = getColumnIndexOrThrow(_stmt, "rejectedStatus")
        val _columnIndexOfRejectedCode: Int = getColumnIndexOrThrow(_stmt, "rejectedCode")
        val _result: MutableList<RiderDeliveryLedgerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RiderDeliveryLedgerRow
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpTargetCameraId: String
          _tmpTargetCameraId = _stmt.getText(_columnIndexOfTargetCameraId)
          val _tmpCanonicalCommand: String
          _tmpCanonicalCommand = _stmt.getText(_columnIndexOfCanonicalCommand)
          val _tmpSignatureBase64: String
          _tmpSignatureBase64 = _stmt.getText(_columnIndexOfSignatureBase64)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAcceptedSequence: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedSequence)) {
            _tmpAcceptedSequence = null
          } else {
            _tmpAcceptedSequence = _stmt.getLong(_columnIndexOfAcceptedSequence)
          }
          val _tmpRejectedStatus: Int?
          if (_stmt.isNull(_columnIndexOfRejectedStatus)) {
            _tmpRejectedStatus = null
          } else {
            _tmpRejectedStatus = _stmt.getLong(_columnIndexOfRejectedStatus).toInt()
          }
          val _tmpRejectedCode: String?
          if (_stmt.isNull(_columnIndexOfRejectedCode)) {
            _tmpRejectedCode = null
          } else {
            _tmpRejectedCode = _stmt.getText(_columnIndexOfRejectedCode)
          }
          _item = RiderDeliveryLedgerRow(_tmpOrdinal,_tmpSessionId,_tmpRunId,_tmpCommandId,_tmpTargetCameraId,_tmpCanonicalCommand,_tmpSignatureBase64,_tmpState,_tmpAcceptedSequence,_tmpRejectedStatus,_tmpRejectedCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists distinct session ids in ascending text order for one owner, paged by the last id
   * returned: the caller passes that id as afterSessionId to continue. Only rows whose runId is
   * the empty string are looked at.
   */
  public override suspend fun sessionsAfter(
    afterSessionId: String,
    ownerDeviceId: String,
    limit: Int,
  ): List<String> {
    // SQLite's substr is 1-based, so substr(sessionId, 27) is everything from the 27th character
    // to the end. For a 30-character id, that suffix is its last four characters, and it has to
    // equal ownerDeviceId exactly. DISTINCT keeps one entry per session even when it has many
    // rows.
    val _sql: String = "SELECT DISTINCT sessionId FROM rider_delivery_ledger_v2 WHERE runId = '' AND sessionId > ? AND substr(sessionId, 27) = ? ORDER BY sessionId ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, afterSessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, ownerDeviceId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so it is always at index 0 and no name lookup is
          // needed.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one row by the four-column key also used by markAccepted and markRejected; returns
   * null when no row matches.
   */
  public override suspend fun find(
    sessionId: String,
    runId: String,
    commandId: String,
    targetCameraId: String,
  ): RiderDeliveryLedgerRow? {
    val _sql: String = "SELECT * FROM rider_delivery_ledger_v2 WHERE sessionId = ? AND runId = ? AND commandId = ? AND targetCameraId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, runId)
        _argIndex = 3
        _stmt.bindText(_argIndex, commandId)
        _argIndex = 4
        _stmt.bindText(_argIndex, targetCameraId)
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfTargetCameraId: Int = getColumnIndexOrThrow(_stmt, "targetCameraId")
        val _columnIndexOfCanonicalCommand: Int = getColumnIndexOrThrow(_stmt, "canonicalCommand")
        val _columnIndexOfSignatureBase64: Int = getColumnIndexOrThrow(_stmt, "signatureBase64")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAcceptedSequence: Int = getColumnIndexOrThrow(_stmt, "acceptedSequence")
        val _columnIndexOfRejectedStatus: Int = getColumnIndexOrThrow(_stmt, "rejectedStatus")
        val _columnIndexOfRejectedCode: Int = getColumnIndexOrThrow(_stmt, "rejectedCode")
        val _result: RiderDeliveryLedgerRow?
        if (_stmt.step()) {
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpTargetCameraId: String
          _tmpTargetCameraId = _stmt.getText(_columnIndexOfTargetCameraId)
          val _tmpCanonicalCommand: String
          _tmpCanonicalCommand = _stmt.getText(_columnIndexOfCanonicalCommand)
          val _tmpSignatureBase64: String
          _tmpSignatureBase64 = _stmt.getText(_columnIndexOfSignatureBase64)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAcceptedSequence: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedSequence)) {
            _tmpAcceptedSequence = null
          } else {
            _tmpAcceptedSequence = _stmt.getLong(_columnIndexOfAcceptedSequence)
          }
          val _tmpRejectedStatus: Int?
          if (_stmt.isNull(_columnIndexOfRejectedStatus)) {
            _tmpRejectedStatus = null
          } else {
            _tmpRejectedStatus = _stmt.getLong(_columnIndexOfRejectedStatus).toInt()
          }
          val _tmpRejectedCode: String?
          if (_stmt.isNull(_columnIndexOfRejectedCode)) {
            _tmpRejectedCode = null
          } else {
            _tmpRejectedCode = _stmt.getText(_columnIndexOfRejectedCode)
          }
          _result = RiderDeliveryLedgerRow(_tmpOrdinal,_tmpSessionId,_tmpRunId,_tmpCommandId,_tmpTargetCameraId,_tmpCanonicalCommand,_tmpSignatureBase64,_tmpState,_tmpAcceptedSequence,_tmpRejectedStatus,_tmpRejectedCode)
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
   * The same ascending keyset paging as all, but only over rows in state PENDING. With pending
   * ordinals 3, 8 and 12, afterOrdinal 3 and limit 5 return 8 and 12; once a row is marked
   * ACCEPTED or REJECTED it no longer appears.
   */
  public override suspend fun unaccepted(afterOrdinal: Long, limit: Int): List<RiderDeliveryLedgerRow>
      {
    val _sql: String = "SELECT * FROM rider_delivery_ledger_v2 WHERE state = 'PENDING' AND ordinal > ? ORDER BY ordinal ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ordinals are compared before LIMIT is applied, so skipped non-pending rows do not use up
        // the page size.
        _stmt.bindLong(_argIndex, afterOrdinal)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfTargetCameraId: Int = getColumnIndexOrThrow(_stmt, "targetCameraId")
        val _columnIndexOfCanonicalCommand: Int = getColumnIndexOrThrow(_stmt, "canonicalCommand")
        val _columnIndexOfSignatureBase64: Int = getColumnIndexOrThrow(_stmt, "signatureBase64")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAcceptedSequence: Int = getColumnIndexOrThrow(_stmt, "acceptedSequence")
        val _columnIndexOfRejectedStatus: Int = getColumnIndexOrThrow(_stmt, "rejectedStatus")
        val _columnIndexOfRejectedCode: Int = getColumnIndexOrThrow(_stmt, "rejectedCode")
        val _result: MutableList<RiderDeliveryLedgerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RiderDeliveryLedgerRow
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpTargetCameraId: String
          _tmpTargetCameraId = _stmt.getText(_columnIndexOfTargetCameraId)
          val _tmpCanonicalCommand: String
          _tmpCanonicalCommand = _stmt.getText(_columnIndexOfCanonicalCommand)
          val _tmpSignatureBase64: String
          _tmpSignatureBase64 = _stmt.getText(_columnIndexOfSignatureBase64)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAcceptedSequence: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedSequence)) {
            _tmpAcceptedSequence = null
          } else {
            _tmpAcceptedSequence = _stmt.getLong(_columnIndexOfAcceptedSequence)
          }
          val _tmpRejectedStatus: Int?
          if (_stmt.isNull(_columnIndexOfRejectedStatus)) {
            _tmpRejectedStatus = null
          } else {
            _tmpRejectedStatus = _stmt.getLong(_columnIndexOfRejectedStatus).toInt()
          }
          val _tmpRejectedCode: String?
          if (_stmt.isNull(_columnIndexOfRejectedCode)) {
            _tmpRejectedCode = null
          } else {
            _tmpRejectedCode = _stmt.getText(_columnIndexOfRejectedCode)
          }
          _item = RiderDeliveryLedgerRow(_tmpOrdinal,_tmpSessionId,_tmpRunId,_tmpCommandId,_tmpTargetCameraId,_tmpCanonicalCommand,_tmpSignatureBase64,_tmpState,_tmpAcceptedSequence,_tmpRejectedStatus,_tmpRejectedCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether at least one PENDING row targets the given camera id, without loading any
   * rows.
   */
  public override suspend fun pendingToward(camera: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM rider_delivery_ledger_v2 WHERE state = 'PENDING' AND targetCameraId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, camera)
        val _result: Boolean
        // EXISTS always yields a single 0 or 1, so the Boolean is the value not being 0; the false
        // branch only covers a statement that gives no row.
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
   * Returns every PENDING row for one target camera in ascending ordinal order, with no LIMIT; an
   * empty list means none are pending, matching a false from pendingToward at the same moment.
   */
  public override suspend fun pendingRowsToward(camera: String): List<RiderDeliveryLedgerRow> {
    val _sql: String = "SELECT * FROM rider_delivery_ledger_v2 WHERE state = 'PENDING' AND targetCameraId = ? ORDER BY ordinal ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The camera id must match targetCameraId exactly, as text.
        _stmt.bindText(_argIndex, camera)
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "commandId")
        val _columnIndexOfTargetCameraId: Int = getColumnIndexOrThrow(_stmt, "targetCameraId")
        val _columnIndexOfCanonicalCommand: Int = getColumnIndexOrThrow(_stmt, "canonicalCommand")
        val _columnIndexOfSignatureBase64: Int = getColumnIndexOrThrow(_stmt, "signatureBase64")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAcceptedSequence: Int = getColumnIndexOrThrow(_stmt, "acceptedSequence")
        val _columnIndexOfRejectedStatus: Int = getColumnIndexOrThrow(_stmt, "rejectedStatus")
        val _columnIndexOfRejectedCode: Int = getColumnIndexOrThrow(_stmt, "rejectedCode")
        val _result: MutableList<RiderDeliveryLedgerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RiderDeliveryLedgerRow
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpTargetCameraId: String
          _tmpTargetCameraId = _stmt.getText(_columnIndexOfTargetCameraId)
          val _tmpCanonicalCommand: String
          _tmpCanonicalCommand = _stmt.getText(_columnIndexOfCanonicalCommand)
          val _tmpSignatureBase64: String
          _tmpSignatureBase64 = _stmt.getText(_columnIndexOfSignatureBase64)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAcceptedSequence: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedSequence)) {
            _tmpAcceptedSequence = null
          } else {
            _tmpAcceptedSequence = _stmt.getLong(_columnIndexOfAcceptedSequence)
          }
          val _tmpRejectedStatus: Int?
          if (_stmt.isNull(_columnIndexOfRejectedStatus)) {
            _tmpRejectedStatus = null
          } else {
            _tmpRejectedStatus = _stmt.getLong(_columnIndexOfRejectedStatus).toInt()
          }
          val _tmpRejectedCode: String?
          if (_stmt.isNull(_columnIndexOfRejectedCode)) {
            _tmpRejectedCode = null
          } else {
            _tmpRejectedCode = _stmt.getText(_columnIndexOfRejectedCode)
          }
          _item = RiderDeliveryLedgerRow(_tmpOrdinal,_tmpSessionId,_tmpRunId,_tmpCommandId,_tmpTargetCameraId,_tmpCanonicalCommand,_tmpSignatureBase64,_tmpState,_tmpAcceptedSequence,_tmpRejectedStatus,_tmpRejectedCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the matching row to ACCEPTED with the given sequence and returns how many rows changed, 0
   * when no row has that four-part key. There is no state condition, so a row that was REJECTED or
   * already ACCEPTED is also set and its acceptedSequence replaced, while rejectedStatus and
   * rejectedCode keep their old values.
   */
  public override suspend fun markAccepted(
    sessionId: String,
    runId: String,
    commandId: String,
    targetCameraId: String,
    sequence: Long,
  ): Int {
    val _sql: String = "UPDATE rider_delivery_ledger_v2 SET state = 'ACCEPTED', acceptedSequence = ? WHERE sessionId = ? AND runId = ? AND commandId = ? AND targetCameraId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The sequence binds first because the SET clause comes before the WHERE placeholders in
        // the SQL text.
        _stmt.bindLong(_argIndex, sequence)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _argIndex = 4
        _stmt.bindText(_argIndex, commandId)
        _argIndex = 5
        _stmt.bindText(_argIndex, targetCameraId)
        // An UPDATE produces no result rows; this one step runs it to completion.
        _stmt.step()
        // Reads from the same connection how many rows the UPDATE just changed, and that count
        // becomes the return value; it must come after step and before close.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the matching row to REJECTED with the given status and code and returns the number of
   * rows changed. The state != 'ACCEPTED' condition means an accepted row is never downgraded:
   * that call returns 0 and leaves the row as it was, while a PENDING or already REJECTED row is
   * overwritten.
   */
  public override suspend fun markRejected(
    sessionId: String,
    runId: String,
    commandId: String,
    targetCameraId: String,
    status: Int,
    code: String?,
  ): Int {
    val _sql: String = "UPDATE rider_delivery_ledger_v2 SET state = 'REJECTED', rejectedStatus = ?, rejectedCode = ? WHERE sessionId = ? AND runId = ? AND commandId = ? AND targetCameraId = ? AND state != 'ACCEPTED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, status.toLong())
        _argIndex = 2
        // A null code sets rejectedCode to NULL, which also wipes a code left by an earlier
        // rejection of the same row.
        if (code == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, code)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _argIndex = 5
        _stmt.bindText(_argIndex, commandId)
        _argIndex = 6
        _stmt.bindText(_argIndex, targetCameraId)
        _stmt.step()
        // 0 here covers both no matching key and a row already in state ACCEPTED, so callers
        // cannot tell those two cases apart from the count alone.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empty because every entity field maps directly to a SQLite integer or text column, so no type
   * converters are needed.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
