/*
 * Implements AlbumDao over a RoomDatabase by turning each call into one prepared SQLite statement.
 * Write methods either pass rows to insert adapters or run a DELETE or UPDATE. Read methods bind
 * arguments by their 1-based placeholder position, step through the result and build one row
 * object per result row. Every suspending call goes through performSuspending on the shared __db:
 * reads use a read-only connection outside a transaction, and writes use a writable connection
 * inside a transaction. Several reads page by keyset, so a caller passes back the sort key of the
 * last row it got to fetch the next page. The four Flow methods rerun their query after writes to
 * the table they name.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every method borrows a connection from __db for one call only, so the class keeps no connection,
 * statement or cursor open between calls; its only state is the database and the insert adapters
 * below.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class AlbumDao_Impl(
  private val __db: RoomDatabase,
) : AlbumDao {
  /**
   * Each insert adapter is built once with the DAO and reused by every later call. It binds one
   * row class to its INSERT statement, and its list overload inserts the rows one after another on
   * the same connection.
   */
  private val __insertAdapterOfAlbumWalkRow: EntityInsertAdapter<AlbumWalkRow> = AlbumWalkInsertAdapter()

  /**
   * Used only by putRuns. Every AlbumRunCacheRow written through this DAO passes through it; those
   * rows are later paged by runsAfter, fetched by run and pruned in batches by deleteRuns.
   */
  private val __insertAdapterOfAlbumRunCacheRow: EntityInsertAdapter<AlbumRunCacheRow> = AlbumRunCacheInsertAdapter()

  /**
   * Fence rows written through this adapter come back through fences, filtered by owner only.
   */
  private val __insertAdapterOfAlbumAccessFenceRow: EntityInsertAdapter<AlbumAccessFenceRow> = AlbumAccessFenceInsertAdapter()

  /**
   * Manifest check rows written here are read by checks and are also consulted inside runsAfter,
   * where a matching row with leavesOpen = 1 makes a run count as open.
   */
  private val __insertAdapterOfAlbumManifestCheckRow: EntityInsertAdapter<AlbumManifestCheckRow> = AlbumManifestCheckInsertAdapter()

  /**
   * Hidden entries inserted here are listed by hidden and removed one at a time by unhide, which
   * needs all four key values.
   */
  private val __insertAdapterOfAlbumHiddenRow: EntityInsertAdapter<AlbumHiddenRow> = AlbumHiddenInsertAdapter()

  /**
   * Lifecycle rows written here are what both lifecycle overloads return; deleteLifecycle removes
   * one by owner, session and run.
   */
  private val __insertAdapterOfAlbumLifecycleRow: EntityInsertAdapter<AlbumLifecycleRow> = AlbumLifecycleInsertAdapter()

  /**
   * Retention rows go through this adapter and are read back by stream id alone through retention.
   */
  private val __insertAdapterOfMediaRetentionRow: EntityInsertAdapter<MediaRetentionRow> = MediaRetentionInsertAdapter()

  /**
   * Name rows written here feed namesChanged, name and names; deleteName removes them by owner,
   * kind and itemId.
   */
  private val __insertAdapterOfAlbumNameRow: EntityInsertAdapter<AlbumNameRow> = AlbumNameInsertAdapter()

  /**
   * Check rows inserted here are consumed by leftChecks and removed by deleteCheck or
   * deleteLeftChecks.
   */
  private val __insertAdapterOfAlbumCheckRow: EntityInsertAdapter<AlbumCheckRow> = AlbumCheckInsertAdapter()

  /**
   * Plan index rows from this adapter are read by planIndexHead, planIndex, planIndexAfter and
   * planIndexSince; settlePlan and dropPlanIndex change or remove them later.
   */
  private val __insertAdapterOfAlbumPlanIndexRow: EntityInsertAdapter<AlbumPlanIndexRow> = AlbumPlanIndexInsertAdapter()

  /**
   * Copy state rows must be inserted through this adapter before setAuto or sealCopies can change
   * anything, because those methods only UPDATE existing rows.
   */
  private val __insertAdapterOfAlbumCopyStateRow: EntityInsertAdapter<AlbumCopyStateRow> = AlbumCopyStateInsertAdapter()

  /**
   * Two adapters exist for AlbumCopyRow. putCopy uses this one and ignores the outcome, while
   * addCopy uses the next one and returns a row id, so a change to how copies are inserted has to
   * be checked in both.
   */
  private val __insertAdapterOfAlbumCopyRow: EntityInsertAdapter<AlbumCopyRow> = AlbumCopyReplaceInsertAdapter()

  /**
   * Reserved for addCopy, the only write in this DAO that returns a value; its result comes from
   * insertAndReturnId rather than insert.
   */
  private val __insertAdapterOfAlbumCopyRowForId: EntityInsertAdapter<AlbumCopyRow> = AlbumCopyIgnoreInsertAdapter()

  /**
   * Copy stream rows inserted here are paged by copiesOfStream and deleted by deleteCopyStreams
   * and deleteOthersCopyStreams.
   */
  private val __insertAdapterOfAlbumCopyStreamRow: EntityInsertAdapter<AlbumCopyStreamRow> = AlbumCopyStreamInsertAdapter()

  /**
   * Stream authority rows are looked up by owner, camera and stream through streamAuthority, and
   * deleteOthersStreamAuthority removes those of other owners.
   */
  private val __insertAdapterOfAlbumStreamAuthorityRow: EntityInsertAdapter<AlbumStreamAuthorityRow> = AlbumStreamAuthorityInsertAdapter()

  /**
   * Each put method runs its insert through performSuspending with isReadOnly = false and
   * inTransaction = true, so the insert commits when the block returns and is rolled back if the
   * adapter throws.
   */
  public override suspend fun putWalk(row: AlbumWalkRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfAlbumWalkRow.insert(_connection, row)
  }

  /**
   * All rows of the list share one transaction, so if any insert throws, the rows already inserted
   * from the same list are rolled back too. An empty list issues no INSERT and writes nothing.
   */
  public override suspend fun putRuns(rows: List<AlbumRunCacheRow>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAlbumRunCacheRow.insert(_connection, rows)
  }

  /**
   * One fence row goes in per call; writing many fences through this method takes one transaction
   * each.
   */
  public override suspend fun putFence(row: AlbumAccessFenceRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAlbumAccessFenceRow.insert(_connection, row)
  }

  /**
   * A check row written here affects the next runsAfter call with openOnly set, since that query
   * looks such rows up through its EXISTS clause.
   */
  public override suspend fun putCheck(row: AlbumManifestCheckRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAlbumManifestCheckRow.insert(_connection, row)
  }

  /**
   * Hiding is stored as a row in album_hidden_v2. unhide removes it by the exact owner, kind,
   * scopeId and itemId, and hidden lists what remains for an owner.
   */
  public override suspend fun hide(row: AlbumHiddenRow): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfAlbumHiddenRow.insert(_connection, row)
  }

  /**
   * Lifecycle rows inserted here replace nothing by themselves in this class; removal happens only
   * through deleteLifecycle.
   */
  public override suspend fun putLifecycle(row: AlbumLifecycleRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAlbumLifecycleRow.insert(_connection, row)
  }

  /**
   * Retention rows are read back by streamId only, so the stream id in the row is the key a later
   * retention call must use.
   */
  public override suspend fun putRetention(row: MediaRetentionRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMediaRetentionRow.insert(_connection, row)
  }

  /**
   * Because namesChanged observes album_names_v2, a committed write here makes every active
   * namesChanged flow rerun its query, including flows for other owners.
   */
  public override suspend fun putName(row: AlbumNameRow): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfAlbumNameRow.insert(_connection, row)
  }

  /**
   * Rows recorded here are what leftChecks returns to callers from other processes, ordered by
   * generation; deleteCheck and deleteLeftChecks remove them.
   */
  public override suspend fun noteCheck(row: AlbumCheckRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfAlbumCheckRow.insert(_connection, row)
  }

  /**
   * The whole list goes in one transaction; the plan index rows written here are what the
   * planIndex reads page through by localOrder or by the (undated, negWall, sessionId, runId) key.
   */
  public override suspend fun putPlanIndex(rows: List<AlbumPlanIndexRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlbumPlanIndexRow.insert(_connection, rows)
  }

  /**
   * setAuto and sealCopies only UPDATE album_copy_state_v2, so for an owner with no row inserted
   * here those calls change nothing and copyState keeps returning null.
   */
  public override suspend fun addCopyState(row: AlbumCopyStateRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAlbumCopyStateRow.insert(_connection, row)
  }

  /**
   * Writes one copy row; its four key columns are the ones copy, touchCopy and the paging reads
   * use to find it again.
   */
  public override suspend fun putCopy(row: AlbumCopyRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfAlbumCopyRow.insert(_connection, row)
  }

  /**
   * Returns the id produced by the insert, unlike the other put methods, which return Unit.
   */
  public override suspend fun addCopy(row: AlbumCopyRow): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfAlbumCopyRowForId.insertAndReturnId(_connection, row)
    // The id reported by insertAndReturnId is handed back unchanged as the lambda's value and so
    // as the method's result.
    _result
  }

  /**
   * All stream rows of the list go in one transaction; copiesOfStream later pages them by
   * (sessionId, runId) for one owner, camera and stream.
   */
  public override suspend fun putCopyStreams(rows: List<AlbumCopyStreamRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlbumCopyStreamRow.insert(_connection, rows)
  }

  /**
   * Single-row write; streamAuthority reads it back by owner, camera and stream id.
   */
  public override suspend fun putStreamAuthority(row: AlbumStreamAuthorityRow): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlbumStreamAuthorityRow.insert(_connection, row)
  }

  /**
   * Looks up the walk row for one owner. step() is called once, so only the first matching row is
   * mapped and any later ones are ignored; null comes back when the owner has no row.
   */
  public override suspend fun walk(owner: String): AlbumWalkRow? {
    val _sql: String = "SELECT * FROM album_walks_v2 WHERE owner = ?"
    // Reads pass isReadOnly = true and inTransaction = false, so they take a read connection and
    // run outside a transaction, unlike the writes above.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite placeholders are numbered from 1, and each bind call must use the position of its ?
      // in the SQL text, not the order of the Kotlin parameters.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        // With SELECT *, column positions depend on the table layout, so each index is looked up
        // by name; a missing column throws here before any row is read.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAllocated: Int = getColumnIndexOrThrow(_stmt, "allocated")
        val _columnIndexOfApplied: Int = getColumnIndexOrThrow(_stmt, "applied")
        val _result: AlbumWalkRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAllocated: Long
          _tmpAllocated = _stmt.getLong(_columnIndexOfAllocated)
          val _tmpApplied: Long
          _tmpApplied = _stmt.getLong(_columnIndexOfApplied)
          // Constructor arguments are positional and must follow AlbumWalkRow's parameter order;
          // swapping allocated and applied would still compile because both are Long.
          _result = AlbumWalkRow(_tmpOwner,_tmpAllocated,_tmpApplied)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement whether the read returns a row, finds
        // nothing or throws.
        _stmt.close()
      }
    }
  }

  // Keyset paging: returns rows ordered after the (undated, negWall, sessionId, runId) cursor.
  public override suspend fun runsAfter(
    owner: String,
    generation: Long,
    undated: Boolean,
    negWall: Long,
    sessionId: String,
    runId: String,
    openOnly: Boolean,
    limit: Int,
  ): List<AlbumRunCacheRow> {
    // The row-value test compares (undated, negWall, sessionId, runId) left to right, in the same
    // order as the ORDER BY. Example: cursor (0, -500, "s1", "r2") admits (0, -500, "s1", "r3")
    // and (0, -499, "a", "a"), but not the cursor row itself. Only rows with the given owner and
    // generation are considered, so pages from different generations never mix.
    val _sql: String =
        "SELECT * FROM album_run_cache_v2 AS r WHERE r.owner = ? AND r.generation = ? AND (r.undated, r.negWall, r.sessionId, r.runId) > (?, ?, ?, ?) AND (? = 0 OR r.open = 1 OR EXISTS (SELECT 1 FROM album_manifest_checks_v2 AS m WHERE m.owner = r.owner AND m.leavesOpen = 1 AND m.sessionId = r.sessionId AND m.runId = r.runId)) ORDER BY r.undated ASC, r.negWall ASC, r.sessionId ASC, r.runId ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, generation)
        _argIndex = 3
        // undated is bound as 1 or 0 because SQLite has no boolean type; the stored integer column
        // is compared against it as the first part of the cursor.
        val _tmp: Int = if (undated) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, negWall)
        _argIndex = 5
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 6
        _stmt.bindText(_argIndex, runId)
        _argIndex = 7
        // openOnly feeds the "? = 0" test. With 0, every row past the cursor qualifies. With 1, a
        // run qualifies only if its own open flag is 1 or a manifest check for the same owner,
        // session and run has leavesOpen = 1.
        val _tmp_1: Int = if (openOnly) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 8
        // limit caps the page size. SQLite treats a negative LIMIT as no limit, so passing -1
        // returns every remaining row past the cursor.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfUndated: Int = getColumnIndexOrThrow(_stmt, "undated")
        val _columnIndexOfNegWall: Int = getColumnIndexOrThrow(_stmt, "negWall")
        val _columnIndexOfOpen: Int = getColumnIndexOrThrow(_stmt, "open")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        // Rows are appended in the query's sort order; an empty list means no row of this owner
        // and generation lies past the cursor.
        val _result: MutableList<AlbumRunCacheRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumRunCacheRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpUndated: Boolean
          val _tmp_2: Int
          // Booleans come back as integers; any nonzero value, not just 1, decodes as true, and 0
          // decodes as false.
          _tmp_2 = _stmt.getLong(_columnIndexOfUndated).toInt()
          _tmpUndated = _tmp_2 != 0
          val _tmpNegWall: Long
          _tmpNegWall = _stmt.getLong(_columnIndexOfNegWall)
          val _tmpOpen: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfOpen).toInt()
          _tmpOpen = _tmp_3 != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          // Positional arguments must match AlbumRunCacheRow's parameter order. The columns
          // themselves were found by name, so only this argument order matters, not the table's
          // column order.
          _item = AlbumRunCacheRow(_tmpOwner,_tmpGeneration,_tmpSessionId,_tmpRunId,_tmpUndated,_tmpNegWall,_tmpOpen,_tmpPayloadJson)
          _result.add(_item)
        }
        // The lambda's last expression is its value, so this list becomes the result of
        // performSuspending and of runsAfter.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

