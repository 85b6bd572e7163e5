/*
 * Persists and reads rows of the review_creation_sidecars_v1 table for a ReviewCreationDao through
 * Room's SQLite connection API. A row is written once by an insert that ignores conflicts. It can
 * then be found by owner, session and run or by receipt id, or listed per owner in keyset pages.
 * It leaves the 'reserved' status through one of two guarded updates, and both also require a
 * matching assertionJson. Every call goes through performSuspending on the one shared database
 * handle: reads run read-only outside a transaction, while the insert and both updates run in a
 * writable transaction.
 */
package video.pose.app.album.review

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements the abstract ReviewCreationDao against the RoomDatabase passed in. It holds only the
 * database handle and one insert adapter, both set in init and never reassigned, so no call
 * carries state over to the next.
 */
public class ReviewCreationDao_Impl(
  __db: RoomDatabase,
) : ReviewCreationDao() {
  /**
   * Database that every method runs against; each call obtains its connection through
   * performSuspending instead of keeping one in a field.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertFirst call; it pairs the INSERT text with the
   * mapping from a ReviewCreationRow to the seventeen statement parameters.
   */
  private val __insertAdapterOfReviewCreationRow: EntityInsertAdapter<ReviewCreationRow>
  init {
    this.__db = __db
    this.__insertAdapterOfReviewCreationRow = object : EntityInsertAdapter<ReviewCreationRow>() {
      // OR IGNORE makes SQLite skip a row that hits a constraint conflict instead of failing, and
      // the stored row stays unchanged. So the first insert for a given key wins and later ones
      // write nothing. The order of this column list fixes the parameter indices that bind must
      // use.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `review_creation_sidecars_v1` (`owner`,`sessionId`,`runId`,`kind`,`importId`,`creatorAccountId`,`creatorBindingVersion`,`identityEpoch`,`channelId`,`generation`,`selectionEpoch`,`receiptId`,`creationDigest`,`assertionJson`,`status`,`receiptJson`,`refusalCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds parameters 1 to 17 in the same order as the column list in createQuery; moving a
      // column in one place but not the other would put values into the wrong columns. The
      // non-null properties (owner, sessionId, runId, kind, creationDigest, status) bind directly.
      // Each nullable one binds SQL NULL when absent, so a null generation is stored as NULL, not
      // 0.
      protected override fun bind(statement: SQLiteStatement, entity: ReviewCreationRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.kind)
        val _tmpImportId: String? = entity.importId
        if (_tmpImportId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpImportId)
        }
        val _tmpCreatorAccountId: String? = entity.creatorAccountId
        if (_tmpCreatorAccountId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCreatorAccountId)
        }
        // Long-valued columns go through bindLong; a real value of 0 is stored as 0 and stays
        // distinct from the NULL bound when the property is null.
        val _tmpCreatorBindingVersion: Long? = entity.creatorBindingVersion
        if (_tmpCreatorBindingVersion == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpCreatorBindingVersion)
        }
        val _tmpIdentityEpoch: Long? = entity.identityEpoch
        if (_tmpIdentityEpoch == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpIdentityEpoch)
        }
        val _tmpChannelId: String? = entity.channelId
        if (_tmpChannelId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpChannelId)
        }
        val _tmpGeneration: Long? = entity.generation
        if (_tmpGeneration == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpGeneration)
        }
        val _tmpSelectionEpoch: Long? = entity.selectionEpoch
        if (_tmpSelectionEpoch == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpSelectionEpoch)
        }
        val _tmpReceiptId: String? = entity.receiptId
        if (_tmpReceiptId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpReceiptId)
        }
        statement.bindText(13, entity.creationDigest)
        val _tmpAssertionJson: String? = entity.assertionJson
        if (_tmpAssertionJson == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpAssertionJson)
        }
        statement.bindText(15, entity.status)
        val _tmpReceiptJson: String? = entity.receiptJson
        if (_tmpReceiptJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpReceiptJson)
        }
        val _tmpRefusalCode: String? = entity.refusalCode
        if (_tmpRefusalCode == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpRefusalCode)
        }
      }
    }
  }

  /**
   * Returns the row id Room reports for the insert. With OR IGNORE, a conflicting row is not
   * written and Room returns -1, so a caller can tell a skipped insert from a new one by this
   * value. The insert runs in a writable transaction.
   */
  public override suspend fun insertFirst(row: ReviewCreationRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfReviewCreationRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Fetches the row for one owner, session and run, or null when none matches. All three values
   * are compared with =, so each must match exactly; if several rows matched, only the first one
   * SQLite returns is read.
   */
  public override suspend fun row(
    owner: String,
    session: String,
    run: String,
  ): ReviewCreationRow? {
    val _sql: String = "SELECT * FROM review_creation_sidecars_v1 WHERE owner=? AND sessionId=? AND runId=?"
    // The true/false arguments ask for a read-only connection without a transaction, because this
    // statement only reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex holds the 1-based parameter position; the three values are bound in the order
      // their placeholders appear in the WHERE clause.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, session)
        _argIndex = 3
        _stmt.bindText(_argIndex, run)
        // Columns are located by name in the SELECT * result, so the mapping does not depend on
        // the table's column order. A missing column makes getColumnIndexOrThrow throw before any
        // row is stepped.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImportId: Int = getColumnIndexOrThrow(_stmt, "importId")
        val _columnIndexOfCreatorAccountId: Int = getColumnIndexOrThrow(_stmt, "creatorAccountId")
        val _columnIndexOfCreatorBindingVersion: Int = getColumnIndexOrThrow(_stmt,
            "creatorBindingVersion")
        val _columnIndexOfIdentityEpoch: Int = getColumnIndexOrThrow(_stmt, "identityEpoch")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSelectionEpoch: Int = getColumnIndexOrThrow(_stmt, "selectionEpoch")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfCreationDigest: Int = getColumnIndexOrThrow(_stmt, "creationDigest")
        val _columnIndexOfAssertionJson: Int = getColumnIndexOrThrow(_stmt, "assertionJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfReceiptJson: Int = getColumnIndexOrThrow(_stmt, "receiptJson")
        val _columnIndexOfRefusalCode: Int = getColumnIndexOrThrow(_stmt, "refusalCode")
        // step() returns true only when a row is available. This method calls it once, so it reads
        // at most the first match, and a false result leaves the result null.
        val _result: ReviewCreationRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          // Each nullable column is tested with isNull before reading, because getText and getLong
          // return non-null types and cannot express a missing value; this keeps absent values
          // null on the returned row.
          val _tmpImportId: String?
          if (_stmt.isNull(_columnIndexOfImportId)) {
            _tmpImportId = null
          } else {
            _tmpImportId = _stmt.getText(_columnIndexOfImportId)
          }
          val _tmpCreatorAccountId: String?
          if (_stmt.isNull(_columnIndexOfCreatorAccountId)) {
            _tmpCreatorAccountId = null
          } else {
            _tmpCreatorAccountId = _stmt.getText(_columnIndexOfCreatorAccountId)
          }
          val _tmpCreatorBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfCreatorBindingVersion)) {
            _tmpCreatorBindingVersion = null
          } else {
            _tmpCreatorBindingVersion = _stmt.getLong(_columnIndexOfCreatorBindingVersion)
          }
          val _tmpIdentityEpoch: Long?
          if (_stmt.isNull(_columnIndexOfIdentityEpoch)) {
            _tmpIdentityEpoch = null
          } else {
            _tmpIdentityEpoch = _stmt.getLong(_columnIndexOfIdentityEpoch)
          }
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpGeneration: Long?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          }
          val _tmpSelectionEpoch: Long?
          if (_stmt.isNull(_columnIndexOfSelectionEpoch)) {
            _tmpSelectionEpoch = null
          } else {
            _tmpSelectionEpoch = _stmt.getLong(_columnIndexOfSelectionEpoch)
          }
          val _tmpReceiptId: String?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          }
          val _tmpCreationDigest: String
          _tmpCreationDigest = _stmt.getText(_columnIndexOfCreationDigest)
          val _tmpAssertionJson: String?
          if (_stmt.isNull(_columnIndexOfAssertionJson)) {
            _tmpAssertionJson = null
          } else {
            _tmpAssertionJson = _stmt.getText(_columnIndexOfAssertionJson)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpReceiptJson: String?
          if (_stmt.isNull(_columnIndexOfReceiptJson)) {
            _tmpReceiptJson = null
          } else {
            _tmpReceiptJson = _stmt.getText(_columnIndexOfReceiptJson)
          }
          val _tmpRefusalCode: String?
          if (_stmt.isNull(_columnIndexOfRefusalCode)) {
            _tmpRefusalCode = null
          } else {
            _tmpRefusalCode = _stmt.getText(_columnIndexOfRefusalCode)
          }
          // Arguments are passed by position, so their order must match the ReviewCreationRow
          // constructor's parameter order exactly.
          _result = ReviewCreationRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpKind,_tmpImportId,_tmpCreatorAccountId,_tmpCreatorBindingVersion,_tmpIdentityEpoch,_tmpChannelId,_tmpGeneration,_tmpSelectionEpoch,_tmpReceiptId,_tmpCreationDigest,_tmpAssertionJson,_tmpStatus,_tmpReceiptJson,_tmpRefusalCode)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement whether the lookup found a row, found none, or
        // threw while binding or reading.
        _stmt.close()
      }
    }
  }

  // Keyset paging over (sessionId, runId); a null afterSessionId starts at the first row.
  public override suspend fun backupPage(
    owner: String,
    afterSessionId: String?,
    afterRunId: String,
    limit: Int,
  ): List<ReviewCreationRow> {
    // Positions 2 to 4 all receive afterSessionId. When it is null, '? IS NULL' is true and every
    // row of the owner qualifies; otherwise a row qualifies only when it sorts after
    // (afterSessionId, afterRunId). Example with stored keys (a,1), (a,2), (b,1) and limit 2: a
    // null cursor returns (a,1) and (a,2). Passing a and 2 returns (b,1), and passing b and 1
    // returns an empty list.
    val _sql: String = "SELECT * FROM review_creation_sidecars_v1 WHERE owner=? AND (? IS NULL OR sessionId>? OR (sessionId=? AND runId>?)) ORDER BY sessionId,runId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // The same nullable value is bound to three placeholders separately because each ? is its
        // own parameter. All three must carry the same value, or the IS NULL test and the two
        // comparisons would be judging different cursors.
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
        // afterRunId is bound even for the first page; there the IS NULL branch already admits
        // every row, so its value has no effect.
        _stmt.bindText(_argIndex, afterRunId)
        _argIndex = 6
        // limit is passed as a 64-bit integer. SQLite treats a negative LIMIT as no limit, and a
        // limit of 0 yields an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImportId: Int = getColumnIndexOrThrow(_stmt, "importId")
        val _columnIndexOfCreatorAccountId: Int = getColumnIndexOrThrow(_stmt, "creatorAccountId")
        val _columnIndexOfCreatorBindingVersion: Int = getColumnIndexOrThrow(_stmt,
            "creatorBindingVersion")
        val _columnIndexOfIdentityEpoch: Int = getColumnIndexOrThrow(_stmt, "identityEpoch")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSelectionEpoch: Int = getColumnIndexOrThrow(_stmt, "selectionEpoch")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfCreationDigest: Int = getColumnIndexOrThrow(_stmt, "creationDigest")
        val _columnIndexOfAssertionJson: Int = getColumnIndexOrThrow(_stmt, "assertionJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfReceiptJson: Int = getColumnIndexOrThrow(_stmt, "receiptJson")
        val _columnIndexOfRefusalCode: Int = getColumnIndexOrThrow(_stmt, "refusalCode")
        // Rows arrive in sessionId, runId order, so the last element's sessionId and runId form
        // the cursor for the next call. With a positive limit, an empty list means no rows of this
        // owner remain after the cursor.
        val _result: MutableList<ReviewCreationRow> = mutableListOf()
        // Unlike row and receipt, this loop reads every returned row, up to the LIMIT.
        while (_stmt.step()) {
          val _item: ReviewCreationRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImportId: String?
          if (_stmt.isNull(_columnIndexOfImportId)) {
            _tmpImportId = null
          } else {
            _tmpImportId = _stmt.getText(_columnIndexOfImportId)
          }
          val _tmpCreatorAccountId: String?
          if (_stmt.isNull(_columnIndexOfCreatorAccountId)) {
            _tmpCreatorAccountId = null
          } else {
            _tmpCreatorAccountId = _stmt.getText(_columnIndexOfCreatorAccountId)
          }
          val _tmpCreatorBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfCreatorBindingVersion)) {
            _tmpCreatorBindingVersion = null
          } else {
            _tmpCreatorBindingVersion = _stmt.getLong(_columnIndexOfCreatorBindingVersion)
          }
          val _tmpIdentityEpoch: Long?
          if (_stmt.isNull(_columnIndexOfIdentityEpoch)) {
            _tmpIdentityEpoch = null
          } else {
            _tmpIdentityEpoch = _stmt.getLong(_columnIndexOfIdentityEpoch)
          }
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpGeneration: Long?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          }
          val _tmpSelectionEpoch: Long?
          if (_stmt.isNull(_columnIndexOfSelectionEpoch)) {
            _tmpSelectionEpoch = null
          } else {
            _tmpSelectionEpoch = _stmt.getLong(_columnIndexOfSelectionEpoch)
          }
          val _tmpReceiptId: String?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          }
          val _tmpCreationDigest: String
          _tmpCreationDigest = _stmt.getText(_columnIndexOfCreationDigest)
          val _tmpAssertionJson: String?
          if (_stmt.isNull(_columnIndexOfAssertionJson)) {
            _tmpAssertionJson = null
          } else {
            _tmpAssertionJson = _stmt.getText(_columnIndexOfAssertionJson)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpReceiptJson: String?
          if (_stmt.isNull(_columnIndexOfReceiptJson)) {
            _tmpReceiptJson = null
          } else {
            _tmpReceiptJson = _stmt.getText(_columnIndexOfReceiptJson)
          }
          val _tmpRefusalCode: String?
          if (_stmt.isNull(_columnIndexOfRefusalCode)) {
            _tmpRefusalCode = null
          } else {
            _tmpRefusalCode = _stmt.getText(_columnIndexOfRefusalCode)
          }
          _item =
              ReviewCreationRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpKind,_tmpImportId,_tmpCreatorAccountId,_tmpCreatorBindingVersion,_tmpIdentityEpoch,_tmpChannelId,_tmpGeneration,_tmpSelectionEpoch,_tmpReceiptId,_tmpCreationDigest,_tmpAssertionJson,_tmpStatus,_tmpReceiptJson,_tmpRefusalCode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a row by receiptId alone, across all owners. Rows whose receiptId is NULL never match
   * because = with NULL is never true, and LIMIT 1 stops after one match; the result is null when
   * nothing matches.
   */
  public override suspend fun receipt(receipt: String): ReviewCreationRow? {
    val _sql: String = "SELECT * FROM review_creation_sidecars_v1 WHERE receiptId=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // receipt is the only parameter; the column lookups and null handling that follow work the
        // same way as in row.
        _stmt.bindText(_argIndex, receipt)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfImportId: Int = getColumnIndexOrThrow(_stmt, "importId")
        val _columnIndexOfCreatorAccountId: Int = getColumnIndexOrThrow(_stmt, "creatorAccountId")
        val _columnIndexOfCreatorBindingVersion: Int = getColumnIndexOrThrow(_stmt,
            "creatorBindingVersion")
        val _columnIndexOfIdentityEpoch: Int = getColumnIndexOrThrow(_stmt, "identityEpoch")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSelectionEpoch: Int = getColumnIndexOrThrow(_stmt, "selectionEpoch")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfCreationDigest: Int = getColumnIndexOrThrow(_stmt, "creationDigest")
        val _columnIndexOfAssertionJson: Int = getColumnIndexOrThrow(_stmt, "assertionJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfReceiptJson: Int = getColumnIndexOrThrow(_stmt, "receiptJson")
        val _columnIndexOfRefusalCode: Int = getColumnIndexOrThrow(_stmt, "refusalCode")
        val _result: ReviewCreationRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpImportId: String?
          if (_stmt.isNull(_columnIndexOfImportId)) {
            _tmpImportId = null
          } else {
            _tmpImportId = _stmt.getText(_columnIndexOfImportId)
          }
          val _tmpCreatorAccountId: String?
          if (_stmt.isNull(_columnIndexOfCreatorAccountId)) {
            _tmpCreatorAccountId = null
          } else {
            _tmpCreatorAccountId = _stmt.getText(_columnIndexOfCreatorAccountId)
          }
          val _tmpCreatorBindingVersion: Long?
          if (_stmt.isNull(_columnIndexOfCreatorBindingVersion)) {
            _tmpCreatorBindingVersion = null
          } else {
            _tmpCreatorBindingVersion = _stmt.getLong(_columnIndexOfCreatorBindingVersion)
          }
          val _tmpIdentityEpoch: Long?
          if (_stmt.isNull(_columnIndexOfIdentityEpoch)) {
            _tmpIdentityEpoch = null
          } else {
            _tmpIdentityEpoch = _stmt.getLong(_columnIndexOfIdentityEpoch)
          }
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpGeneration: Long?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          }
          val _tmpSelectionEpoch: Long?
          if (_stmt.isNull(_columnIndexOfSelectionEpoch)) {
            _tmpSelectionEpoch = null
          } else {
            _tmpSelectionEpoch = _stmt.getLong(_columnIndexOfSelectionEpoch)
          }
          val _tmpReceiptId: String?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getText(_columnIndexOfReceiptId)
          }
          val _tmpCreationDigest: String
          _tmpCreationDigest = _stmt.getText(_columnIndexOfCreationDigest)
          val _tmpAssertionJson: String?
          if (_stmt.isNull(_columnIndexOfAssertionJson)) {
            _tmpAssertionJson = null
          } else {
            _tmpAssertionJson = _stmt.getText(_columnIndexOfAssertionJson)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpReceiptJson: String?
          if (_stmt.isNull(_columnIndexOfReceiptJson)) {
            _tmpReceiptJson = null
          } else {
            _tmpReceiptJson = _stmt.getText(_columnIndexOfReceiptJson)
          }
          val _tmpRefusalCode: String?
          if (_stmt.isNull(_columnIndexOfRefusalCode)) {
            _tmpRefusalCode = null
          } else {
            _tmpRefusalCode = _stmt.getText(_columnIndexOfRefusalCode)
          }
          _result = ReviewCreationRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpKind,_tmpImportId,_tmpCreatorAccountId,_tmpCreatorBindingVersion,_tmpIdentityEpoch,_tmpChannelId,_tmpGeneration,_tmpSelectionEpoch,_tmpReceiptId,_tmpCreationDigest,_tmpAssertionJson,_tmpStatus,_tmpReceiptJson,_tmpRefusalCode)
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
   * Moves a row from 'reserved' to 'accepted' and stores receipt in receiptJson, but only while
   * its status is still 'reserved' and its assertionJson equals assertion. Returns the number of
   * rows changed: 0 when the row is missing, already accepted or refused, or holds another
   * assertion; a NULL assertionJson never matches. The check and the write are one UPDATE, so two
   * racing calls cannot both change the row. The receiptId column is not touched.
   */
  public override suspend fun accepted(
    owner: String,
    session: String,
    run: String,
    assertion: String,
    receipt: String,
  ): Int {
    // Parameters are numbered by their position in the text, so receipt, which sits in the SET
    // clause, is 1 and assertion, last in the WHERE clause, is 5.
    val _sql: String = "UPDATE review_creation_sidecars_v1 SET status='accepted',receiptJson=? WHERE owner=? AND sessionId=? AND runId=? AND status='reserved' AND assertionJson=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, receipt)
        _argIndex = 2
        _stmt.bindText(_argIndex, owner)
        _argIndex = 3
        _stmt.bindText(_argIndex, session)
        _argIndex = 4
        _stmt.bindText(_argIndex, run)
        _argIndex = 5
        _stmt.bindText(_argIndex, assertion)
        // step() executes the UPDATE, which yields no result rows. getTotalChangedRows then reads
        // how many rows this statement changed on the same connection, and that count is the
        // return value.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counterpart of accepted: sets status 'refused' and records code in refusalCode under the same
   * guard on owner, session, run, 'reserved' status and assertionJson. Because both methods
   * require 'reserved', whichever succeeds first wins. For example, after accepted returns 1,
   * refused with the same key and assertion returns 0 and leaves the stored receiptJson and
   * refusalCode as they were.
   */
  public override suspend fun refused(
    owner: String,
    session: String,
    run: String,
    assertion: String,
    code: String,
  ): Int {
    val _sql: String = "UPDATE review_creation_sidecars_v1 SET status='refused',refusalCode=? WHERE owner=? AND sessionId=? AND runId=? AND status='reserved' AND assertionJson=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // code binds first because its SET placeholder comes before the four WHERE placeholders.
        _stmt.bindText(_argIndex, code)
        _argIndex = 2
        _stmt.bindText(_argIndex, owner)
        _argIndex = 3
        _stmt.bindText(_argIndex, session)
        _argIndex = 4
        _stmt.bindText(_argIndex, run)
        _argIndex = 5
        _stmt.bindText(_argIndex, assertion)
        _stmt.step()
        // A result of 1 means this call performed the refusal; 0 means the guard excluded the row,
        // and nothing was written.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a String or Long through the
     * bind and get calls above, so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
