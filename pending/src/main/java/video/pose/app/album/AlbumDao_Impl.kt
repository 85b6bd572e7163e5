package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class AlbumDao_Impl(
  private val __db: RoomDatabase,
) : AlbumDao {
  private val __insertAdapterOfAlbumWalkRow: EntityInsertAdapter<AlbumWalkRow> = AlbumWalkRowInsertAdapter()

  private val __insertAdapterOfAlbumRunCacheRow: EntityInsertAdapter<AlbumRunCacheRow> = AlbumRunCacheRowInsertAdapter()

  private val __insertAdapterOfAlbumAccessFenceRow: EntityInsertAdapter<AlbumAccessFenceRow> = AlbumAccessFenceRowInsertAdapter()

  private val __insertAdapterOfAlbumManifestCheckRow: EntityInsertAdapter<AlbumManifestCheckRow> = AlbumManifestCheckRowInsertAdapter()

  private val __insertAdapterOfAlbumHiddenRow: EntityInsertAdapter<AlbumHiddenRow> = AlbumHiddenRowInsertAdapter()

  private val __insertAdapterOfAlbumLifecycleRow: EntityInsertAdapter<AlbumLifecycleRow> = AlbumLifecycleRowInsertAdapter()

  private val __insertAdapterOfMediaRetentionRow: EntityInsertAdapter<MediaRetentionRow> = MediaRetentionRowInsertAdapter()

  private val __insertAdapterOfAlbumNameRow: EntityInsertAdapter<AlbumNameRow> = AlbumNameRowInsertAdapter()

  private val __insertAdapterOfAlbumCheckRow: EntityInsertAdapter<AlbumCheckRow> = AlbumCheckRowInsertAdapter()

  private val __insertAdapterOfAlbumPlanIndexRow: EntityInsertAdapter<AlbumPlanIndexRow> = AlbumPlanIndexRowInsertAdapter()

  private val __insertAdapterOfAlbumCopyStateRow: EntityInsertAdapter<AlbumCopyStateRow> = AlbumCopyStateRowInsertAdapter()

  private val __insertAdapterOfAlbumCopyRow: EntityInsertAdapter<AlbumCopyRow> = AlbumCopyRowInsertAdapter()

  private val __insertAdapterOfAlbumCopyRowForId: EntityInsertAdapter<AlbumCopyRow> = AlbumCopyRowIdInsertAdapter()

  private val __insertAdapterOfAlbumCopyStreamRow: EntityInsertAdapter<AlbumCopyStreamRow> = AlbumCopyStreamRowInsertAdapter()

  private val __insertAdapterOfAlbumStreamAuthorityRow: EntityInsertAdapter<AlbumStreamAuthorityRow> = AlbumStreamAuthorityRowInsertAdapter()

  /**
   * Writes run on a writable connection inside a transaction, so a failing insert rolls back with
   * nothing applied.
   */
  public override suspend fun putWalk(row: AlbumWalkRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfAlbumWalkRow.insert(_connection, row)
  }

  /**
   * The whole list goes into one transaction, so either every row is written or none is.
   */
  public override suspend fun putRuns(rows: List<AlbumRunCacheRow>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAlbumRunCacheRow.insert(_connection, rows)
  }

  public override suspend fun putFence(row: AlbumAccessFenceRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAlbumAccessFenceRow.insert(_connection, row)
  }

  public override suspend fun putCheck(row: AlbumManifestCheckRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAlbumManifestCheckRow.insert(_connection, row)
  }

  public override suspend fun hide(row: AlbumHiddenRow): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfAlbumHiddenRow.insert(_connection, row)
  }

  public override suspend fun putLifecycle(row: AlbumLifecycleRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAlbumLifecycleRow.insert(_connection, row)
  }

  public override suspend fun putRetention(row: MediaRetentionRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMediaRetentionRow.insert(_connection, row)
  }

  public override suspend fun putName(row: AlbumNameRow): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfAlbumNameRow.insert(_connection, row)
  }

  public override suspend fun noteCheck(row: AlbumCheckRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfAlbumCheckRow.insert(_connection, row)
  }

  public override suspend fun putPlanIndex(rows: List<AlbumPlanIndexRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlbumPlanIndexRow.insert(_connection, rows)
  }

  public override suspend fun addCopyState(row: AlbumCopyStateRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAlbumCopyStateRow.insert(_connection, row)
  }

  public override suspend fun putCopy(row: AlbumCopyRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfAlbumCopyRow.insert(_connection, row)
  }

  /**
   * This uses a separate adapter from putCopy so it can hand back the row id of the inserted row.
   */
  public override suspend fun addCopy(row: AlbumCopyRow): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfAlbumCopyRowForId.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun putCopyStreams(rows: List<AlbumCopyStreamRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlbumCopyStreamRow.insert(_connection, rows)
  }

  public override suspend fun putStreamAuthority(row: AlbumStreamAuthorityRow): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlbumStreamAuthorityRow.insert(_connection, row)
  }

  public override suspend fun walk(owner: String): AlbumWalkRow? {
    val _sql: String = "SELECT * FROM album_walks_v2 WHERE owner = ?"
    // Reads run read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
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
          _result = AlbumWalkRow(_tmpOwner,_tmpAllocated,_tmpApplied)
        } else {
          _result = null
        }
        _result
      } finally {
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
    // The row-value comparison orders rows the same way as the ORDER BY, so a strict ">" resumes
    // just past the cursor and never repeats it. With the cursor (0, -500, "s1", "r2"), the row
    // (0, -500, "s1", "r3") comes next, then (0, -499, "s0", "r1"), while "r2" itself is excluded.
    // Binding 0 to the seventh placeholder turns off the open filter. Otherwise a run qualifies if
    // it is open or if a manifest check for the same owner, session and run has leavesOpen = 1.
    // SQLite treats a negative LIMIT as no limit.
    val _sql: String =
        "SELECT * FROM album_run_cache_v2 AS r WHERE r.owner = ? AND r.generation = ? AND (r.undated, r.negWall, r.sessionId, r.runId) > (?, ?, ?, ?) AND (? = 0 OR r.open = 1 OR EXISTS (SELECT 1 FROM album_manifest_checks_v2 AS m WHERE m.owner = r.owner AND m.leavesOpen = 1 AND m.sessionId = r.sessionId AND m.runId = r.runId)) ORDER BY r.undated ASC, r.negWall ASC, r.sessionId ASC, r.runId ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Each bind must use the position of its "?" in the SQL, from 1 to 8. Reordering the SQL
      // without renumbering here would silently bind the wrong values.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, generation)
        _argIndex = 3
        // SQLite has no boolean type, so flags are bound and compared as 1 or 0.
        val _tmp: Int = if (undated) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, negWall)
        _argIndex = 5
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 6
        _stmt.bindText(_argIndex, runId)
        _argIndex = 7
        val _tmp_1: Int = if (openOnly) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 8
        _stmt.bindLong(_argIndex, limit.toLong())
        // These lookups throw if a column is missing from "SELECT *", so a schema that drops or
        // renames a column fails here instead of reading wrong data.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfUndated: Int = getColumnIndexOrThrow(_stmt, "undated")
        val _columnIndexOfNegWall: Int = getColumnIndexOrThrow(_stmt, "negWall")
        val _columnIndexOfOpen: Int = getColumnIndexOrThrow(_stmt, "open")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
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
          // Any nonzero stored value reads back as true, not just 1.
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
          _item = AlbumRunCacheRow(_tmpOwner,_tmpGeneration,_tmpSessionId,_tmpRunId,_tmpUndated,_tmpNegWall,_tmpOpen,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * None of these entities need type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