/**
 * Room data access implementation for the album tables. Among its read
 * queries are those for cached runs, access fences, manifest checks, hidden
 * items and lifecycle rows.
 */
  override suspend fun fences(owner: String): List<AlbumAccessFenceRow> {
    // Returns every fence row for one owner with no ORDER BY, so the list comes in whatever order
    // SQLite scans the table.
    val _sql: String = "SELECT * FROM album_access_fences_v2 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfDeniedAt: Int = getColumnIndexOrThrow(_stmt, "deniedAt")
        val _columnIndexOfDeniedUnder: Int = getColumnIndexOrThrow(_stmt, "deniedUnder")
        val _columnIndexOfAffirmedAt: Int = getColumnIndexOrThrow(_stmt, "affirmedAt")
        val _columnIndexOfAffirmedUnder: Int = getColumnIndexOrThrow(_stmt, "affirmedUnder")
        val _result: MutableList<AlbumAccessFenceRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumAccessFenceRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpDeniedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeniedAt)) {
            _tmpDeniedAt = null
          } else {
            _tmpDeniedAt = _stmt.getLong(_columnIndexOfDeniedAt)
          }
          val _tmpDeniedUnder: String?
          if (_stmt.isNull(_columnIndexOfDeniedUnder)) {
            _tmpDeniedUnder = null
          } else {
            _tmpDeniedUnder = _stmt.getText(_columnIndexOfDeniedUnder)
          }
          val _tmpAffirmedAt: Long?
          if (_stmt.isNull(_columnIndexOfAffirmedAt)) {
            _tmpAffirmedAt = null
          } else {
            _tmpAffirmedAt = _stmt.getLong(_columnIndexOfAffirmedAt)
          }
          val _tmpAffirmedUnder: String?
          if (_stmt.isNull(_columnIndexOfAffirmedUnder)) {
            _tmpAffirmedUnder = null
          } else {
            _tmpAffirmedUnder = _stmt.getText(_columnIndexOfAffirmedUnder)
          }
          // The two denied columns and the two affirmed columns are decoded independently, so a
          // row can have any mix of null and non-null values among the four.
          _item = AlbumAccessFenceRow(_tmpOwner,_tmpCameraId,_tmpDeniedAt,_tmpDeniedUnder,_tmpAffirmedAt,_tmpAffirmedUnder)
          _result.add(_item)
        }
        // return@performSuspending returns from the lambda, not from fences; the finally block
        // still closes the statement before the value leaves the method.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun checks(
    owner: String,
    sessionId: String,
    runId: String,
  ): List<AlbumManifestCheckRow> {
    // Returns every manifest check recorded for one run of one owner. The same rows, when
    // leavesOpen = 1, make runsAfter treat the run as open.
    val _sql: String = "SELECT * FROM album_manifest_checks_v2 WHERE owner = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfLeavesOpen: Int = getColumnIndexOrThrow(_stmt, "leavesOpen")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<AlbumManifestCheckRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumManifestCheckRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          // exchangeId may be NULL in this table; such a column maps to null in
          // AlbumManifestCheckRow, while the other text columns are read without a NULL check.
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpLeavesOpen: Boolean
          val _tmp: Int
          // leavesOpen is stored as an integer; nonzero decodes to true, matching the
          // "m.leavesOpen = 1" test runsAfter applies to these rows.
          _tmp = _stmt.getLong(_columnIndexOfLeavesOpen).toInt()
          _tmpLeavesOpen = _tmp != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item = AlbumManifestCheckRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpGeneration,_tmpExchangeId,_tmpLeavesOpen,_tmpPayloadJson)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun hidden(owner: String): List<AlbumHiddenRow> {
    // Lists every hidden entry for one owner in no fixed order; the four columns read back are the
    // same four that unhide needs to remove an entry.
    val _sql: String = "SELECT * FROM album_hidden_v2 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfScopeId: Int = getColumnIndexOrThrow(_stmt, "scopeId")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _result: MutableList<AlbumHiddenRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumHiddenRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpScopeId: String
          _tmpScopeId = _stmt.getText(_columnIndexOfScopeId)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          _item = AlbumHiddenRow(_tmpOwner,_tmpKind,_tmpScopeId,_tmpItemId)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all lifecycle rows for one owner, whatever the session or run; the three-key overload
   * below fetches a single one.
   */
  override suspend fun lifecycle(owner: String): List<AlbumLifecycleRow> {
    val _sql: String = "SELECT * FROM album_lifecycle_v1 WHERE owner=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfDeletedAtMs: Int = getColumnIndexOrThrow(_stmt, "deletedAtMs")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expiresAtMs")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _columnIndexOfDisplayJson: Int = getColumnIndexOrThrow(_stmt, "displayJson")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _result: MutableList<AlbumLifecycleRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumLifecycleRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpDeletedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtMs)) {
            _tmpDeletedAtMs = null
          } else {
            _tmpDeletedAtMs = _stmt.getLong(_columnIndexOfDeletedAtMs)
          }
          val _tmpExpiresAtMs: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtMs)) {
            _tmpExpiresAtMs = null
          } else {
            _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          }
          val _tmpPending: Boolean
          val _tmp: Int
          // pending is stored as an integer; 0 decodes to false and any other value to true.
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpChangedAtMs: Long
          _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
          val _tmpDisplayJson: String?
          if (_stmt.isNull(_columnIndexOfDisplayJson)) {
            _tmpDisplayJson = null
          } else {
            _tmpDisplayJson = _stmt.getText(_columnIndexOfDisplayJson)
          }
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          _item = AlbumLifecycleRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpState,_tmpDeletedAtMs,_tmpExpiresAtMs,_tmpPending,_tmpChangedAtMs,_tmpDisplayJson,_tmpScope)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun lifecycle(
    owner: String,
    sessionId: String,
    runId: String,
  ): AlbumLifecycleRow? {
    // Looks up one run's lifecycle row. Only the first step is read, so null means no row exists
    // for that owner, session and run.
    val _sql: String = "SELECT * FROM album_lifecycle_v1 WHERE owner=? AND sessionId=? AND runId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfDeletedAtMs: Int = getColumnIndexOrThrow(_stmt, "deletedAtMs")
        val _columnIndexOfExpiresAtMs: Int = getColumnIndexOrThrow(_stmt, "expiresAtMs")
        val _columnIndexOfPending: Int = getColumnIndexOrThrow(_stmt, "pending")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _columnIndexOfDisplayJson: Int = getColumnIndexOrThrow(_stmt, "displayJson")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _result: AlbumLifecycleRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpDeletedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAtMs)) {
            _tmpDeletedAtMs = null
          } else {
            _tmpDeletedAtMs = _stmt.getLong(_columnIndexOfDeletedAtMs)
          }
          val _tmpExpiresAtMs: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAtMs)) {
            _tmpExpiresAtMs = null
          } else {
            _tmpExpiresAtMs = _stmt.getLong(_columnIndexOfExpiresAtMs)
          }
          val _tmpPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPending).toInt()
          _tmpPending = _tmp != 0
          val _tmpChangedAtMs: Long
          _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
          val _tmpDisplayJson: String?
          if (_stmt.isNull(_columnIndexOfDisplayJson)) {
            _tmpDisplayJson = null
          } else {
            _tmpDisplayJson = _stmt.getText(_columnIndexOfDisplayJson)
          }
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          _result = AlbumLifecycleRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpState,_tmpDeletedAtMs,_tmpExpiresAtMs,_tmpPending,_tmpChangedAtMs,_tmpDisplayJson,_tmpScope)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun run(
    owner: String,
    generation: Long,
    sessionId: String,
    runId: String,
  ): AlbumRunCacheRow? {
    // LIMIT 1 stops the scan at the first match, so at most one cached run is mapped. Null means
    // the run is not cached under this generation, even if it is cached under another.
    val _sql: String = "SELECT * FROM album_run_cache_v2 WHERE owner = ? AND generation = ? AND sessionId = ? AND runId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, generation)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfUndated: Int = getColumnIndexOrThrow(_stmt, "undated")
        val _columnIndexOfNegWall: Int = getColumnIndexOrThrow(_stmt, "negWall")
        val _columnIndexOfOpen: Int = getColumnIndexOrThrow(_stmt, "open")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: AlbumRunCacheRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpUndated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUndated).toInt()
          _tmpUndated = _tmp != 0
          val _tmpNegWall: Long
          _tmpNegWall = _stmt.getLong(_columnIndexOfNegWall)
          val _tmpOpen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfOpen).toInt()
          _tmpOpen = _tmp_1 != 0
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _result = AlbumRunCacheRow(_tmpOwner,_tmpGeneration,_tmpSessionId,_tmpRunId,_tmpUndated,_tmpNegWall,_tmpOpen,_tmpPayloadJson)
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
 * Room-generated implementation of AlbumDao.
 * These query methods read media retention rows, album name rows,
 * album check rows and album plan index rows.
 */
  public override suspend fun retention(streamId: String): MediaRetentionRow? {
    // Keyed on streamId alone, with no owner filter. Returns null when no retention row exists for
    // the stream.
    val _sql: String = "SELECT * FROM media_retention_v1 WHERE streamId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, streamId)
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfProof: Int = getColumnIndexOrThrow(_stmt, "proof")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfConfirmedAtMs: Int = getColumnIndexOrThrow(_stmt, "confirmedAtMs")
        val _columnIndexOfCheckedAtMs: Int = getColumnIndexOrThrow(_stmt, "checkedAtMs")
        val _result: MediaRetentionRow?
        if (_stmt.step()) {
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpProof: String
          _tmpProof = _stmt.getText(_columnIndexOfProof)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpConfirmedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfConfirmedAtMs)) {
            _tmpConfirmedAtMs = null
          } else {
            _tmpConfirmedAtMs = _stmt.getLong(_columnIndexOfConfirmedAtMs)
          }
          val _tmpCheckedAtMs: Long
          _tmpCheckedAtMs = _stmt.getLong(_columnIndexOfCheckedAtMs)
          _result = MediaRetentionRow(_tmpStreamId,_tmpProof,_tmpState,_tmpConfirmedAtMs,_tmpCheckedAtMs)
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
   * Returns a Flow instead of suspending. Nothing runs until it is collected, and then the query
   * runs again after each write to album_names_v2, for any owner.
   */
  public override fun namesChanged(owner: String): Flow<List<AlbumNameRow>> {
    val _sql: String = "SELECT * FROM album_names_v2 WHERE owner = ?"
    // The false argument keeps each rerun outside a transaction; the array names the one table
    // whose changes trigger a rerun.
    return createFlow(__db, false, arrayOf("album_names_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _result: MutableList<AlbumNameRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumNameRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpColor: String?
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor)
          }
          val _tmpIcon: String?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          }
          _item = AlbumNameRow(_tmpOwner,_tmpKind,_tmpItemId,_tmpName,_tmpColor,_tmpIcon)
          _result.add(_item)
        }
        // return@createFlow hands this list to the flow as its next emitted value; the statement
        // is still closed by the finally block.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun name(
    owner: String,
    kind: String,
    itemId: String,
  ): AlbumNameRow? {
    // Selects the single name row for owner, kind and itemId. A missing entry gives null, which
    // stays distinct from an entry whose color or icon is null.
    val _sql: String = "SELECT * FROM album_names_v2 WHERE owner = ? AND kind = ? AND itemId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        _argIndex = 3
        _stmt.bindText(_argIndex, itemId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _result: AlbumNameRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpColor: String?
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor)
          }
          val _tmpIcon: String?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          }
          _result = AlbumNameRow(_tmpOwner,_tmpKind,_tmpItemId,_tmpName,_tmpColor,_tmpIcon)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun names(owner: String): List<AlbumNameRow> {
    // Same SQL and mapping as namesChanged, but read once, for callers that need a snapshot rather
    // than updates.
    val _sql: String = "SELECT * FROM album_names_v2 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "itemId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _result: MutableList<AlbumNameRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumNameRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpItemId: String
          _tmpItemId = _stmt.getText(_columnIndexOfItemId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpColor: String?
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor)
          }
          val _tmpIcon: String?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getText(_columnIndexOfIcon)
          }
          _item = AlbumNameRow(_tmpOwner,_tmpKind,_tmpItemId,_tmpName,_tmpColor,_tmpIcon)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun leftChecks(
    owner: String,
    process: String,
    limit: Int,
  ): List<AlbumCheckRow> {
    // Returns check rows from any process other than the one passed, lowest generation first, up
    // to limit. Example: rows from process A at generations 3 and 7 and from B at 5, read with
    // process B and limit 1, give only the A row at generation 3.
    val _sql: String = "SELECT * FROM album_checks_v2 WHERE owner = ? AND process != ? ORDER BY generation LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, process)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfProcess: Int = getColumnIndexOrThrow(_stmt, "process")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _result: MutableList<AlbumCheckRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumCheckRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpProcess: String
          _tmpProcess = _stmt.getText(_columnIndexOfProcess)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          _item = AlbumCheckRow(_tmpOwner,_tmpGeneration,_tmpProcess,_tmpCameraId,_tmpSessionId,_tmpRunId)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun planIndexHead(owner: String): AlbumPlanIndexRow? {
    // DESC with LIMIT 1 picks the row with the highest localOrder for the owner, or null when the
    // owner has no plan index rows.
    val _sql: String = "SELECT * FROM album_plan_index_v2 WHERE owner = ? ORDER BY localOrder DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfUndated: Int = getColumnIndexOrThrow(_stmt, "undated")
        val _columnIndexOfNegWall: Int = getColumnIndexOrThrow(_stmt, "negWall")
        val _columnIndexOfSettled: Int = getColumnIndexOrThrow(_stmt, "settled")
        val _result: AlbumPlanIndexRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpUndated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUndated).toInt()
          _tmpUndated = _tmp != 0
          val _tmpNegWall: Long
          _tmpNegWall = _stmt.getLong(_columnIndexOfNegWall)
          val _tmpSettled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSettled).toInt()
          _tmpSettled = _tmp_1 != 0
          _result = AlbumPlanIndexRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpLocalOrder,_tmpOrdinal,_tmpUndated,_tmpNegWall,_tmpSettled)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun planIndex(
    owner: String,
    sessionId: String,
    runId: String,
  ): AlbumPlanIndexRow? {
    // Point lookup by owner, session and run; settlePlan and dropPlanIndex address a row by the
    // same three keys.
    val _sql: String = "SELECT * FROM album_plan_index_v2 WHERE owner = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfUndated: Int = getColumnIndexOrThrow(_stmt, "undated")
        val _columnIndexOfNegWall: Int = getColumnIndexOrThrow(_stmt, "negWall")
        val _columnIndexOfSettled: Int = getColumnIndexOrThrow(_stmt, "settled")
        val _result: AlbumPlanIndexRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpUndated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUndated).toInt()
          _tmpUndated = _tmp != 0
          val _tmpNegWall: Long
          _tmpNegWall = _stmt.getLong(_columnIndexOfNegWall)
          val _tmpSettled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSettled).toInt()
          _tmpSettled = _tmp_1 != 0
          _result = AlbumPlanIndexRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpLocalOrder,_tmpOrdinal,_tmpUndated,_tmpNegWall,_tmpSettled)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun planIndexAfter(
    owner: String,
    undated: Boolean,
    negWall: Long,
    sessionId: String,
    runId: String,
    openOnly: Boolean,
    cameraId: String?,
    limit: Int,
  ): List<AlbumPlanIndexRow> {
    // Keyset page over the plan index in (undated, negWall, sessionId, runId) order, the same
    // order runsAfter uses for cached runs. "? = 0 OR settled = 0" drops settled rows only when
    // openOnly is true. When a cameraId is given, "? IS NULL OR EXISTS" keeps only runs that have
    // a matching target row for that camera in rider_plan_targets_v2.
    val _sql: String =
        "SELECT * FROM album_plan_index_v2 AS i WHERE i.owner = ? AND (i.undated, i.negWall, i.sessionId, i.runId) > (?, ?, ?, ?) AND (? = 0 OR i.settled = 0) AND (? IS NULL OR EXISTS (SELECT 1 FROM rider_plan_targets_v2 AS t WHERE t.cameraId = ? AND t.sessionId = i.sessionId AND t.runId = i.runId)) ORDER BY i.undated ASC, i.negWall ASC, i.sessionId ASC, i.runId ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // The undated part of the cursor is bound as 1 or 0 so it compares against the stored
        // integer column.
        val _tmp: Int = if (undated) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, negWall)
        _argIndex = 4
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 5
        _stmt.bindText(_argIndex, runId)
        _argIndex = 6
        // openOnly is bound as 0 or 1; with 0 the "? = 0" test is true for every row, and settled
        // rows stay in the page.
        val _tmp_1: Int = if (openOnly) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 7
        // cameraId fills two placeholders: the first feeds "? IS NULL" and the second the
        // t.cameraId match, so both must get the same value. Binding NULL to both turns the first
        // test true for every row, which disables the camera filter.
        if (cameraId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, cameraId)
        }
        _argIndex = 8
        if (cameraId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, cameraId)
        }
        _argIndex = 9
        // limit is placeholder 9, after the two cameraId slots at 7 and 8.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfUndated: Int = getColumnIndexOrThrow(_stmt, "undated")
        val _columnIndexOfNegWall: Int = getColumnIndexOrThrow(_stmt, "negWall")
        val _columnIndexOfSettled: Int = getColumnIndexOrThrow(_stmt, "settled")
        val _result: MutableList<AlbumPlanIndexRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumPlanIndexRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpUndated: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfUndated).toInt()
          _tmpUndated = _tmp_2 != 0
          val _tmpNegWall: Long
          _tmpNegWall = _stmt.getLong(_columnIndexOfNegWall)
          val _tmpSettled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfSettled).toInt()
          _tmpSettled = _tmp_3 != 0
          _item =
              AlbumPlanIndexRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpLocalOrder,_tmpOrdinal,_tmpUndated,_tmpNegWall,_tmpSettled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun planIndexSince(
    owner: String,
    after: Long,
    limit: Int,
  ): List<AlbumPlanIndexRow> {
    // Pages plan index rows by localOrder alone: passing the localOrder of the last row received
    // resumes after it. Example: rows at 3, 7, 8 and 12 with after = 7 and limit = 2 return 8 and
    // 12.
    val _sql: String =
        "SELECT * FROM album_plan_index_v2 WHERE owner = ? AND localOrder > ? ORDER BY localOrder LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, after)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfUndated: Int = getColumnIndexOrThrow(_stmt, "undated")
        val _columnIndexOfNegWall: Int = getColumnIndexOrThrow(_stmt, "negWall")
        val _columnIndexOfSettled: Int = getColumnIndexOrThrow(_stmt, "settled")
        val _result: MutableList<AlbumPlanIndexRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumPlanIndexRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpUndated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUndated).toInt()
          _tmpUndated = _tmp != 0
          val _tmpNegWall: Long
          _tmpNegWall = _stmt.getLong(_columnIndexOfNegWall)
          val _tmpSettled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSettled).toInt()
          _tmpSettled = _tmp_1 != 0
          _item =
              AlbumPlanIndexRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpLocalOrder,_tmpOrdinal,_tmpUndated,_tmpNegWall,_tmpSettled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copyState(owner: String): AlbumCopyStateRow? {
    // Reads the state row for one owner. It is null until addCopyState has inserted one, and in
    // that case setAuto and sealCopies have nothing to update.
    val _sql: String = "SELECT * FROM album_copy_state_v2 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAutoAfter: Int = getColumnIndexOrThrow(_stmt, "autoAfter")
        val _columnIndexOfAutoThrough: Int = getColumnIndexOrThrow(_stmt, "autoThrough")
        val _columnIndexOfSealedAt: Int = getColumnIndexOrThrow(_stmt, "sealedAt")
        val _result: AlbumCopyStateRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAutoAfter: Long
          _tmpAutoAfter = _stmt.getLong(_columnIndexOfAutoAfter)
          val _tmpAutoThrough: Long
          _tmpAutoThrough = _stmt.getLong(_columnIndexOfAutoThrough)
          // sealedAt is nullable; a NULL column, such as one written by sealCopies(owner, null),
          // reads back as null.
          val _tmpSealedAt: Long?
          if (_stmt.isNull(_columnIndexOfSealedAt)) {
            _tmpSealedAt = null
          } else {
            _tmpSealedAt = _stmt.getLong(_columnIndexOfSealedAt)
          }
          _result = AlbumCopyStateRow(_tmpOwner,_tmpAutoAfter,_tmpAutoThrough,_tmpSealedAt)
        } else {
          _result = null
        }
        // As the lambda's last expression, _result is passed out through performSuspending just as
        // return@performSuspending does in the methods above.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copy(
    owner: String,
    sessionId: String,
    runId: String,
    cameraId: String,
  ): AlbumCopyRow? {
    // Looks up one copy by its four key columns, the same keys touchCopy uses to update usedAt;
    // returns null when the copy is absent.
    val _sql: String =
        "SELECT * FROM album_copies_v2 WHERE owner = ? AND sessionId = ? AND runId = ? AND cameraId = ?"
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
        _stmt.bindText(_argIndex, cameraId)
        // AlbumCopyRow has 21 columns, all resolved by name because of SELECT *. The same mapping
        // block recurs in every copy query below, so a new column has to be added to each of them.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: AlbumCopyRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpWanted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          // doneParts is read as a 64-bit value and narrowed with toInt, which keeps the low 32
          // bits; a stored value above Int.MAX_VALUE would come back wrapped.
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          // totalParts may be NULL and maps to null, so a stored total of zero and a missing total
          // stay distinct.
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpPartial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp_1 != 0
          val _tmpThumbnail: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          _tmpThumbnail = _tmp_2 != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          // The order of these positional arguments must match AlbumCopyRow's constructor exactly.
          // Neighbours such as queuedAt and usedAt, or partial and thumbnail, share a type, so a
          // swap would still compile.
          _result =
              AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copiesOfRun(
    owner: String,
    sessionId: String,
    runId: String,
  ): List<AlbumCopyRow> {
    // Returns all copies of one run across every camera, with no ORDER BY, so their order is not
    // fixed.
    val _sql: String = "SELECT * FROM album_copies_v2 WHERE owner = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: MutableList<AlbumCopyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumCopyRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpWanted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpPartial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp_1 != 0
          val _tmpThumbnail: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          _tmpThumbnail = _tmp_2 != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          _item = AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copiesWithReason(
    owner: String,
    state: String,
    reason: String,
    afterSession: String,
    afterRun: String,
    afterCamera: String,
    limit: Int,
  ): List<AlbumCopyRow> {
    // Spells out (sessionId, runId, cameraId) > (afterSession, afterRun, afterCamera) with nested
    // OR and AND, so some cursor values fill more than one placeholder. Example: cursor ("s1",
    // "r1", "c2") admits ("s1", "r1", "c3"), ("s1", "r2", "a") and ("s2", "a", "a"), but not the
    // cursor itself. Only rows with exactly the given state and reason are considered.
    val _sql: String = "SELECT * FROM album_copies_v2 WHERE owner = ? AND state = ? AND reason = ? AND (sessionId > ? OR (sessionId = ? AND (runId > ? OR (runId = ? AND cameraId > ?)))) ORDER BY sessionId, runId, cameraId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, state)
        _argIndex = 3
        _stmt.bindText(_argIndex, reason)
        _argIndex = 4
        // afterSession is bound twice, for "sessionId > ?" and "sessionId = ?"; both must carry
        // the same value or the page boundary shifts.
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 5
        _stmt.bindText(_argIndex, afterSession)
        _argIndex = 6
        // afterRun likewise fills both "runId > ?" and "runId = ?", at placeholders 6 and 7.
        _stmt.bindText(_argIndex, afterRun)
        _argIndex = 7
        _stmt.bindText(_argIndex, afterRun)
        _argIndex = 8
        _stmt.bindText(_argIndex, afterCamera)
        _argIndex = 9
        // limit lands on placeholder 9 because two of the cursor parts take two slots each.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: MutableList<AlbumCopyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumCopyRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpWanted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpPartial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp_1 != 0
          val _tmpThumbnail: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          _tmpThumbnail = _tmp_2 != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          _item = AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copiesIn(
    owner: String,
    states: List<String>,
    limit: Int,
  ): List<AlbumCopyRow> {
    // The SQL is built per call because the IN list needs one placeholder per state, so its length
    // follows states.size. Example: two states give "... state IN (?,?) ... LIMIT ?", four
    // placeholders in all.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM album_copies_v2 WHERE owner = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND state IN (")
    val _inputSize: Int = states.size
    // With an empty states list no placeholders are added. SQLite accepts the empty IN list and it
    // matches no row, so the method returns an empty list.
    appendPlaceholders(_stringBuilder, _inputSize)
    // Rows come back with the earliest retryAtElapsedMs first, then the earliest queuedAt. The key
    // columns break ties, so the order repeats for the same data.
    _stringBuilder.append(") ORDER BY retryAtElapsedMs, queuedAt, sessionId, runId, cameraId LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // The states are bound at positions 2 through states.size + 1, in list order.
        for (_item: String in states) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The index is reset from the list size rather than from the loop counter, then advanced
        // once, so limit lands on placeholder states.size + 2. Example: with three states, owner
        // is at 1, the states at 2 to 4 and limit at 5.
        _argIndex = 1 + _inputSize
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: MutableList<AlbumCopyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: AlbumCopyRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpWanted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpPartial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp_1 != 0
          val _tmpThumbnail: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          _tmpThumbnail = _tmp_2 != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          // Named arguments tie each value to its parameter by name, so this call does not depend
          // on AlbumCopyRow's parameter order the way the positional calls do.
          _item_1 = AlbumCopyRow(
            owner = _tmpOwner,
            sessionId = _tmpSessionId,
            runId = _tmpRunId,
            cameraId = _tmpCameraId,
            state = _tmpState,
            reason = _tmpReason,
            wanted = _tmpWanted,
            exchangeId = _tmpExchangeId,
            queuedAt = _tmpQueuedAt,
            usedAt = _tmpUsedAt,
            doneParts = _tmpDoneParts,
            totalParts = _tmpTotalParts,
            bytes = _tmpBytes,
            durationMs = _tmpDurationMs,
            partial = _tmpPartial,
            thumbnail = _tmpThumbnail,
            filesJson = _tmpFilesJson,
            grantJson = _tmpGrantJson,
            progressJson = _tmpProgressJson,
            retryAtElapsedMs = _tmpRetryAtElapsedMs,
            failures = _tmpFailures,
          )
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copiesOfCamera(
    owner: String,
    cameraId: String,
    live: List<String>,
    sessionId: String,
    runId: String,
    limit: Int,
  ): List<AlbumCopyRow> {
    // Builds SQL whose placeholder count depends on live.size. owner and cameraId take 1 and 2,
    // the live states take 3 through live.size + 2, and sessionId, runId and limit follow.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM album_copies_v2 WHERE owner = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND cameraId = ")
    _stringBuilder.append("?")
    // A copy of this camera qualifies if it has a grant, has stored bytes, or is in one of the
    // live states; with an empty live list only the first two tests can match.
    _stringBuilder.append(" AND (grantJson IS NOT NULL OR bytes > 0 OR state IN (")
    val _inputSize: Int = live.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The (sessionId, runId) row-value test resumes after the cursor run, so the cursor's own run
    // is excluded. Example: cursor ("s1", "r1") admits ("s1", "r2") and ("s2", "r0").
    _stringBuilder.append(")) AND (sessionId, runId) > (")
    _stringBuilder.append("?")
    _stringBuilder.append(", ")
    _stringBuilder.append("?")
    _stringBuilder.append(") ORDER BY sessionId, runId LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 3
        for (_item: String in live) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Each later index is rebuilt from the list size plus a fixed offset and then incremented.
        // Example: two live states put sessionId at 5, runId at 6 and limit at 7.
        _argIndex = 2 + _inputSize
        _argIndex++
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3 + _inputSize
        _argIndex++
        _stmt.bindText(_argIndex, runId)
        _argIndex = 4 + _inputSize
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: MutableList<AlbumCopyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: AlbumCopyRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpWanted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpPartial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp_1 != 0
          val _tmpThumbnail: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          _tmpThumbnail = _tmp_2 != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          _item_1 = AlbumCopyRow(
            owner = _tmpOwner,
            sessionId = _tmpSessionId,
            runId = _tmpRunId,
            cameraId = _tmpCameraId,
            state = _tmpState,
            reason = _tmpReason,
            wanted = _tmpWanted,
            exchangeId = _tmpExchangeId,
            queuedAt = _tmpQueuedAt,
            usedAt = _tmpUsedAt,
            doneParts = _tmpDoneParts,
            totalParts = _tmpTotalParts,
            bytes = _tmpBytes,
            durationMs = _tmpDurationMs,
            partial = _tmpPartial,
            thumbnail = _tmpThumbnail,
            filesJson = _tmpFilesJson,
            grantJson = _tmpGrantJson,
            progressJson = _tmpProgressJson,
            retryAtElapsedMs = _tmpRetryAtElapsedMs,
            failures = _tmpFailures,
          )
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Room query implementations that read album copy rows for a given owner, from a
  // keyed position and newest first, and map each result row into an AlbumCopyRow.
  override suspend fun grantedAfter(
    owner: String,
    sessionId: String,
    runId: String,
    cameraId: String,
    limit: Int,
  ): List<AlbumCopyRow> {
    // Pages copies whose grantJson is not NULL, in ascending (sessionId, runId, cameraId) order.
    // The strict comparison excludes the cursor row, so the last returned key can be passed back
    // to continue. State is not filtered.
    val _sql: String = "SELECT * FROM album_copies_v2 WHERE owner = ? AND grantJson IS NOT NULL AND (sessionId, runId, cameraId) > (?, ?, ?) ORDER BY sessionId, runId, cameraId LIMIT ?"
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
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: MutableList<AlbumCopyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumCopyRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpWanted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpPartial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp_1 != 0
          val _tmpThumbnail: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          _tmpThumbnail = _tmp_2 != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          _item = AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun copiesNewestFirst(
    owner: String,
    states: List<String>,
    limit: Int,
  ): List<AlbumCopyRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM album_copies_v2 WHERE owner = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND state IN (")
    val _inputSize: Int = states.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // Unlike copiesIn, this orders by queuedAt descending, so the most recently queued copies come
    // first, and the ascending key columns break ties between equal queuedAt values. There is no
    // cursor, so repeated calls return the same first rows unless the data changes.
    _stringBuilder.append(") ORDER BY queuedAt DESC, sessionId, runId, cameraId LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        for (_item: String in states) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // limit goes to placeholder states.size + 2, directly after the last state. Example: with
        // one state, limit is placeholder 3.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: MutableList<AlbumCopyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: AlbumCopyRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpWanted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpPartial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp_1 != 0
          val _tmpThumbnail: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          _tmpThumbnail = _tmp_2 != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          _item_1 = AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Room-generated implementation of AlbumDao.
  // Read queries for offline album copies: least-used rows, rows after a given key,
  // offline run keys, an offline existence check and offline camera ids.
  public override suspend fun leastUsed(
    owner: String,
    limit: Int,
  ): List<AlbumCopyRow> {
    // The state is fixed in the SQL as 'OFFLINE', so only offline copies are returned, lowest
    // usedAt first. touchCopy sets usedAt and so changes where a copy falls in this order.
    val _sql: String = "SELECT * FROM album_copies_v2 WHERE owner = ? AND state = 'OFFLINE' ORDER BY usedAt, sessionId, runId, cameraId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: MutableList<AlbumCopyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumCopyRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          val _tmpWanted: Boolean
          _tmpWanted = _tmp != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          val _tmpPartial: Boolean
          _tmpPartial = _tmp_1 != 0
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          val _tmpThumbnail: Boolean
          _tmpThumbnail = _tmp_2 != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          _item =
              AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun leastUsedAfter(
    owner: String,
    usedAt: Long,
    sessionId: String,
    runId: String,
    cameraId: String,
    limit: Int,
  ): List<AlbumCopyRow> {
    // Continues leastUsed. Its row-value cursor has the same four columns as the ORDER BY, so the
    // usedAt and key of the last row from either method give the next page. Example: cursor (100,
    // "s1", "r1", "c1") admits (100, "s1", "r1", "c2") and (101, "a", "a", "a").
    val _sql: String = "SELECT * FROM album_copies_v2 WHERE owner = ? AND state = 'OFFLINE' AND (usedAt, sessionId, runId, cameraId) > (?, ?, ?, ?) ORDER BY usedAt, sessionId, runId, cameraId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // usedAt is bound as an integer and the three key parts as text, in the order of the
        // cursor tuple.
        _stmt.bindLong(_argIndex, usedAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _argIndex = 5
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 6
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: MutableList<AlbumCopyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumCopyRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpWanted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWanted).toInt()
          _tmpWanted = _tmp != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpPartial: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp_1 != 0
          val _tmpThumbnail: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfThumbnail).toInt()
          _tmpThumbnail = _tmp_2 != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          _item =
              AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun offlineRunsAfter(
    owner: String,
    sessionId: String,
    runId: String,
    limit: Int,
  ): List<AlbumRunKeyRow> {
    // DISTINCT collapses copies from several cameras into one (sessionId, runId) pair, so a run
    // with three offline cameras appears once. The strict pair comparison means passing the last
    // returned pair yields the next runs.
    val _sql: String = "SELECT DISTINCT sessionId, runId FROM album_copies_v2 WHERE owner = ? AND state = 'OFFLINE' AND (sessionId, runId) > (?, ?) ORDER BY sessionId, runId LIMIT ?"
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
        _stmt.bindLong(_argIndex, limit.toLong())
        // The select list is fixed as sessionId then runId, so the indices are 0 and 1; reordering
        // the SELECT means changing them too.
        val _columnIndexOfSessionId: Int = 0
        val _columnIndexOfRunId: Int = 1
        val _result: MutableList<AlbumRunKeyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumRunKeyRow
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          _item = AlbumRunKeyRow(_tmpSessionId,_tmpRunId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun holdsOffline(owner: String, cameraId: String): Boolean {
    // EXISTS yields a single column of 0 or 1, so SQLite can stop at the first offline copy for
    // this owner and camera instead of counting them.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM album_copies_v2 WHERE owner = ? AND cameraId = ? AND state = 'OFFLINE')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the EXISTS result; 1 decodes to true and 0 to false.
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

  public override suspend fun offlineCameras(owner: String): List<String> {
    // DISTINCT gives each camera id once, however many offline copies it holds; with no ORDER BY
    // the order of the list is not fixed.
    val _sql: String = "SELECT DISTINCT cameraId FROM album_copies_v2 WHERE owner = ? AND state = 'OFFLINE'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Read queries of the album DAO, each run through Room's suspending helper, mapping the result
  // rows to their types.
  public override suspend fun leastUsedOf(
    owner: String,
    cameras: List<String>,
    limit: Int,
  ): List<AlbumCopyRow> {
    // Like leastUsed, but limited to the given cameras, with one placeholder per camera. owner is
    // 1, the cameras fill 2 through cameras.size + 1, and limit follows. An empty cameras list
    // gives an empty IN list and no rows.
    val _stringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM album_copies_v2 WHERE owner = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND state = 'OFFLINE' AND cameraId IN (")
    val _inputSize = cameras.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY usedAt, sessionId, runId, cameraId LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        for (_item: String in cameras) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Example: two cameras put limit at placeholder 4.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfWanted: Int = getColumnIndexOrThrow(_stmt, "wanted")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAt")
        val _columnIndexOfUsedAt: Int = getColumnIndexOrThrow(_stmt, "usedAt")
        val _columnIndexOfDoneParts: Int = getColumnIndexOrThrow(_stmt, "doneParts")
        val _columnIndexOfTotalParts: Int = getColumnIndexOrThrow(_stmt, "totalParts")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _columnIndexOfFilesJson: Int = getColumnIndexOrThrow(_stmt, "filesJson")
        val _columnIndexOfGrantJson: Int = getColumnIndexOrThrow(_stmt, "grantJson")
        val _columnIndexOfProgressJson: Int = getColumnIndexOrThrow(_stmt, "progressJson")
        val _columnIndexOfRetryAtElapsedMs: Int = getColumnIndexOrThrow(_stmt, "retryAtElapsedMs")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: MutableList<AlbumCopyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: AlbumCopyRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpWanted: Boolean
          // The integer is compared with 0 inline here; the result is the same as the two-step
          // decoding in the other methods.
          _tmpWanted = _stmt.getLong(_columnIndexOfWanted).toInt() != 0
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpQueuedAt: Long
          _tmpQueuedAt = _stmt.getLong(_columnIndexOfQueuedAt)
          val _tmpUsedAt: Long
          _tmpUsedAt = _stmt.getLong(_columnIndexOfUsedAt)
          val _tmpDoneParts: Int
          _tmpDoneParts = _stmt.getLong(_columnIndexOfDoneParts).toInt()
          val _tmpTotalParts: Int?
          if (_stmt.isNull(_columnIndexOfTotalParts)) {
            _tmpTotalParts = null
          } else {
            _tmpTotalParts = _stmt.getLong(_columnIndexOfTotalParts).toInt()
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpPartial: Boolean
          _tmpPartial = _stmt.getLong(_columnIndexOfPartial).toInt() != 0
          val _tmpThumbnail: Boolean
          _tmpThumbnail = _stmt.getLong(_columnIndexOfThumbnail).toInt() != 0
          val _tmpFilesJson: String?
          if (_stmt.isNull(_columnIndexOfFilesJson)) {
            _tmpFilesJson = null
          } else {
            _tmpFilesJson = _stmt.getText(_columnIndexOfFilesJson)
          }
          val _tmpGrantJson: String?
          if (_stmt.isNull(_columnIndexOfGrantJson)) {
            _tmpGrantJson = null
          } else {
            _tmpGrantJson = _stmt.getText(_columnIndexOfGrantJson)
          }
          val _tmpProgressJson: String?
          if (_stmt.isNull(_columnIndexOfProgressJson)) {
            _tmpProgressJson = null
          } else {
            _tmpProgressJson = _stmt.getText(_columnIndexOfProgressJson)
          }
          val _tmpRetryAtElapsedMs: Long
          _tmpRetryAtElapsedMs = _stmt.getLong(_columnIndexOfRetryAtElapsedMs)
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          _item_1 =
              AlbumCopyRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpState,_tmpReason,_tmpWanted,_tmpExchangeId,_tmpQueuedAt,_tmpUsedAt,_tmpDoneParts,_tmpTotalParts,_tmpBytes,_tmpDurationMs,_tmpPartial,_tmpThumbnail,_tmpFilesJson,_tmpGrantJson,_tmpProgressJson,_tmpRetryAtElapsedMs,_tmpFailures)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copyTotals(owner: String): AlbumCopyTotals {
    // Counts and sums only copies with bytes > 0. COALESCE turns the NULL that SUM gives over zero
    // rows into 0. Example: copies with 100, 0 and 250 bytes give n = 2 and bytes = 350.
    val _sql: String =
        "SELECT COUNT(*) AS n, COALESCE(SUM(bytes), 0) AS bytes FROM album_copies_v2 WHERE owner = ? AND bytes > 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        // The indices are fixed by the select list: n is column 0 and bytes column 1.
        val _columnIndexOfN: Int = 0
        val _columnIndexOfBytes: Int = 1
        val _result: AlbumCopyTotals
        if (_stmt.step()) {
          val _tmpN: Long
          _tmpN = _stmt.getLong(_columnIndexOfN)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          _result = AlbumCopyTotals(_tmpN,_tmpBytes)
        } else {
          // An aggregate without GROUP BY returns one row even when nothing matches, so an owner
          // with no stored bytes gets AlbumCopyTotals(0, 0) rather than this error.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'video.pose.app.album.AlbumCopyTotals'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun copiesOfStream(
    owner: String,
    cameraId: String,
    streamId: String,
    sessionId: String,
    runId: String,
    limit: Int,
  ): List<AlbumCopyStreamRow> {
    // Pages copy-stream rows for one owner, camera and stream by (sessionId, runId), resuming
    // after the cursor pair; rows for the cursor's own run are excluded.
    val _sql: String =
        "SELECT * FROM album_copy_streams_v2 WHERE owner = ? AND cameraId = ? AND streamId = ? AND (sessionId, runId) > (?, ?) ORDER BY sessionId, runId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 3
        _stmt.bindText(_argIndex, streamId)
        _argIndex = 4
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 5
        _stmt.bindText(_argIndex, runId)
        _argIndex = 6
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _result: MutableList<AlbumCopyStreamRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumCopyStreamRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          _item =
              AlbumCopyStreamRow(_tmpOwner,_tmpCameraId,_tmpStreamId,_tmpSessionId,_tmpRunId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun streamAuthority(
    owner: String,
    cameraId: String,
    streamId: String,
  ): AlbumStreamAuthorityRow? {
    // Point lookup on owner, camera and stream id; returns null when no authority row is stored
    // for that combination.
    val _sql: String =
        "SELECT * FROM album_stream_authority_v2 WHERE owner = ? AND cameraId = ? AND streamId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 3
        _stmt.bindText(_argIndex, streamId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfVetoed: Int = getColumnIndexOrThrow(_stmt, "vetoed")
        val _result: AlbumStreamAuthorityRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpVetoed: Boolean
          // vetoed is decoded inline: any nonzero integer means true.
          _tmpVetoed = _stmt.getLong(_columnIndexOfVetoed).toInt() != 0
          _result =
              AlbumStreamAuthorityRow(_tmpOwner,_tmpCameraId,_tmpStreamId,_tmpEpoch,_tmpVetoed)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun peers(): List<AlbumPeer> {
    // An explicit column list with no filter: every row of trusted_peers_v2 is returned, including
    // rows with a revokedAt.
    val _sql: String =
        "SELECT peerDeviceId, exchangeId, displayName, revokedAt FROM trusted_peers_v2"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The column indices follow the select list, not the table layout, so they are constants
        // here rather than lookups by name.
        val _columnIndexOfPeerDeviceId: Int = 0
        val _columnIndexOfExchangeId: Int = 1
        val _columnIndexOfDisplayName: Int = 2
        val _columnIndexOfRevokedAt: Int = 3
        val _result: MutableList<AlbumPeer> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumPeer
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          // revokedAt is nullable; NULL maps to null, so a peer with no revocation time stays
          // distinct from one revoked at 0.
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          _item = AlbumPeer(_tmpPeerDeviceId,_tmpExchangeId,_tmpDisplayName,_tmpRevokedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun newestPlan(riderDeviceId: String): Long? {
    // Returns the highest localOrder among the plans of this rider device, or null when the device
    // has none.
    val _sql: String =
        "SELECT localOrder FROM rider_plans_v2 WHERE riderDeviceId = ? ORDER BY localOrder DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, riderDeviceId)
        val _result: Long?
        if (_stmt.step()) {
          // A NULL localOrder in the top row also yields null, so null alone does not tell an
          // empty result from a NULL value.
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

  public override suspend fun plansSince(
    riderDeviceId: String,
    after: Long,
    limit: Int,
  ): List<AlbumPlanHead> {
    // Pages plan heads for one rider device in ascending localOrder after the given value.
    // Example: localOrders 2, 5 and 9 with after = 2 and limit = 5 give 5 and 9. Passing
    // newestPlan's result gives an empty list until a newer plan arrives.
    val _sql: String =
        "SELECT localOrder, sessionId, runId, payloadJson FROM rider_plans_v2 WHERE riderDeviceId = ? AND localOrder > ? ORDER BY localOrder LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, riderDeviceId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, after)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfLocalOrder: Int = 0
        val _columnIndexOfSessionId: Int = 1
        val _columnIndexOfRunId: Int = 2
        val _columnIndexOfPayloadJson: Int = 3
        val _result: MutableList<AlbumPlanHead> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumPlanHead
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item = AlbumPlanHead(_tmpLocalOrder,_tmpSessionId,_tmpRunId,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun planRow(
    riderDeviceId: String,
    sessionId: String,
    runId: String,
  ): AlbumPlanHead? {
    // The WHERE clause lists sessionId and runId before riderDeviceId, so the binds below follow
    // that order rather than planRow's parameter order.
    val _sql: String =
        "SELECT localOrder, sessionId, runId, payloadJson FROM rider_plans_v2 WHERE sessionId = ? AND runId = ? AND riderDeviceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, runId)
        _argIndex = 3
        _stmt.bindText(_argIndex, riderDeviceId)
        val _columnIndexOfLocalOrder: Int = 0
        val _columnIndexOfSessionId: Int = 1
        val _columnIndexOfRunId: Int = 2
        val _columnIndexOfPayloadJson: Int = 3
        val _result: AlbumPlanHead?
        if (_stmt.step()) {
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _result = AlbumPlanHead(_tmpLocalOrder,_tmpSessionId,_tmpRunId,_tmpPayloadJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun plansChanged(): Flow<Long?> {
    // Unlike newestPlan, this has no device filter, so it tracks the highest localOrder across all
    // rider devices.
    val _sql: String = "SELECT localOrder FROM rider_plans_v2 ORDER BY localOrder DESC LIMIT 1"
    // The flow reruns this query after each write to rider_plans_v2 and emits the result.
    return createFlow(__db, false, arrayOf("rider_plans_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) {
          val _result: Long?
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
          _result
        } else {
          // An empty table emits null instead of failing.
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun answersChanged(): Flow<Int?> {
    // Checks only whether any row exists: the flow emits 1 while remote_state_objects_v2 holds a
    // row and null while it is empty, and reruns after each write to that table.
    val _sql: String = "SELECT 1 FROM remote_state_objects_v2 LIMIT 1"
    return createFlow(__db, false, arrayOf("remote_state_objects_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) {
          val _result: Int?
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0).toInt()
          }
          _result
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun peersChanged(): Flow<List<AlbumPeer>> {
    // Same query and mapping as peers, delivered as a flow that queries again after writes to
    // trusted_peers_v2.
    val _sql: String = "SELECT peerDeviceId, exchangeId, displayName, revokedAt FROM trusted_peers_v2"
    return createFlow(__db, false, arrayOf("trusted_peers_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPeerDeviceId: Int = 0
        val _columnIndexOfExchangeId: Int = 1
        val _columnIndexOfDisplayName: Int = 2
        val _columnIndexOfRevokedAt: Int = 3
        val _result: MutableList<AlbumPeer> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumPeer
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          _item = AlbumPeer(_tmpPeerDeviceId,_tmpExchangeId,_tmpDisplayName,_tmpRevokedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes at most limit cached runs for owner, never in generation keep, and returns how many
   * rows were removed. Example: with generations 3, 4 and 5, keep = 5, only = null and below = 4
   * remove only generation 3 rows; only = 4 with below = null removes only generation 4 rows.
   */
  public override suspend fun deleteRuns(
    owner: String,
    keep: Long,
    only: Long?,
    below: Long?,
    limit: Int,
  ): Int {
    // A null `only` or `below` disables that filter through the "? IS NULL OR" clauses.
    val _sql: String = "DELETE FROM album_run_cache_v2 WHERE rowid IN (SELECT rowid FROM album_run_cache_v2 WHERE owner = ? AND generation != ? AND (? IS NULL OR generation = ?) AND (? IS NULL OR generation < ?) LIMIT ?)"
    // The delete and the change count below run on one writable connection inside one transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, keep)
        _argIndex = 3
        // only fills placeholders 3 and 4, once for the IS NULL test and once for the generation
        // match; below does the same at 5 and 6, so each pair must be bound to the same value.
        if (only == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, only)
        }
        _argIndex = 4
        if (only == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, only)
        }
        _argIndex = 5
        if (below == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, below)
        }
        _argIndex = 6
        if (below == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, below)
        }
        _argIndex = 7
        // The subquery has no ORDER BY, so SQLite decides which of the matching rows fall inside
        // the limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        // A single step() runs the DELETE to completion; no result rows come back from it.
        _stmt.step()
        // getTotalChangedRows reads SQLite's change count for the statement just run on this
        // connection, so it has to come after step() and before any other write here. It is the
        // method's return value.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unhide(
    owner: String,
    kind: String,
    scopeId: String,
    itemId: String,
  ): Unit {
    // Removes the entry only when all four values match exactly; a call for an entry that is not
    // hidden changes nothing and does not fail.
    val _sql: String = "DELETE FROM album_hidden_v2 WHERE owner = ? AND kind = ? AND scopeId = ? AND itemId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        _argIndex = 3
        _stmt.bindText(_argIndex, scopeId)
        _argIndex = 4
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteLifecycle(
    owner: String,
    sessionId: String,
    runId: String,
  ): Unit {
    // Deletes the lifecycle row for one run. The key matches the three-argument lifecycle lookup,
    // which returns null afterwards.
    val _sql: String = "DELETE FROM album_lifecycle_v1 WHERE owner=? AND sessionId=? AND runId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteName(
    owner: String,
    kind: String,
    itemId: String,
  ): Unit {
    // Removes one name row; any active namesChanged flow reruns its query after the commit.
    val _sql: String = "DELETE FROM album_names_v2 WHERE owner = ? AND kind = ? AND itemId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        _argIndex = 3
        _stmt.bindText(_argIndex, itemId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteCheck(owner: String, generation: Long): Unit {
    // Deletes every check row of the owner at that generation, whatever its process, camera or
    // run.
    val _sql: String = "DELETE FROM album_checks_v2 WHERE owner = ? AND generation = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, generation)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteLeftChecks(
    owner: String,
    process: String,
    cameraId: String,
    sessionId: String,
    runId: String,
  ): Unit {
    // Deletes only rows from processes other than the one passed, for a single camera and run;
    // rows written by the given process stay. This uses the same "process != ?" test as
    // leftChecks.
    val _sql: String = "DELETE FROM album_checks_v2 WHERE owner = ? AND process != ? AND cameraId = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, process)
        _argIndex = 3
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 4
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 5
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun settlePlan(
    owner: String,
    sessionId: String,
    runId: String,
  ): Unit {
    // The "settled = 0" condition makes a repeat call update no rows, so settling twice has no
    // further effect. Settled rows then drop out of planIndexAfter when openOnly is true.
    val _sql: String = "UPDATE album_plan_index_v2 SET settled = 1 WHERE owner = ? AND sessionId = ? AND runId = ? AND settled = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun dropPlanIndex(
    owner: String,
    sessionId: String,
    runId: String,
  ): Unit {
    // Removes the plan index row entirely, unlike settlePlan, which keeps it with settled = 1.
    val _sql: String = "DELETE FROM album_plan_index_v2 WHERE owner = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sealCopies(owner: String, at: Long?): Unit {
    // Updates the owner's existing state row only; if addCopyState never inserted one, nothing
    // changes.
    val _sql: String = "UPDATE album_copy_state_v2 SET sealedAt = ? WHERE owner = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // A null at binds SQL NULL, which clears sealedAt so copyState reads it back as null.
        if (at == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, at)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setAuto(
    owner: String,
    after: Long,
    through: Long,
  ): Unit {
    // Both autoAfter and autoThrough change in one statement, so copyState never sees one updated
    // without the other. No row is created when the owner has none.
    val _sql: String = "UPDATE album_copy_state_v2 SET autoAfter = ?, autoThrough = ? WHERE owner = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, after)
        _argIndex = 2
        _stmt.bindLong(_argIndex, through)
        _argIndex = 3
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun touchCopy(
    owner: String,
    sessionId: String,
    runId: String,
    cameraId: String,
    at: Long,
  ): Unit {
    // Sets usedAt for one copy. That column orders leastUsed, leastUsedAfter and leastUsedOf, so
    // the copy's place in those pages moves with the new value.
    val _sql: String = "UPDATE album_copies_v2 SET usedAt = ? WHERE owner = ? AND sessionId = ? AND runId = ? AND cameraId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, owner)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _argIndex = 5
        _stmt.bindText(_argIndex, cameraId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOthersStreamAuthority(owner: String): Unit {
    // Removes the authority rows of every owner except the one passed, in one statement with no
    // row limit.
    val _sql: String = "DELETE FROM album_stream_authority_v2 WHERE owner != ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteCopyStreams(
    owner: String,
    cameraId: String,
    sessionId: String,
    runId: String,
  ): Unit {
    // Deletes every stream row of one camera in one run for the owner, across all stream ids.
    val _sql: String = "DELETE FROM album_copy_streams_v2 WHERE owner = ? AND cameraId = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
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

  public override suspend fun deleteOthersCopies(owner: String, limit: Int): Int {
    // Removes at most limit copies belonging to other owners, chosen by rowid because the DELETE
    // itself has no LIMIT. Example: with 250 such rows and limit 100, repeated calls return 100,
    // 100, 50 and then 0.
    val _sql: String = "DELETE FROM album_copies_v2 WHERE rowid IN (SELECT rowid FROM album_copies_v2 WHERE owner != ? LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        _stmt.step()
        // The change count is read right after step(), on the same connection and in the same
        // transaction, so it covers only this delete.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOthersCopyStreams(owner: String, limit: Int): Int {
    // Uses the same bounded pattern as deleteOthersCopies for copy-stream rows; the returned count
    // falls below limit only when fewer than limit rows of other owners were left.
    val _sql: String = "DELETE FROM album_copy_streams_v2 WHERE rowid IN (SELECT rowid FROM album_copy_streams_v2 WHERE owner != ? LIMIT ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOthersCopyState(owner: String): Unit {
    // Deletes the copy state row of every other owner in one statement with no limit; the owner
    // passed keeps its row.
    val _sql: String = "DELETE FROM album_copy_state_v2 WHERE owner != ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }


  public companion object {
    /**
     * Returns an empty list, so this DAO declares no type converter classes as required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
