/*
 * Persists speech recognition request rows in the speech_recognition_requests_v1 table through a
 * Room database, as the implementation of the abstract SpeechRecognitionRequestDao. Writes go
 * either through an insert-or-replace adapter built once in init, or through a conditional UPDATE
 * that flips pending from 1 to 0 and reports how many rows changed. Every read prepares one
 * statement, binds its parameters by position, maps each result row into a
 * SpeechRecognitionRequestRow and closes the statement in a finally block. Lookups are keyed by
 * readerId and sourceKey, and they split pending rows by principal into three groups: missing
 * principal, different principal and exactly matching principal. reserve runs the inherited logic
 * inside one transaction so that the lookups and writes it makes see one consistent table.
 */
package video.pose.app.speech

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Extends SpeechRecognitionRequestDao and supplies one SQL statement per abstract query method,
 * all run on the database passed to the constructor. The suppressions cover only naming and cast
 * warnings and do not change behaviour.
 */
@Suppress("UNCHECKED_CAST", "ClassName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
class SpeechRecognitionRequestDao_Impl(
  __db: RoomDatabase,
) : SpeechRecognitionRequestDao() {
  /**
   * The single database every method runs against. It is assigned once in init and shared by the
   * insert adapter calls and all prepared statements.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by every put call, so the INSERT text and the binding order are fixed
   * for the life of this object.
   */
  private val __insertAdapterOfSpeechRecognitionRequestRow: EntityInsertAdapter<SpeechRecognitionRequestRow>
  /**
   * Both fields are assigned here rather than at their declarations. The adapter must exist before
   * put is first called.
   */
  init {
    this.__db = __db
    // Only the SQL text and the bind step are overridden; the adapter itself prepares and runs the
    // statement on the connection handed to insert.
    this.__insertAdapterOfSpeechRecognitionRequestRow = object : EntityInsertAdapter<SpeechRecognitionRequestRow>() {
      // OR REPLACE means that a row colliding with an existing row on a unique or primary key is
      // deleted and the new row is written in full. The ten placeholders follow the column order
      // listed here, and bind must fill them in that same order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `speech_recognition_requests_v1` (`readerId`,`epoch`,`sourceKey`,`sourceJson`,`requestId`,`pending`,`createdAtMs`,`principalDeviceId`,`principalAccountId`,`principalBindingVersion`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and match the column list in createQuery. Swapping two bindText
      // calls would store values silently in the wrong columns, because several of these columns
      // are text.
      protected override fun bind(statement: SQLiteStatement, entity: SpeechRecognitionRequestRow) {
        statement.bindText(1, entity.readerId)
        statement.bindLong(2, entity.epoch)
        statement.bindText(3, entity.sourceKey)
        statement.bindText(4, entity.sourceJson)
        statement.bindText(5, entity.requestId)
        // SQLite has no boolean type, so pending is stored as 1 or 0. The queries below filter
        // with pending=1 and pending=0, so only these two values are ever written.
        val _tmp: Int = if (entity.pending) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.createdAtMs)
        // The three principal columns are nullable and must be bound as SQL NULL rather than as
        // text. unknownPending finds rows by testing these columns with IS NULL.
        val _tmpPrincipalDeviceId: String? = entity.principalDeviceId
        if (_tmpPrincipalDeviceId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPrincipalDeviceId)
        }
        val _tmpPrincipalAccountId: String? = entity.principalAccountId
        if (_tmpPrincipalAccountId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpPrincipalAccountId)
        }
        // A null binding version is stored as NULL, not 0. This keeps an absent version apart from
        // a real version 0 in the exact-match queries.
        val _tmpPrincipalBindingVersion: Long? = entity.principalBindingVersion
        if (_tmpPrincipalBindingVersion == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpPrincipalBindingVersion)
        }
      }
    }
  }

  /**
   * Writes or replaces one row. inTransaction = true wraps even this single insert in a
   * transaction, so a failed insert leaves the table unchanged.
   */
  public override suspend fun put(row: SpeechRecognitionRequestRow): Unit = performSuspending(__db, isReadOnly = false, inTransaction = true) { _connection ->
    __insertAdapterOfSpeechRecognitionRequestRow.insert(_connection, row)
  }

  /**
   * Delegates to the base class implementation but runs it inside performInTransactionSuspending.
   * Every DAO read and write made during that call then commits together, or rolls back together
   * if it throws, and no other writer can slip in between a lookup and the write that depends on
   * it.
   */
  public override suspend fun reserve(
    reader: String,
    localEpoch: Long,
    source: String,
    sourceJson: String,
    principal: SpeechPrincipal,
    newId: String?,
    at: Long,
  ): SpeechRequestReservation = performInTransactionSuspending(__db) {
    super.reserve(reader, localEpoch, source, sourceJson, principal, newId, at)
  }

  /**
   * Fetches the row for one exact (readerId, epoch, sourceKey) triple, or null when none exists.
   * Only the first row returned by step is read, so if the triple is not unique the row picked
   * depends on SQLite's scan order.
   */
  public override suspend fun row(
    reader: String,
    epoch: Long,
    source: String,
  ): SpeechRecognitionRequestRow? {
    val _sql: String = "SELECT * FROM speech_recognition_requests_v1 WHERE readerId=? AND epoch=? AND sourceKey=?"
    return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex tracks the position of the placeholder being bound. The three values must follow
      // the order of the ? marks in _sql.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, reader)
        _argIndex = 2
        _stmt.bindLong(_argIndex, epoch)
        _argIndex = 3
        _stmt.bindText(_argIndex, source)
        // Column positions are looked up by name because SELECT * does not fix an order in the
        // code. getColumnIndexOrThrow throws if a column has been renamed or dropped from the
        // table.
        val _columnIndexOfReaderId: Int = getColumnIndexOrThrow(_stmt, "readerId")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPrincipalDeviceId: Int = getColumnIndexOrThrow(_stmt, "principalDeviceId")
        val _columnIndexOfPrincipalAccountId: Int = getColumnIndexOrThrow(_stmt, "principalAccountId")
        val _columnIndexOfPrincipalBindingVersion: Int = getColumnIndexOrThrow(_stmt, "principalBindingVersion")
        val _result: SpeechRecognitionRequestRow?
        if (_stmt.step()) {
          val _tmpReaderId: String
          _tmpReaderId = _stmt.getText(_columnIndexOfReaderId)
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpPending: Boolean
          val _tmp: Int
          // Any nonzero stored value reads back as true, so the row mirrors the 1/0 encoding
          // written by the insert adapter.
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPrincipalDeviceId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalDeviceId)) {
            _tmpPrincipalDeviceId = null
          } else {
            _tmpPrincipalDeviceId = _stmt.getText(_columnIndexOfPrincipalDeviceId)
          }
          val _tmpPrincipalAccountId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccountId)) {
            _tmpPrincipalAccountId = null
          } else {
            _tmpPrincipalAccountId = _stmt.getText(_columnIndexOfPrincipalAccountId)
          }
          val _tmpPrincipalBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfPrincipalBindingVersion)) {
            _tmpPrincipalBindingVersion = null
          } else {
            _tmpPrincipalBindingVersion = _stmt.getLong(_columnIndexOfPrincipalBindingVersion)
          }
          _result =
              SpeechRecognitionRequestRow(_tmpReaderId,_tmpEpoch,_tmpSourceKey,_tmpSourceJson,_tmpRequestId,_tmpPending,_tmpCreatedAtMs,_tmpPrincipalDeviceId,_tmpPrincipalAccountId,_tmpPrincipalBindingVersion)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, column lookup or
        // row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns one page of a reader's rows in (sourceKey, epoch) order, for keyset paging. The first
   * call passes afterSource = null. Each later call passes the sourceKey and epoch of the last row
   * it received, and the query resumes strictly after that pair.
   */
  public override suspend fun backupPage(
    reader: String,
    afterSource: String?,
    afterEpoch: Long,
    limit: Int,
  ): List<SpeechRecognitionRequestRow> {
    // With afterSource null the first OR term is true and every row for the reader qualifies.
    // Otherwise a row qualifies when its sourceKey is greater, or equal with a larger epoch.
    // Example: after ("b", 5), rows ("b", 6) and ("c", 1) are returned, while ("b", 5) and ("a",
    // 9) are not. ORDER BY on the same two columns keeps the pages from overlapping.
    val _sql: String = "SELECT * FROM speech_recognition_requests_v1 WHERE readerId=? AND (? IS NULL OR sourceKey>? OR (sourceKey=? AND epoch>?)) ORDER BY sourceKey,epoch LIMIT ?"
    return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, reader)
        _argIndex = 2
        // afterSource fills three placeholders (2, 3 and 4), so it is bound three times. A null
        // value must be bound as NULL at all three to make the IS NULL test hold.
        if (afterSource == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, afterSource)
        }
        _argIndex = 3
        if (afterSource == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, afterSource)
        }
        _argIndex = 4
        if (afterSource == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, afterSource)
        }
        // afterEpoch is bound even on the first page. There it is ignored, because the IS NULL
        // term already short-circuits the filter.
        _argIndex = 5
        _stmt.bindLong(_argIndex, afterEpoch)
        _argIndex = 6
        // A limit of 0 yields an empty page, and SQLite treats a negative LIMIT as no limit at
        // all.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfReaderId: Int = getColumnIndexOrThrow(_stmt, "readerId")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPrincipalDeviceId: Int = getColumnIndexOrThrow(_stmt, "principalDeviceId")
        val _columnIndexOfPrincipalAccountId: Int = getColumnIndexOrThrow(_stmt, "principalAccountId")
        val _columnIndexOfPrincipalBindingVersion: Int = getColumnIndexOrThrow(_stmt, "principalBindingVersion")
        // Rows are collected in the order SQLite returns them, which is the ORDER BY order. A
        // reader with no rows, or no rows past the cursor, gives an empty list.
        val _result: MutableList<SpeechRecognitionRequestRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SpeechRecognitionRequestRow
          val _tmpReaderId: String
          _tmpReaderId = _stmt.getText(_columnIndexOfReaderId)
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPrincipalDeviceId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalDeviceId)) {
            _tmpPrincipalDeviceId = null
          } else {
            _tmpPrincipalDeviceId = _stmt.getText(_columnIndexOfPrincipalDeviceId)
          }
          val _tmpPrincipalAccountId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccountId)) {
            _tmpPrincipalAccountId = null
          } else {
            _tmpPrincipalAccountId = _stmt.getText(_columnIndexOfPrincipalAccountId)
          }
          val _tmpPrincipalBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfPrincipalBindingVersion)) {
            _tmpPrincipalBindingVersion = null
          } else {
            _tmpPrincipalBindingVersion = _stmt.getLong(_columnIndexOfPrincipalBindingVersion)
          }
          _item =
              SpeechRecognitionRequestRow(_tmpReaderId,_tmpEpoch,_tmpSourceKey,_tmpSourceJson,_tmpRequestId,_tmpPending,_tmpCreatedAtMs,_tmpPrincipalDeviceId,_tmpPrincipalAccountId,_tmpPrincipalBindingVersion)
          _result.add(_item)
        }
        // The list returned is a fresh list built per call; nothing is cached between pages.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a pending row for this reader and source that lacks at least one principal field, so its
   * owner cannot be compared with the caller's. LIMIT 1 means that only whether one exists, and
   * some one of them, is reported.
   */
  public override suspend fun unknownPending(reader: String, source: String): SpeechRecognitionRequestRow? {
    // The OR of three IS NULL tests matches a row missing any single principal field, not only
    // rows missing all three.
    val _sql: String =
        "SELECT * FROM speech_recognition_requests_v1 WHERE readerId=? AND sourceKey=? AND pending=1 AND (principalDeviceId IS NULL OR principalAccountId IS NULL OR principalBindingVersion IS NULL) LIMIT 1"
    return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, reader)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        val _columnIndexOfReaderId: Int = getColumnIndexOrThrow(_stmt, "readerId")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPrincipalDeviceId: Int = getColumnIndexOrThrow(_stmt, "principalDeviceId")
        val _columnIndexOfPrincipalAccountId: Int = getColumnIndexOrThrow(_stmt, "principalAccountId")
        val _columnIndexOfPrincipalBindingVersion: Int = getColumnIndexOrThrow(_stmt, "principalBindingVersion")
        val _result: SpeechRecognitionRequestRow?
        if (_stmt.step()) {
          val _tmpReaderId: String
          _tmpReaderId = _stmt.getText(_columnIndexOfReaderId)
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPrincipalDeviceId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalDeviceId)) {
            _tmpPrincipalDeviceId = null
          } else {
            _tmpPrincipalDeviceId = _stmt.getText(_columnIndexOfPrincipalDeviceId)
          }
          val _tmpPrincipalAccountId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccountId)) {
            _tmpPrincipalAccountId = null
          } else {
            _tmpPrincipalAccountId = _stmt.getText(_columnIndexOfPrincipalAccountId)
          }
          val _tmpPrincipalBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfPrincipalBindingVersion)) {
            _tmpPrincipalBindingVersion = null
          } else {
            _tmpPrincipalBindingVersion = _stmt.getLong(_columnIndexOfPrincipalBindingVersion)
          }
          _result =
              SpeechRecognitionRequestRow(_tmpReaderId,_tmpEpoch,_tmpSourceKey,_tmpSourceJson,_tmpRequestId,_tmpPending,_tmpCreatedAtMs,_tmpPrincipalDeviceId,_tmpPrincipalAccountId,_tmpPrincipalBindingVersion)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a pending row for this reader and source whose principal is fully recorded but differs
   * from the given device, account or binding in at least one field. Together with unknownPending
   * and knownPending this divides every pending row of a reader/source pair into exactly one of
   * three disjoint groups.
   */
  public override suspend fun otherPending(
    reader: String,
    source: String,
    device: String,
    account: String,
    binding: Long,
  ): SpeechRecognitionRequestRow? {
    // The IS NOT NULL guards leave rows with a missing principal to unknownPending. Example:
    // stored (d1, a1, 3) against the caller's (d1, a1, 4) matches on the binding version alone,
    // while an exact (d1, a1, 3) does not match.
    val _sql: String =
        "SELECT * FROM speech_recognition_requests_v1 WHERE readerId=? AND sourceKey=? AND pending=1 AND principalDeviceId IS NOT NULL AND principalAccountId IS NOT NULL AND principalBindingVersion IS NOT NULL AND (principalDeviceId!=? OR principalAccountId!=? OR principalBindingVersion!=?) LIMIT 1"
    return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Five placeholders, bound in order: reader, source, then the three principal values used
        // by the != tests.
        _stmt.bindText(_argIndex, reader)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        _argIndex = 3
        _stmt.bindText(_argIndex, device)
        _argIndex = 4
        _stmt.bindText(_argIndex, account)
        _argIndex = 5
        _stmt.bindLong(_argIndex, binding)
        val _columnIndexOfReaderId: Int = getColumnIndexOrThrow(_stmt, "readerId")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPrincipalDeviceId: Int = getColumnIndexOrThrow(_stmt, "principalDeviceId")
        val _columnIndexOfPrincipalAccountId: Int = getColumnIndexOrThrow(_stmt, "principalAccountId")
        val _columnIndexOfPrincipalBindingVersion: Int = getColumnIndexOrThrow(_stmt, "principalBindingVersion")
        val _result: SpeechRecognitionRequestRow?
        if (_stmt.step()) {
          val _tmpReaderId: String
          _tmpReaderId = _stmt.getText(_columnIndexOfReaderId)
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPrincipalDeviceId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalDeviceId)) {
            _tmpPrincipalDeviceId = null
          } else {
            _tmpPrincipalDeviceId = _stmt.getText(_columnIndexOfPrincipalDeviceId)
          }
          val _tmpPrincipalAccountId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccountId)) {
            _tmpPrincipalAccountId = null
          } else {
            _tmpPrincipalAccountId = _stmt.getText(_columnIndexOfPrincipalAccountId)
          }
          val _tmpPrincipalBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfPrincipalBindingVersion)) {
            _tmpPrincipalBindingVersion = null
          } else {
            _tmpPrincipalBindingVersion = _stmt.getLong(_columnIndexOfPrincipalBindingVersion)
          }
          _result =
              SpeechRecognitionRequestRow(_tmpReaderId,_tmpEpoch,_tmpSourceKey,_tmpSourceJson,_tmpRequestId,_tmpPending,_tmpCreatedAtMs,_tmpPrincipalDeviceId,_tmpPrincipalAccountId,_tmpPrincipalBindingVersion)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns pending rows for this reader and source whose principal equals the given one in all
   * three fields. The result is capped at two rows, ordered by ascending epoch.
   */
  public override suspend fun knownPending(
    reader: String,
    source: String,
    device: String,
    account: String,
    binding: Long,
  ): List<SpeechRecognitionRequestRow> {
    // LIMIT 2 is enough for a caller to tell none, exactly one and more than one apart, without
    // reading every duplicate. ORDER BY epoch puts the lowest epoch first.
    val _sql: String =
        "SELECT * FROM speech_recognition_requests_v1 WHERE readerId=? AND sourceKey=? AND pending=1 AND principalDeviceId=? AND principalAccountId=? AND principalBindingVersion=? ORDER BY epoch LIMIT 2"
    return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, reader)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        _argIndex = 3
        _stmt.bindText(_argIndex, device)
        _argIndex = 4
        _stmt.bindText(_argIndex, account)
        _argIndex = 5
        // Equality on a bound value never matches a NULL column, so rows with a missing principal
        // field cannot appear here.
        _stmt.bindLong(_argIndex, binding)
        val _columnIndexOfReaderId: Int = getColumnIndexOrThrow(_stmt, "readerId")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPrincipalDeviceId: Int = getColumnIndexOrThrow(_stmt, "principalDeviceId")
        val _columnIndexOfPrincipalAccountId: Int = getColumnIndexOrThrow(_stmt, "principalAccountId")
        val _columnIndexOfPrincipalBindingVersion: Int = getColumnIndexOrThrow(_stmt, "principalBindingVersion")
        // The list holds zero, one or two rows; an empty list means no pending request for this
        // exact principal.
        val _result: MutableList<SpeechRecognitionRequestRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SpeechRecognitionRequestRow
          val _tmpReaderId: String
          _tmpReaderId = _stmt.getText(_columnIndexOfReaderId)
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPrincipalDeviceId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalDeviceId)) {
            _tmpPrincipalDeviceId = null
          } else {
            _tmpPrincipalDeviceId = _stmt.getText(_columnIndexOfPrincipalDeviceId)
          }
          val _tmpPrincipalAccountId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccountId)) {
            _tmpPrincipalAccountId = null
          } else {
            _tmpPrincipalAccountId = _stmt.getText(_columnIndexOfPrincipalAccountId)
          }
          val _tmpPrincipalBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfPrincipalBindingVersion)) {
            _tmpPrincipalBindingVersion = null
          } else {
            _tmpPrincipalBindingVersion = _stmt.getLong(_columnIndexOfPrincipalBindingVersion)
          }
          _item =
              SpeechRecognitionRequestRow(_tmpReaderId,_tmpEpoch,_tmpSourceKey,_tmpSourceJson,_tmpRequestId,_tmpPending,_tmpCreatedAtMs,_tmpPrincipalDeviceId,_tmpPrincipalAccountId,_tmpPrincipalBindingVersion)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the most recent settled row (pending=0) for this reader, source and exact principal,
   * or null when none exists.
   */
  public override suspend fun knownSettled(
    reader: String,
    source: String,
    device: String,
    account: String,
    binding: Long,
  ): SpeechRecognitionRequestRow? {
    // Newest is decided by createdAtMs. When two rows share a timestamp, the higher epoch wins:
    // rows at (1000, 2) and (1000, 5) return the epoch 5 row.
    val _sql: String =
        "SELECT * FROM speech_recognition_requests_v1 WHERE readerId=? AND sourceKey=? AND pending=0 AND principalDeviceId=? AND principalAccountId=? AND principalBindingVersion=? ORDER BY createdAtMs DESC,epoch DESC LIMIT 1"
    return performSuspending(__db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, reader)
        _argIndex = 2
        _stmt.bindText(_argIndex, source)
        _argIndex = 3
        _stmt.bindText(_argIndex, device)
        _argIndex = 4
        _stmt.bindText(_argIndex, account)
        _argIndex = 5
        _stmt.bindLong(_argIndex, binding)
        val _columnIndexOfReaderId: Int = getColumnIndexOrThrow(_stmt, "readerId")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPrincipalDeviceId: Int = getColumnIndexOrThrow(_stmt, "principalDeviceId")
        val _columnIndexOfPrincipalAccountId: Int = getColumnIndexOrThrow(_stmt, "principalAccountId")
        val _columnIndexOfPrincipalBindingVersion: Int = getColumnIndexOrThrow(_stmt, "principalBindingVersion")
        val _result: SpeechRecognitionRequestRow?
        if (_stmt.step()) {
          val _tmpReaderId: String
          _tmpReaderId = _stmt.getText(_columnIndexOfReaderId)
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPrincipalDeviceId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalDeviceId)) {
            _tmpPrincipalDeviceId = null
          } else {
            _tmpPrincipalDeviceId = _stmt.getText(_columnIndexOfPrincipalDeviceId)
          }
          val _tmpPrincipalAccountId: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccountId)) {
            _tmpPrincipalAccountId = null
          } else {
            _tmpPrincipalAccountId = _stmt.getText(_columnIndexOfPrincipalAccountId)
          }
          val _tmpPrincipalBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfPrincipalBindingVersion)) {
            _tmpPrincipalBindingVersion = null
          } else {
            _tmpPrincipalBindingVersion = _stmt.getLong(_columnIndexOfPrincipalBindingVersion)
          }
          _result =
              SpeechRecognitionRequestRow(_tmpReaderId,_tmpEpoch,_tmpSourceKey,_tmpSourceJson,_tmpRequestId,_tmpPending,_tmpCreatedAtMs,_tmpPrincipalDeviceId,_tmpPrincipalAccountId,_tmpPrincipalBindingVersion)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks one pending request as settled and returns how many rows changed. 1 means this exact
   * request was still pending and now is not; 0 means no row matched.
   */
  public override suspend fun completed(
    reader: String,
    epoch: Long,
    source: String,
    sourceJson: String,
    id: String,
    device: String,
    account: String,
    binding: Long,
  ): Int {
    // Every identifying column must match, including sourceJson and requestId, along with
    // pending=1 and the full principal. A request replaced since it was read, settled already, or
    // owned by another principal is left as is.
    val _sql: String =
        "UPDATE speech_recognition_requests_v1 SET pending=0 WHERE readerId=? AND epoch=? AND sourceKey=? AND sourceJson=? AND requestId=? AND pending=1 AND principalDeviceId=? AND principalAccountId=? AND principalBindingVersion=?"
    // Runs as a write in a transaction, so the UPDATE and the change count read after it come from
    // the same connection state.
    return performSuspending(__db, isReadOnly = false, inTransaction = true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, reader)
        _argIndex = 2
        _stmt.bindLong(_argIndex, epoch)
        _argIndex = 3
        _stmt.bindText(_argIndex, source)
        _argIndex = 4
        _stmt.bindText(_argIndex, sourceJson)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _argIndex = 6
        _stmt.bindText(_argIndex, device)
        _argIndex = 7
        _stmt.bindText(_argIndex, account)
        _argIndex = 8
        _stmt.bindLong(_argIndex, binding)
        // An UPDATE returns no rows, so a single step executes it completely.
        _stmt.step()
        // getTotalChangedRows reports the rows changed by the statement just run on this
        // connection, and it is read before the statement is closed. A second call on the same row
        // returns 0, because pending is already 0.
        return@performSuspending getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Exposes the type converters this DAO needs, for use by the database that builds it.
   */
  public companion object {
    /**
     * The list is empty because no type converter is used. pending is converted to and from 1/0
     * inline, and every other column maps straight to text or long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
