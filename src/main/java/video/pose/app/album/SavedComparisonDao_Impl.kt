/*
 * Stores saved comparisons, their outbox of pending requests and each owner's feed cursor, and
 * offers the queries a sync routine needs over them. Reads go through __query, which binds
 * parameters with a lambda and maps the result with __rows, __outbox or __cursors. Writes go
 * through __update, which returns how many rows changed. Each conditional UPDATE guards on
 * localRevision, dirty or both, so a caller whose view of the row is stale changes nothing and
 * sees 0. adoptFeed, commit and settleRequest run the interface's own logic inside one write call,
 * so the DAO calls they make share its connection.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements SavedComparisonDao on saved_comparisons_v1, saved_comparison_outbox_v1 and
 * saved_comparisons_cursor_v1. Every call blocks; the @Transaction defaults run in one transaction.
 */
@Suppress("LocalVariableName")
internal class SavedComparisonDao_Impl(
  private val __db: RoomDatabase,
) : SavedComparisonDao {
  private val __insertAdapterOfSavedComparisonRow: EntityInsertAdapter<SavedComparisonRow> = SavedComparisonRowInsertAdapter()

  /**
   * Used only by insertIfAbsent; put uses the adapter above.
   */
  private val __insertIgnoreAdapterOfSavedComparisonRow: EntityInsertAdapter<SavedComparisonRow> = SavedComparisonRowIgnoreInsertAdapter()

  private val __insertAdapterOfSavedComparisonOutboxRow: EntityInsertAdapter<SavedComparisonOutboxRow> = SavedComparisonOutboxInsertAdapter()

  private val __insertAdapterOfSavedComparisonCursorRow: EntityInsertAdapter<SavedComparisonCursorRow> = SavedComparisonCursorInsertAdapter()

  /**
   * Tombstoned rows are left out, and the most recently updated row comes first.
   */
  public override fun all(owner: String): List<SavedComparisonRow> =
      __query("SELECT * FROM saved_comparisons_v1 WHERE owner=? AND deleted=0 ORDER BY updatedAtMs DESC", ::__rows) {
    it.bindText(1, owner)
  }

  /**
   * Returns only tombstoned rows (deleted=1) that have nothing left to push (dirty=0) for one
   * account, newest first; as in SQLite generally, a negative limit means no upper bound.
   */
  public override fun accountRows(owner: String, accountId: String, limit: Int): List<SavedComparisonRow> =
      __query("SELECT * FROM saved_comparisons_v1 WHERE owner=? AND deleted=1 AND dirty=0 AND accountId=? ORDER BY updatedAtMs DESC LIMIT ?", ::__rows) {
    it.bindText(1, owner)
    it.bindText(2, accountId)
    it.bindLong(3, limit.toLong())
  }

  /**
   * Unlike all, this also returns tombstoned rows; the query has no LIMIT, so every match is read
   * and the first is kept, and null means no match.
   */
  public override fun row(owner: String, projectId: String): SavedComparisonRow? =
      __query("SELECT * FROM saved_comparisons_v1 WHERE owner=? AND projectId=?", ::__rows) {
    it.bindText(1, owner)
    it.bindText(2, projectId)
  }.firstOrNull()

  public override fun insertIfAbsent(row: SavedComparisonRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertIgnoreAdapterOfSavedComparisonRow.insert(_connection, row)
  }

  public override fun put(row: SavedComparisonRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSavedComparisonRow.insert(_connection, row)
  }

  /**
   * Applies a server version when any one of three guards holds: no local edit since this
   * revision, the server copy is older, or the revision is the same and the stored updatedAtMs is
   * at least the incoming one. Example with a stored row of serverRevision 5, localRevision 7 and
   * updatedAtMs 1000: incoming revision 6 passes (5<6); revision 5 at 900 passes (1000>=900);
   * revision 5 at 1200 and revision 4 both change 0 rows. On success the row is clean and its
   * conflict and refusal fields are cleared.
   */
  public override fun adoptRow(
    owner: String,
    projectId: String,
    title: String,
    descriptorJson: String,
    revision: Long,
    deleted: Boolean,
    updatedAtMs: Long,
    seq: Long,
    accountId: String,
    accountEpoch: Long,
  ): Int = __update("UPDATE saved_comparisons_v1 SET accountId=?, accountEpoch=?, serverRevision=?, localRevision=?, title=?, descriptorJson=?, deleted=?, updatedAtMs=?, dirty=0, conflictRevision=0, conflictTitle=NULL, conflictDescriptorJson=NULL, conflictDeleted=0, refusal=NULL, seq=? WHERE owner=? AND projectId=? AND (localRevision=? OR serverRevision<? OR (serverRevision=? AND updatedAtMs>=?))") {
    it.bindText(1, accountId)
    it.bindLong(2, accountEpoch)
    // Slots 3 and 4 both take revision, so after adoption the server and local revisions are
    // equal.
    it.bindLong(3, revision)
    it.bindLong(4, revision)
    it.bindText(5, title)
    it.bindText(6, descriptorJson)
    it.bindLong(7, if (deleted) 1L else 0L)
    it.bindLong(8, updatedAtMs)
    it.bindLong(9, seq)
    it.bindText(10, owner)
    it.bindText(11, projectId)
    // Slots 12 to 14 repeat revision, once for each guard branch; slot 15 reuses updatedAtMs both
    // as the new value and as the value compared.
    it.bindLong(12, revision)
    it.bindLong(13, revision)
    it.bindLong(14, revision)
    it.bindLong(15, updatedAtMs)
  }

  /**
   * Tombstones the row only while localRevision equals the given revision, so a local edit made
   * after that revision survives. The descriptor becomes '{}', while title and localRevision are
   * left as they are.
   */
  public override fun tombstoneRow(owner: String, projectId: String, revision: Long, updatedAtMs: Long, seq: Long, accountId: String, accountEpoch: Long): Int =
      __update("UPDATE saved_comparisons_v1 SET dirty=0,serverRevision=?,deleted=1,descriptorJson='{}',updatedAtMs=?,seq=?,conflictRevision=0,conflictTitle=NULL,conflictDescriptorJson=NULL,conflictDeleted=0,refusal=NULL,accountId=?,accountEpoch=? WHERE owner=? AND projectId=? AND localRevision=?") {
    it.bindLong(1, revision)
    it.bindLong(2, updatedAtMs)
    it.bindLong(3, seq)
    it.bindText(4, accountId)
    it.bindLong(5, accountEpoch)
    it.bindText(6, owner)
    it.bindText(7, projectId)
    it.bindLong(8, revision)
  }

  /**
   * Records a push as accepted only if no newer local edit has happened since (localRevision
   * unchanged). The row becomes clean and not deleted, its conflict and refusal fields are
   * cleared, and its title and descriptor are kept.
   */
  public override fun settleRow(owner: String, projectId: String, localRevision: Long, serverRevision: Long, seq: Long, accountId: String, accountEpoch: Long): Int =
      __update("UPDATE saved_comparisons_v1 SET dirty=0,serverRevision=?,deleted=0,seq=?,conflictRevision=0,conflictTitle=NULL,conflictDescriptorJson=NULL,conflictDeleted=0,refusal=NULL,accountId=?,accountEpoch=? WHERE owner=? AND projectId=? AND localRevision=?") {
    it.bindLong(1, serverRevision)
    it.bindLong(2, seq)
    it.bindText(3, accountId)
    it.bindLong(4, accountEpoch)
    it.bindText(5, owner)
    it.bindText(6, projectId)
    it.bindLong(7, localRevision)
  }

  /**
   * Only a clean row is touched; it is marked dirty again, so dirty() returns it, and it takes the
   * given serverRevision as its new base, with localRevision unchanged.
   */
  public override fun rebaseRow(owner: String, projectId: String, revision: Long, accountId: String, accountEpoch: Long): Int =
      __update("UPDATE saved_comparisons_v1 SET dirty=1,serverRevision=?,refusal=NULL,accountId=?,accountEpoch=? WHERE owner=? AND projectId=? AND dirty=0") {
    it.bindLong(1, revision)
    it.bindText(2, accountId)
    it.bindLong(3, accountEpoch)
    it.bindText(4, owner)
    it.bindText(5, projectId)
  }

  /**
   * Keeps the server's competing version in the conflict* columns beside the local content, only
   * for a dirty row whose localRevision still equals revision; slot 9 reuses that revision as the
   * guard.
   */
  public override fun conflictRow(owner: String, projectId: String, revision: Long, title: String, descriptorJson: String, deleted: Boolean, accountId: String, accountEpoch: Long): Int =
      __update("UPDATE saved_comparisons_v1 SET conflictRevision=?,conflictTitle=?,conflictDescriptorJson=?,conflictDeleted=?,refusal=NULL,accountId=?,accountEpoch=? WHERE owner=? AND projectId=? AND localRevision=? AND dirty=1") {
    it.bindLong(1, revision)
    it.bindText(2, title)
    it.bindText(3, descriptorJson)
    it.bindLong(4, if (deleted) 1L else 0L)
    it.bindText(5, accountId)
    it.bindLong(6, accountEpoch)
    it.bindText(7, owner)
    it.bindText(8, projectId)
    it.bindLong(9, revision)
  }

  /**
   * A refusal and a stored conflict exclude each other here: recording a refusal clears the
   * conflict fields, and conflictRow clears refusal.
   */
  public override fun refuseRow(owner: String, projectId: String, reason: String, accountId: String, accountEpoch: Long): Int =
      __update("UPDATE saved_comparisons_v1 SET refusal=?,conflictRevision=0,conflictTitle=NULL,conflictDescriptorJson=NULL,conflictDeleted=0,accountId=?,accountEpoch=? WHERE owner=? AND projectId=? AND dirty=1") {
    it.bindText(1, reason)
    it.bindText(2, accountId)
    it.bindLong(3, accountEpoch)
    it.bindText(4, owner)
    it.bindText(5, projectId)
  }

  /**
   * Returns the entry with the smallest requestId for the project, or null when the project has
   * none queued.
   */
  public override fun active(owner: String, projectId: String): SavedComparisonOutboxRow? =
      __query("SELECT * FROM saved_comparison_outbox_v1 WHERE owner=? AND projectId=? ORDER BY requestId LIMIT 1", ::__outbox) {
    it.bindText(1, owner)
    it.bindText(2, projectId)
  }.firstOrNull()

  public override fun putOutbox(row: SavedComparisonOutboxRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSavedComparisonOutboxRow.insert(_connection, row)
  }

  /**
   * The changed-row count is dropped, so removing an absent request is silently a no-op.
   */
  public override fun removeOutbox(owner: String, requestId: String) {
    __update("DELETE FROM saved_comparison_outbox_v1 WHERE owner=? AND requestId=?") {
      it.bindText(1, owner)
      it.bindText(2, requestId)
    }
  }

  /**
   * substr(owner, 1, length(prefix)) = prefix is a prefix test; for example, prefix "a:" matches
   * owners "a:1" and "a:2". Tombstoned and dirty rows are included, grouped by owner.
   */
  public override fun scopeRows(owner: String, prefix: String): List<SavedComparisonRow> =
      __query("SELECT * FROM saved_comparisons_v1 WHERE owner=? OR substr(owner, 1, length(?))=? ORDER BY owner,projectId", ::__rows) {
    it.bindText(1, owner)
    it.bindText(2, prefix)
    it.bindText(3, prefix)
  }

  /**
   * Same owner-or-prefix test as scopeRows, over outbox entries ordered by requestId.
   */
  public override fun scopeOutbox(owner: String, prefix: String): List<SavedComparisonOutboxRow> =
      __query("SELECT * FROM saved_comparison_outbox_v1 WHERE owner=? OR substr(owner, 1, length(?))=? ORDER BY requestId", ::__outbox) {
    it.bindText(1, owner)
    it.bindText(2, prefix)
    it.bindText(3, prefix)
  }

  public override fun request(owner: String, requestId: String): SavedComparisonOutboxRow? =
      __query("SELECT * FROM saved_comparison_outbox_v1 WHERE owner=? AND requestId=?", ::__outbox) {
    it.bindText(1, owner)
    it.bindText(2, requestId)
  }.firstOrNull()

  /**
   * Deletes every outbox entry for the project; the saved_comparisons_v1 row itself stays.
   */
  public override fun remove(owner: String, projectId: String) {
    __update("DELETE FROM saved_comparison_outbox_v1 WHERE owner=? AND projectId=?") {
      it.bindText(1, owner)
      it.bindText(2, projectId)
    }
  }

  /**
   * The oldest change comes first, and tombstoned rows are included, so local deletions are pushed
   * as well.
   */
  public override fun dirty(owner: String, limit: Int): List<SavedComparisonRow> =
      __query("SELECT * FROM saved_comparisons_v1 WHERE owner=? AND dirty=1 ORDER BY updatedAtMs ASC LIMIT ?", ::__rows) {
    it.bindText(1, owner)
    it.bindLong(2, limit.toLong())
  }

  /**
   * Unsent entries (sentAtMs NULL) whose retry time has come, oldest created first, for any
   * accountEpoch.
   */
  public override fun due(owner: String, accountId: String, now: Long, limit: Int): List<SavedComparisonOutboxRow> =
      __query("SELECT * FROM saved_comparison_outbox_v1 WHERE owner=? AND retryAtMs<=? AND sentAtMs IS NULL AND accountId=? ORDER BY createdAtMs ASC LIMIT ?", ::__outbox) {
    it.bindText(1, owner)
    it.bindLong(2, now)
    it.bindText(3, accountId)
    it.bindLong(4, limit.toLong())
  }

  /**
   * Same as due, but entries queued under a different accountEpoch of the account are skipped.
   */
  public override fun eligibleDue(owner: String, accountId: String, accountEpoch: Long, now: Long, limit: Int): List<SavedComparisonOutboxRow> =
      __query("SELECT * FROM saved_comparison_outbox_v1 WHERE owner=? AND retryAtMs<=? AND sentAtMs IS NULL AND accountId=? AND accountEpoch=? ORDER BY createdAtMs ASC LIMIT ?", ::__outbox) {
    it.bindText(1, owner)
    it.bindLong(2, now)
    it.bindText(3, accountId)
    it.bindLong(4, accountEpoch)
    it.bindLong(5, limit.toLong())
  }

  public override fun cursor(owner: String): SavedComparisonCursorRow? =
      __query("SELECT * FROM saved_comparisons_cursor_v1 WHERE owner=?", ::__cursors) {
    it.bindText(1, owner)
  }.firstOrNull()

  public override fun putCursor(row: SavedComparisonCursorRow): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSavedComparisonCursorRow.insert(_connection, row)
  }

  /**
   * The default body runs on one write connection inside a transaction, and its Boolean result is
   * returned as it is.
   */
  public override fun adoptFeed(row: SavedComparisonRow, seq: Long): Boolean = performBlocking(__db, false, true) {
    super.adoptFeed(row, seq)
  }

  public override fun commit(plan: SavedComparisonCommit): Boolean = performBlocking(__db, false, true) {
    super.commit(plan)
  }

  public override fun settleRequest(
    owner: String,
    projectId: String,
    requestId: String,
    localRevision: Long,
    serverRevision: Long,
    seq: Long,
    accountId: String,
    accountEpoch: Long,
  ): Boolean = performBlocking(__db, false, true) {
    super.settleRequest(owner, projectId, requestId, localRevision, serverRevision, seq, accountId, accountEpoch)
  }

  /**
   * Read-only and outside a transaction; the statement is closed in finally even when binding or
   * mapping throws.
   */
  private fun <T> __query(sql: String, read: (SQLiteStatement) -> List<T>, bind: (SQLiteStatement) -> Unit): List<T> =
      performBlocking(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      bind(_stmt)
      read(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs in a write transaction and reports SQLite's changed-row count for this statement, which
   * is how the guarded updates signal a match (1) or a rejection (0).
   */
  private fun __update(sql: String, bind: (SQLiteStatement) -> Unit): Int = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      bind(_stmt)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Used for the nullable text columns; getText alone is used where a value is assumed present.
   */
  private fun __text(_stmt: SQLiteStatement, index: Int): String? = if (_stmt.isNull(index)) null else _stmt.getText(index)

  private fun __long(_stmt: SQLiteStatement, index: Int): Long? = if (_stmt.isNull(index)) null else _stmt.getLong(index)

  /**
   * Column positions are looked up by name once per query, so the order of SELECT * does not
   * matter, and a missing column throws. The order of c must match the order of
   * SavedComparisonRow's constructor parameters. Integer flags become true when nonzero, and only
   * conflictTitle, conflictDescriptorJson and refusal may be null.
   */
  private fun __rows(_stmt: SQLiteStatement): List<SavedComparisonRow> {
    val c = listOf("owner", "projectId", "accountId", "accountEpoch", "serverRevision", "localRevision", "title",
        "descriptorJson", "createdAtMs", "updatedAtMs", "deleted", "dirty", "conflictRevision", "conflictTitle",
        "conflictDescriptorJson", "conflictDeleted", "refusal", "seq").map { getColumnIndexOrThrow(_stmt, it) }
    val _result: MutableList<SavedComparisonRow> = mutableListOf()
    while (_stmt.step()) {
      _result.add(SavedComparisonRow(_stmt.getText(c[0]), _stmt.getText(c[1]), _stmt.getText(c[2]), _stmt.getLong(c[3]),
          _stmt.getLong(c[4]), _stmt.getLong(c[5]), _stmt.getText(c[6]), _stmt.getText(c[7]), _stmt.getLong(c[8]),
          _stmt.getLong(c[9]), _stmt.getLong(c[10]) != 0L, _stmt.getLong(c[11]) != 0L, _stmt.getLong(c[12]),
          __text(_stmt, c[13]), __text(_stmt, c[14]), _stmt.getLong(c[15]) != 0L, __text(_stmt, c[16]), _stmt.getLong(c[17])))
    }
    return _result
  }

  /**
   * Only sentAtMs may be null, and attempts is stored as a long but narrowed to Int.
   */
  private fun __outbox(_stmt: SQLiteStatement): List<SavedComparisonOutboxRow> {
    val c = listOf("owner", "requestId", "projectId", "accountId", "accountEpoch", "kind", "localRevision",
        "expectedServerRevision", "payloadJson", "createdAtMs", "sentAtMs", "retryAtMs", "attempts")
        .map { getColumnIndexOrThrow(_stmt, it) }
    val _result: MutableList<SavedComparisonOutboxRow> = mutableListOf()
    while (_stmt.step()) {
      _result.add(SavedComparisonOutboxRow(_stmt.getText(c[0]), _stmt.getText(c[1]), _stmt.getText(c[2]),
          _stmt.getText(c[3]), _stmt.getLong(c[4]), _stmt.getText(c[5]), _stmt.getLong(c[6]), _stmt.getLong(c[7]),
          _stmt.getText(c[8]), _stmt.getLong(c[9]), __long(_stmt, c[10]), _stmt.getLong(c[11]), _stmt.getLong(c[12]).toInt()))
    }
    return _result
  }

  private fun __cursors(_stmt: SQLiteStatement): List<SavedComparisonCursorRow> {
    // SavedComparisonRow holds all the cursor fields, read as non-null.
    val c = listOf("owner", "accountId", "accountEpoch", "seq").map { getColumnIndexOrThrow(_stmt, it) }
    val _result: MutableList<SavedComparisonCursorRow> = mutableListOf()
    while (_stmt.step()) {
      _result.add(SavedComparisonCursorRow(_stmt.getText(c[0]), _stmt.getText(c[1]), _stmt.getLong(c[2]), _stmt.getLong(c[3])))
    }
    return _result
  }

  /**
   * The DAO binds only text and integers, so it needs no type converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
