/*
 * Persists and reads per-account chat sync state in SQLite through Room. It covers message state
 * bits, an outbox of pending state operations, sync cursors, message association rows, snapshot
 * actions, album copy access and pending sends. Writes go through insert adapters whose SQL fixes
 * each table's conflict policy, or through hand-bound UPDATE and DELETE statements, each run by
 * performBlocking inside a write transaction. Reads run read-only without a transaction: they
 * prepare a statement, bind arguments in placeholder order, map columns and close the statement in
 * a finally block. Outbox rows move from putOp to due and dueGroups while their refusal is NULL,
 * then leave through settle or are parked by refuse; snapshot actions go through putAction,
 * nextAction, advanceAction and finishAction.
 */
package video.pose.app.chat.state

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import video.pose.app.chat.ChatPendingSendRow

/**
 * Every method blocks the calling thread until its statement finishes on a connection taken from
 * the RoomDatabase passed in here. One instance shares that database across all tables below.
 */
public class AccountStateDao_Impl(private val __db: RoomDatabase) : AccountStateDao {
  /**
   * Uses INSERT OR REPLACE, so writing a state row that clashes with an existing one on a unique
   * constraint replaces the whole row. The new bits and stateSeq overwrite the old ones; nothing
   * is merged.
   */
  private val __insertAdapterOfAccountMessageStateRow: EntityInsertAdapter<AccountMessageStateRow> =
      object : EntityInsertAdapter<AccountMessageStateRow>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `chat_account_state_v1` (`owner`,`accountId`,`groupId`,`generation`,`messageId`,`bits`,`stateSeq`) VALUES (?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: AccountMessageStateRow) {
          statement.bindText(1, entity.owner)
          statement.bindText(2, entity.accountId)
          statement.bindText(3, entity.groupId)
          statement.bindLong(4, entity.generation)
          statement.bindText(5, entity.messageId)
          // The Int bits are widened to a Long for SQLite, and state() narrows them back with
          // toInt, so any Int value round-trips unchanged.
          statement.bindLong(6, entity.bits.toLong())
          statement.bindLong(7, entity.stateSeq)
        }
      }

  /**
   * Uses INSERT OR ABORT, so queuing an op that clashes with an existing row on a unique
   * constraint throws instead of overwriting it. putOp passes that exception to its caller.
   */
  private val __insertAdapterOfAccountStateOpRow: EntityInsertAdapter<AccountStateOpRow> = object :
      EntityInsertAdapter<AccountStateOpRow>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `chat_account_outbox_v1` (`owner`,`accountId`,`opId`,`groupId`,`generation`,`messageId`,`bits`,`refusal`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AccountStateOpRow) {
      statement.bindText(1, entity.owner)
      statement.bindText(2, entity.accountId)
      statement.bindText(3, entity.opId)
      statement.bindText(4, entity.groupId)
      statement.bindLong(5, entity.generation)
      statement.bindText(6, entity.messageId)
      statement.bindLong(7, entity.bits.toLong())
      // A null refusal is bound as SQL NULL, which is exactly what due and dueGroups select with
      // "refusal IS NULL". A freshly queued op with no refusal is therefore due at once.
      val _tmpRefusal: String? = entity.refusal
      if (_tmpRefusal == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpRefusal)
      }
    }
  }

  /**
   * Uses INSERT OR REPLACE, so putCursor rewrites every column of a clashing cursor row. A caller
   * that wants to keep stateThrough, contentThrough or olderBefore must pass the old values again,
   * because a null here stores NULL.
   */
  private val __insertAdapterOfAccountStateCursorRow: EntityInsertAdapter<AccountStateCursorRow> =
      object : EntityInsertAdapter<AccountStateCursorRow>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `chat_account_cursor_v1` (`owner`,`accountId`,`groupId`,`generation`,`stateAfter`,`contentAfter`,`stateThrough`,`contentThrough`,`olderBefore`,`olderDone`) VALUES (?,?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: AccountStateCursorRow) {
          statement.bindText(1, entity.owner)
          statement.bindText(2, entity.accountId)
          statement.bindText(3, entity.groupId)
          statement.bindLong(4, entity.generation)
          statement.bindLong(5, entity.stateAfter)
          statement.bindLong(6, entity.contentAfter)
          // Each nullable Long becomes SQL NULL when absent, and cursor() maps NULL back to null,
          // so "not set" and 0 stay distinct.
          val _tmpStateThrough: Long? = entity.stateThrough
          if (_tmpStateThrough == null) {
            statement.bindNull(7)
          } else {
            statement.bindLong(7, _tmpStateThrough)
          }
          val _tmpContentThrough: Long? = entity.contentThrough
          if (_tmpContentThrough == null) {
            statement.bindNull(8)
          } else {
            statement.bindLong(8, _tmpContentThrough)
          }
          val _tmpOlderBefore: Long? = entity.olderBefore
          if (_tmpOlderBefore == null) {
            statement.bindNull(9)
          } else {
            statement.bindLong(9, _tmpOlderBefore)
          }
          // olderDone is stored as 1 or 0; cursor() treats any nonzero value as true.
          statement.bindLong(10, if (entity.olderDone) 1L else 0L)
        }
      }

  /**
   * Uses INSERT OR IGNORE, so an association that clashes with an existing row on a unique
   * constraint is skipped without error and the stored row keeps its values. upgradeAccess is the
   * path that changes an existing row.
   */
  private val __insertAdapterOfAccountMessageAccessRow:
      EntityInsertAdapter<AccountMessageAccessRow> = object :
      EntityInsertAdapter<AccountMessageAccessRow>() {
    // nullif(?, 0) turns a seq of 0 into NULL before it reaches the column. A row built with seq =
    // 0 therefore leaves the value to the database, while seq = 42 is stored as 42.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `chat_account_messages_v1` (`seq`,`owner`,`accountId`,`groupId`,`generation`,`messageId`,`arrivalSeq`,`selfAuthored`,`published`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AccountMessageAccessRow) {
      statement.bindLong(1, entity.seq)
      statement.bindText(2, entity.owner)
      statement.bindText(3, entity.accountId)
      statement.bindText(4, entity.groupId)
      statement.bindLong(5, entity.generation)
      statement.bindText(6, entity.messageId)
      statement.bindLong(7, entity.arrivalSeq)
      // Both booleans are written as 1 or 0. access and snapshotPage read any nonzero value as
      // true, and upgradeAccess relies on these two values for its MAX.
      statement.bindLong(8, if (entity.selfAuthored) 1L else 0L)
      statement.bindLong(9, if (entity.published) 1L else 0L)
    }
  }

  /**
   * Uses INSERT OR ABORT, so adding a snapshot action that clashes with an existing one throws
   * rather than resetting its progress in afterAssociation.
   */
  private val __insertAdapterOfAccountSnapshotActionRow:
      EntityInsertAdapter<AccountSnapshotActionRow> = object :
      EntityInsertAdapter<AccountSnapshotActionRow>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `chat_account_actions_v1` (`owner`,`accountId`,`actionId`,`groupId`,`generation`,`throughAssociation`,`throughArrival`,`afterAssociation`,`bits`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AccountSnapshotActionRow) {
      statement.bindText(1, entity.owner)
      statement.bindText(2, entity.accountId)
      statement.bindText(3, entity.actionId)
      statement.bindText(4, entity.groupId)
      statement.bindLong(5, entity.generation)
      statement.bindLong(6, entity.throughAssociation)
      statement.bindLong(7, entity.throughArrival)
      statement.bindLong(8, entity.afterAssociation)
      statement.bindLong(9, entity.bits.toLong())
    }
  }

  /**
   * Uses INSERT OR REPLACE, so a newer copy row replaces a clashing one, including its
   * authorityEpoch.
   */
  private val __insertAdapterOfAccountCopyAccessRow: EntityInsertAdapter<AccountCopyAccessRow> =
      object : EntityInsertAdapter<AccountCopyAccessRow>() {
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `album_account_copies_v1` (`owner`,`accountId`,`riderId`,`sessionId`,`runId`,`cameraId`,`authorityEpoch`) VALUES (?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: AccountCopyAccessRow) {
          statement.bindText(1, entity.owner)
          statement.bindText(2, entity.accountId)
          statement.bindText(3, entity.riderId)
          statement.bindText(4, entity.sessionId)
          statement.bindText(5, entity.runId)
          statement.bindText(6, entity.cameraId)
          statement.bindLong(7, entity.authorityEpoch)
        }
      }

  /**
   * Uses INSERT OR REPLACE, so re-saving a pending send replaces the stored row. Null clipBlobId
   * and withdrawnAtMs are written as SQL NULL.
   */
  private val __insertAdapterOfChatPendingSendRow: EntityInsertAdapter<ChatPendingSendRow> = object
      : EntityInsertAdapter<ChatPendingSendRow>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `chat_pending_sends_v1` (`id`,`owner`,`groupId`,`generation`,`text`,`clipBlobId`,`createdAtMs`,`withdrawnAtMs`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ChatPendingSendRow) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.owner)
      statement.bindText(3, entity.groupId)
      statement.bindLong(4, entity.generation)
      statement.bindText(5, entity.text)
      val _tmpClipBlobId: String? = entity.clipBlobId
      if (_tmpClipBlobId == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpClipBlobId)
      }
      statement.bindLong(7, entity.createdAtMs)
      val _tmpWithdrawnAtMs: Long? = entity.withdrawnAtMs
      if (_tmpWithdrawnAtMs == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpWithdrawnAtMs)
      }
    }
  }

  /**
   * Runs the insert in a write transaction; a clashing row is replaced as described on the
   * adapter.
   */
  public override fun putState(row: AccountMessageStateRow) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfAccountMessageStateRow.insert(_connection, row)
    }
  }

  /**
   * Runs in a write transaction. On a clash the ABORT policy raises an error, the transaction does
   * not commit and the exception reaches the caller.
   */
  public override fun putOp(row: AccountStateOpRow) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfAccountStateOpRow.insert(_connection, row)
    }
  }

  /**
   * Replaces the whole cursor row in one write transaction.
   */
  public override fun putCursor(row: AccountStateCursorRow) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfAccountStateCursorRow.insert(_connection, row)
    }
  }

  /**
   * Returns the row id reported by the insert adapter. When the IGNORE policy skips a clashing row
   * nothing changes, and Room's insertAndReturnId reports -1 instead of an id.
   */
  public override fun associate(row: AccountMessageAccessRow): Long =
      performBlocking(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfAccountMessageAccessRow.insertAndReturnId(_connection,
            row)
        _result
      }

  /**
   * Inserts a new snapshot action; a clash throws because of the ABORT policy.
   */
  public override fun putAction(row: AccountSnapshotActionRow) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfAccountSnapshotActionRow.insert(_connection, row)
    }
  }

  /**
   * Stores or replaces the album copy row for its key.
   */
  public override fun putCopy(row: AccountCopyAccessRow) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfAccountCopyAccessRow.insert(_connection, row)
    }
  }

  /**
   * Stores or replaces a pending send row.
   */
  public override fun putPending(row: ChatPendingSendRow) {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfChatPendingSendRow.insert(_connection, row)
    }
  }

  /**
   * Looks up one message's state by its full five-part key and returns null when no row matches.
   */
  public override fun state(
    owner: String,
    account: String,
    groupId: String,
    generation: Long,
    id: String,
  ): AccountMessageStateRow? {
    val _sql: String =
        "SELECT * FROM chat_account_state_v1 WHERE owner=? AND accountId=? AND groupId=? AND generation=? AND messageId=?"
    // The flags ask for a read-only connection and no transaction. This lookup is not atomic with
    // any write that follows it.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex follows the placeholder being bound; the binds must run in the same order as the
      // ? marks in _sql.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, generation)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        // Columns are located by name because the query uses SELECT *. getColumnIndexOrThrow fails
        // if a named column is absent from the result.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfBits: Int = getColumnIndexOrThrow(_stmt, "bits")
        val _columnIndexOfStateSeq: Int = getColumnIndexOrThrow(_stmt, "stateSeq")
        val _result: AccountMessageStateRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpBits: Int
          // bits is narrowed back to Int, which undoes the widening done by the state adapter.
          _tmpBits = _stmt.getLong(_columnIndexOfBits).toInt()
          val _tmpStateSeq: Long
          _tmpStateSeq = _stmt.getLong(_columnIndexOfStateSeq)
          _result =
              AccountMessageStateRow(_tmpOwner, _tmpAccountId, _tmpGroupId, _tmpGeneration,
                  _tmpMessageId, _tmpBits, _tmpStateSeq)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a bind or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Lists up to limit queued ops for one group and generation that have no refusal, ordered by
   * opId. opId is text, so the order is string order: "op10" comes before "op9".
   */
  public override fun due(
    owner: String,
    account: String,
    groupId: String,
    generation: Long,
    limit: Int,
  ): List<AccountStateOpRow> {
    val _sql: String =
        "SELECT * FROM chat_account_outbox_v1 WHERE owner=? AND accountId=? AND groupId=? AND generation=? AND refusal IS NULL ORDER BY opId LIMIT ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, generation)
        _argIndex = 5
        // limit is bound as a Long. SQLite treats a negative LIMIT as no limit, so -1 returns
        // every due op.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfOpId: Int = getColumnIndexOrThrow(_stmt, "opId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfBits: Int = getColumnIndexOrThrow(_stmt, "bits")
        val _columnIndexOfRefusal: Int = getColumnIndexOrThrow(_stmt, "refusal")
        val _result: MutableList<AccountStateOpRow> = mutableListOf()
        // Each row becomes one AccountStateOpRow in query order. If nothing is due, the loop never
        // runs and an empty list is returned.
        while (_stmt.step()) {
          val _item: AccountStateOpRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpOpId: String
          _tmpOpId = _stmt.getText(_columnIndexOfOpId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpBits: Int
          _tmpBits = _stmt.getLong(_columnIndexOfBits).toInt()
          val _tmpRefusal: String?
          if (_stmt.isNull(_columnIndexOfRefusal)) {
            _tmpRefusal = null
          } else {
            _tmpRefusal = _stmt.getText(_columnIndexOfRefusal)
          }
          _item =
              AccountStateOpRow(_tmpOwner, _tmpAccountId, _tmpOpId, _tmpGroupId, _tmpGeneration,
                  _tmpMessageId, _tmpBits, _tmpRefusal)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the single sync cursor for an owner, account, group and generation, or null if none has
   * been stored yet.
   */
  public override fun cursor(
    owner: String,
    account: String,
    groupId: String,
    generation: Long,
  ): AccountStateCursorRow? {
    val _sql: String =
        "SELECT * FROM chat_account_cursor_v1 WHERE owner=? AND accountId=? AND groupId=? AND generation=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, generation)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfStateAfter: Int = getColumnIndexOrThrow(_stmt, "stateAfter")
        val _columnIndexOfContentAfter: Int = getColumnIndexOrThrow(_stmt, "contentAfter")
        val _columnIndexOfStateThrough: Int = getColumnIndexOrThrow(_stmt, "stateThrough")
        val _columnIndexOfContentThrough: Int = getColumnIndexOrThrow(_stmt, "contentThrough")
        val _columnIndexOfOlderBefore: Int = getColumnIndexOrThrow(_stmt, "olderBefore")
        val _columnIndexOfOlderDone: Int = getColumnIndexOrThrow(_stmt, "olderDone")
        val _result: AccountStateCursorRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpStateAfter: Long
          _tmpStateAfter = _stmt.getLong(_columnIndexOfStateAfter)
          val _tmpContentAfter: Long
          _tmpContentAfter = _stmt.getLong(_columnIndexOfContentAfter)
          // The three optional positions keep SQL NULL as null, matching how the cursor adapter
          // writes them.
          val _tmpStateThrough: Long?
          if (_stmt.isNull(_columnIndexOfStateThrough)) {
            _tmpStateThrough = null
          } else {
            _tmpStateThrough = _stmt.getLong(_columnIndexOfStateThrough)
          }
          val _tmpContentThrough: Long?
          if (_stmt.isNull(_columnIndexOfContentThrough)) {
            _tmpContentThrough = null
          } else {
            _tmpContentThrough = _stmt.getLong(_columnIndexOfContentThrough)
          }
          val _tmpOlderBefore: Long?
          if (_stmt.isNull(_columnIndexOfOlderBefore)) {
            _tmpOlderBefore = null
          } else {
            _tmpOlderBefore = _stmt.getLong(_columnIndexOfOlderBefore)
          }
          val _tmpOlderDone: Boolean
          val _tmp: Int
          // olderDone is stored as an integer; any nonzero value reads as true.
          _tmp = _stmt.getLong(_columnIndexOfOlderDone).toInt()
          _tmpOlderDone = _tmp != 0
          _result =
              AccountStateCursorRow(_tmpOwner, _tmpAccountId, _tmpGroupId, _tmpGeneration,
                  _tmpStateAfter, _tmpContentAfter, _tmpStateThrough, _tmpContentThrough,
                  _tmpOlderBefore, _tmpOlderDone)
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
   * Fetches the association row for one message under one account, or null when it has never been
   * associated.
   */
  public override fun access(
    owner: String,
    account: String,
    groupId: String,
    generation: Long,
    id: String,
  ): AccountMessageAccessRow? {
    val _sql: String =
        "SELECT * FROM chat_account_messages_v1 WHERE owner=? AND accountId=? AND groupId=? AND generation=? AND messageId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, generation)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfArrivalSeq: Int = getColumnIndexOrThrow(_stmt, "arrivalSeq")
        val _columnIndexOfSelfAuthored: Int = getColumnIndexOrThrow(_stmt, "selfAuthored")
        val _columnIndexOfPublished: Int = getColumnIndexOrThrow(_stmt, "published")
        val _result: AccountMessageAccessRow?
        if (_stmt.step()) {
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpArrivalSeq: Long
          _tmpArrivalSeq = _stmt.getLong(_columnIndexOfArrivalSeq)
          val _tmpSelfAuthored: Boolean
          // selfAuthored and published are read as nonzero meaning true, the inverse of the 1/0
          // binding in the insert adapter.
          _tmpSelfAuthored = _stmt.getLong(_columnIndexOfSelfAuthored).toInt() != 0
          val _tmpPublished: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPublished).toInt()
          _tmpPublished = _tmp != 0
          _result =
              AccountMessageAccessRow(_tmpSeq, _tmpOwner, _tmpAccountId, _tmpGroupId,
                  _tmpGeneration, _tmpMessageId, _tmpArrivalSeq, _tmpSelfAuthored, _tmpPublished)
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
   * Reports whether any account under this owner has an association row for the message in that
   * group and generation. accountId is deliberately absent from the filter, so a claim by another
   * account also counts.
   */
  public override fun claimed(
    owner: String,
    groupId: String,
    generation: Long,
    id: String,
  ): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM chat_account_messages_v1 WHERE owner=? AND groupId=? AND generation=? AND messageId=?)"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, generation)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        val _result: Boolean
        // EXISTS yields one row holding 1 or 0, so step() normally succeeds. The false branch only
        // covers a result with no row at all.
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
   * Returns the highest association seq for an account in a group and generation, or null when
   * there are none.
   */
  public override fun lastAssociation(
    owner: String,
    account: String,
    groupId: String,
    generation: Long,
  ): Long? {
    val _sql: String =
        "SELECT MAX(seq) FROM chat_account_messages_v1 WHERE owner=? AND accountId=? AND groupId=? AND generation=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, generation)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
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
   * Returns one page of associations with seq in the half-open range (after, through] and
   * arrivalSeq at most throughArrival, ordered by seq and capped at limit. With seqs 3, 7 and 12
   * stored, after = 3 and through = 12 give 7 and 12. If row 12 has an arrivalSeq above
   * throughArrival, only 7 comes back.
   */
  public override fun snapshotPage(
    owner: String,
    account: String,
    groupId: String,
    generation: Long,
    after: Long,
    through: Long,
    throughArrival: Long,
    limit: Int,
  ): List<AccountMessageAccessRow> {
    val _sql: String =
        "SELECT * FROM chat_account_messages_v1 WHERE owner=? AND accountId=? AND groupId=? AND generation=? AND seq>? AND seq<=? AND arrivalSeq<=? ORDER BY seq LIMIT ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, generation)
        _argIndex = 5
        _stmt.bindLong(_argIndex, after)
        _argIndex = 6
        _stmt.bindLong(_argIndex, through)
        _argIndex = 7
        _stmt.bindLong(_argIndex, throughArrival)
        _argIndex = 8
        // A caller paging through the range passes the seq of the last row it received as the next
        // after, so no row is returned twice.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfArrivalSeq: Int = getColumnIndexOrThrow(_stmt, "arrivalSeq")
        val _columnIndexOfSelfAuthored: Int = getColumnIndexOrThrow(_stmt, "selfAuthored")
        val _columnIndexOfPublished: Int = getColumnIndexOrThrow(_stmt, "published")
        val _result: MutableList<AccountMessageAccessRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AccountMessageAccessRow
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpArrivalSeq: Long
          _tmpArrivalSeq = _stmt.getLong(_columnIndexOfArrivalSeq)
          val _tmpSelfAuthored: Boolean
          _tmpSelfAuthored = _stmt.getLong(_columnIndexOfSelfAuthored).toInt() != 0
          val _tmpPublished: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPublished).toInt()
          _tmpPublished = _tmp != 0
          _item =
              AccountMessageAccessRow(_tmpSeq, _tmpOwner, _tmpAccountId, _tmpGroupId,
                  _tmpGeneration, _tmpMessageId, _tmpArrivalSeq, _tmpSelfAuthored, _tmpPublished)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks the action with the smallest actionId in string order for this owner and account, across
   * all groups and generations. Returns null when no actions remain.
   */
  public override fun nextAction(owner: String, account: String): AccountSnapshotActionRow? {
    val _sql: String =
        "SELECT * FROM chat_account_actions_v1 WHERE owner=? AND accountId=? ORDER BY actionId LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfActionId: Int = getColumnIndexOrThrow(_stmt, "actionId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfThroughAssociation: Int = getColumnIndexOrThrow(_stmt,
            "throughAssociation")
        val _columnIndexOfThroughArrival: Int = getColumnIndexOrThrow(_stmt, "throughArrival")
        val _columnIndexOfAfterAssociation: Int = getColumnIndexOrThrow(_stmt, "afterAssociation")
        val _columnIndexOfBits: Int = getColumnIndexOrThrow(_stmt, "bits")
        val _result: AccountSnapshotActionRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpActionId: String
          _tmpActionId = _stmt.getText(_columnIndexOfActionId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpThroughAssociation: Long
          _tmpThroughAssociation = _stmt.getLong(_columnIndexOfThroughAssociation)
          val _tmpThroughArrival: Long
          _tmpThroughArrival = _stmt.getLong(_columnIndexOfThroughArrival)
          val _tmpAfterAssociation: Long
          _tmpAfterAssociation = _stmt.getLong(_columnIndexOfAfterAssociation)
          val _tmpBits: Int
          _tmpBits = _stmt.getLong(_columnIndexOfBits).toInt()
          _result =
              AccountSnapshotActionRow(_tmpOwner, _tmpAccountId, _tmpActionId, _tmpGroupId,
                  _tmpGeneration, _tmpThroughAssociation, _tmpThroughArrival, _tmpAfterAssociation,
                  _tmpBits)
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
   * Fetches one snapshot action by its id, or null if it has been finished or never existed.
   */
  public override fun action(
    owner: String,
    account: String,
    action: String,
  ): AccountSnapshotActionRow? {
    val _sql: String =
        "SELECT * FROM chat_account_actions_v1 WHERE owner=? AND accountId=? AND actionId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, action)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfActionId: Int = getColumnIndexOrThrow(_stmt, "actionId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfThroughAssociation: Int = getColumnIndexOrThrow(_stmt,
            "throughAssociation")
        val _columnIndexOfThroughArrival: Int = getColumnIndexOrThrow(_stmt, "throughArrival")
        val _columnIndexOfAfterAssociation: Int = getColumnIndexOrThrow(_stmt, "afterAssociation")
        val _columnIndexOfBits: Int = getColumnIndexOrThrow(_stmt, "bits")
        val _result: AccountSnapshotActionRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpActionId: String
          _tmpActionId = _stmt.getText(_columnIndexOfActionId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpThroughAssociation: Long
          _tmpThroughAssociation = _stmt.getLong(_columnIndexOfThroughAssociation)
          val _tmpThroughArrival: Long
          _tmpThroughArrival = _stmt.getLong(_columnIndexOfThroughArrival)
          val _tmpAfterAssociation: Long
          _tmpAfterAssociation = _stmt.getLong(_columnIndexOfAfterAssociation)
          val _tmpBits: Int
          // bits is narrowed back to Int from the stored integer.
          _tmpBits = _stmt.getLong(_columnIndexOfBits).toInt()
          _result =
              AccountSnapshotActionRow(_tmpOwner, _tmpAccountId, _tmpActionId, _tmpGroupId,
                  _tmpGeneration, _tmpThroughAssociation, _tmpThroughArrival, _tmpAfterAssociation,
                  _tmpBits)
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
   * Reads only the kind column of a stored chat message. A missing message and a message whose
   * kind is NULL both return null, so a caller cannot tell them apart.
   */
  public override fun messageKind(owner: String, id: String): String? {
    val _sql: String = "SELECT kind FROM chat_messages_v1 WHERE owner=? AND id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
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
   * Looks up album copy access by its six text key parts; every part must match exactly.
   */
  public override fun copyAccess(
    owner: String,
    account: String,
    rider: String,
    session: String,
    run: String,
    camera: String,
  ): AccountCopyAccessRow? {
    val _sql: String =
        "SELECT * FROM album_account_copies_v1 WHERE owner=? AND accountId=? AND riderId=? AND sessionId=? AND runId=? AND cameraId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, rider)
        _argIndex = 4
        _stmt.bindText(_argIndex, session)
        _argIndex = 5
        _stmt.bindText(_argIndex, run)
        _argIndex = 6
        _stmt.bindText(_argIndex, camera)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfAuthorityEpoch: Int = getColumnIndexOrThrow(_stmt, "authorityEpoch")
        val _result: AccountCopyAccessRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpAuthorityEpoch: Long
          _tmpAuthorityEpoch = _stmt.getLong(_columnIndexOfAuthorityEpoch)
          _result =
              AccountCopyAccessRow(_tmpOwner, _tmpAccountId, _tmpRiderId, _tmpSessionId, _tmpRunId,
                  _tmpCameraId, _tmpAuthorityEpoch)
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
   * Lists distinct group and generation pairs that still have at least one unrefused op, sorted by
   * groupId then generation. At most 8 pairs are returned; a caller draining the outbox must query
   * again after settling to reach later groups.
   */
  public override fun dueGroups(owner: String, account: String): List<AccountStatePendingGroup> {
    val _sql: String =
        "SELECT DISTINCT groupId,generation FROM chat_account_outbox_v1 WHERE owner=? AND accountId=? AND refusal IS NULL ORDER BY groupId,generation LIMIT 8"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        // Column positions are fixed at 0 and 1 because the SELECT names groupId and then
        // generation.
        val _columnIndexOfGroupId: Int = 0
        val _columnIndexOfGeneration: Int = 1
        val _result: MutableList<AccountStatePendingGroup> = mutableListOf()
        while (_stmt.step()) {
          val _item: AccountStatePendingGroup
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          _item = AccountStatePendingGroup(_tmpGroupId, _tmpGeneration)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every outbox row for the account, including refused ones. This total can stay above
   * zero while due and dueGroups return nothing.
   */
  public override fun pendingCount(owner: String, account: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM chat_account_outbox_v1 WHERE owner=? AND accountId=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        val _result: Int
        if (_stmt.step()) {
          // COUNT(*) always yields one row, so this branch normally runs; the stored Long is
          // narrowed to Int.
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
   * Deletes one outbox op only if all seven values match, including bits. It returns the number of
   * rows removed, so a result of 0 means nothing matched, for example when the stored bits differ
   * from the ones given.
   */
  public override fun settle(
    owner: String,
    account: String,
    opId: String,
    groupId: String,
    generation: Long,
    id: String,
    bits: Int,
  ): Int {
    val _sql: String =
        "DELETE FROM chat_account_outbox_v1 WHERE owner=? AND accountId=? AND opId=? AND groupId=? AND generation=? AND messageId=? AND bits=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, opId)
        _argIndex = 4
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 5
        _stmt.bindLong(_argIndex, generation)
        _argIndex = 6
        _stmt.bindText(_argIndex, id)
        _argIndex = 7
        _stmt.bindLong(_argIndex, bits.toLong())
        // A DELETE produces no result rows; one step() runs the statement to completion.
        _stmt.step()
        // Reads the number of rows changed by the statement just run on this connection, inside
        // the same transaction.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores a refusal reason on matching ops so that due and dueGroups skip them; pendingCount
   * still counts them. The match uses owner, account, opId, messageId and bits but not groupId or
   * generation. Nothing is returned, so the caller cannot tell whether any row matched.
   */
  public override fun refuse(
    owner: String,
    account: String,
    opId: String,
    id: String,
    bits: Int,
    reason: String,
  ) {
    val _sql: String =
        "UPDATE chat_account_outbox_v1 SET refusal=? WHERE owner=? AND accountId=? AND opId=? AND messageId=? AND bits=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, reason)
        _argIndex = 2
        _stmt.bindText(_argIndex, owner)
        _argIndex = 3
        _stmt.bindText(_argIndex, account)
        _argIndex = 4
        _stmt.bindText(_argIndex, opId)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        _argIndex = 6
        _stmt.bindLong(_argIndex, bits.toLong())
        // UPDATE runs to completion in a single step.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites afterAssociation on one action with the given value, whether it is larger or
   * smaller than the stored one. No row changes if the action is gone.
   */
  public override fun advanceAction(
    owner: String,
    account: String,
    action: String,
    after: Long,
  ) {
    val _sql: String =
        "UPDATE chat_account_actions_v1 SET afterAssociation=? WHERE owner=? AND accountId=? AND actionId=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, after)
        _argIndex = 2
        _stmt.bindText(_argIndex, owner)
        _argIndex = 3
        _stmt.bindText(_argIndex, account)
        _argIndex = 4
        _stmt.bindText(_argIndex, action)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one snapshot action. nextAction then moves on to the next actionId in string order.
   */
  public override fun finishAction(
    owner: String,
    account: String,
    action: String,
  ) {
    val _sql: String =
        "DELETE FROM chat_account_actions_v1 WHERE owner=? AND accountId=? AND actionId=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, action)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets published to 1 on every association row of this account in the group and generation,
   * whatever each row's seq or arrival.
   */
  public override fun publish(
    owner: String,
    account: String,
    groupId: String,
    generation: Long,
  ) {
    val _sql: String =
        "UPDATE chat_account_messages_v1 SET published=1 WHERE owner=? AND accountId=? AND groupId=? AND generation=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, account)
        _argIndex = 3
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, generation)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates an existing association without inserting one; if no row matches, nothing happens.
   * arrivalSeq is always replaced by arrival, while published can only rise.
   */
  public override fun upgradeAccess(
    owner: String,
    account: String,
    groupId: String,
    generation: Long,
    id: String,
    arrival: Long,
    published: Boolean,
  ) {
    // MAX(published, ?) keeps a published row published. A stored 1 with published = false gives
    // MAX(1, 0) = 1, and a stored 0 with true gives 1.
    val _sql: String =
        "UPDATE chat_account_messages_v1 SET arrivalSeq=?, published=MAX(published,?) WHERE owner=? AND accountId=? AND groupId=? AND generation=? AND messageId=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, arrival)
        _argIndex = 2
        // The Boolean is bound as 1 or 0 so that MAX compares it against the stored integer flag.
        val _tmp: Long = if (published) 1L else 0L
        _stmt.bindLong(_argIndex, _tmp)
        _argIndex = 3
        _stmt.bindText(_argIndex, owner)
        _argIndex = 4
        _stmt.bindText(_argIndex, account)
        _argIndex = 5
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 6
        _stmt.bindLong(_argIndex, generation)
        _argIndex = 7
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that these rows need no custom type converters; every field maps to text, integer or a
   * 1/0 flag directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
