/*
 * Stores cue card rows in the SQLite table cue_cards_v1 through Room, scoped by an owner string
 * and looked up by owner plus id. Writes go through one reusable insert adapter that binds the 13
 * columns in a fixed order and replaces a conflicting row, so put works as an upsert. Reads come
 * in three shapes: a Flow that re-runs its query whenever the table changes, a one-shot list, and
 * a single-row lookup. All three map result columns by name into the same positional CueCardRow
 * constructor call. The only shared state is the RoomDatabase handle; each call prepares, binds,
 * steps and closes its own statement on a connection that Room lends for the duration of the
 * block.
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
 * Holds no cached rows or open statements between calls, only the database handle, so instances
 * can be shared freely and every method sees the table as it is at call time.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class CueCardDao_Impl(
  private val __db: RoomDatabase,
) : CueCardDao {
  /**
   * Built once per DAO and reused by put; createQuery supplies the SQL and bind fills its
   * placeholders for each row passed to insert.
   */
  private val insertAdapterOfCueCardRow: EntityInsertAdapter<CueCardRow> = object : EntityInsertAdapter<CueCardRow>() {
    // The column list fixes the placeholder numbers used in bind: owner is 1 and sharedValueJson
    // is 13. Adding or reordering a column means changing this string and every bind index
    // together. OR REPLACE removes any existing row that collides on a uniqueness constraint
    // before inserting, so a second put for the same key overwrites the first instead of failing.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cue_cards_v1` (`owner`,`id`,`text`,`sessionId`,`runId`,`pinned`,`pinnedAtMs`,`createdAtMs`,`cameraId`,`streamId`,`sourcePtsUs`,`doneAtMs`,`sharedValueJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Non-null fields are bound directly, while each nullable field is checked and bound as SQL
    // NULL when absent. For example, a card with no sessionId binds NULL at 4 and its runId text
    // at 5.
    protected override fun bind(statement: SQLiteStatement, entity: CueCardRow) {
      statement.bindText(1, entity.owner)
      statement.bindText(2, entity.id)
      statement.bindText(3, entity.text)
      val _tmpSessionId: String? = entity.sessionId
      if (_tmpSessionId == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpSessionId)
      }
      val _tmpRunId: String? = entity.runId
      if (_tmpRunId == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpRunId)
      }
      // SQLite has no boolean type, so pinned is stored as 1 or 0; the readers below turn any
      // nonzero value back into true.
      val _tmp: Int = if (entity.pinned) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      // pinnedAtMs is non-nullable and is written even when pinned is false, so it holds whatever
      // value the row carries rather than NULL.
      statement.bindLong(7, entity.pinnedAtMs)
      statement.bindLong(8, entity.createdAtMs)
      val _tmpCameraId: String? = entity.cameraId
      if (_tmpCameraId == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpCameraId)
      }
      val _tmpStreamId: String? = entity.streamId
      if (_tmpStreamId == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpStreamId)
      }
      // A missing sourcePtsUs is stored as NULL rather than 0, so readers can tell "no timestamp"
      // apart from a real timestamp of zero.
      val _tmpSourcePtsUs: Long? = entity.sourcePtsUs
      if (_tmpSourcePtsUs == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpSourcePtsUs)
      }
      val _tmpDoneAtMs: Long? = entity.doneAtMs
      if (_tmpDoneAtMs == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpDoneAtMs)
      }
      val _tmpSharedValueJson: String? = entity.sharedValueJson
      if (_tmpSharedValueJson == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpSharedValueJson)
      }
    }
  }

  /**
   * Runs as a writable connection inside a transaction (readOnly false, inTransaction true), so
   * the insert either fully applies or is rolled back if it throws.
   */
  public override suspend fun put(row: CueCardRow): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfCueCardRow.insert(_connection, row)
  }

  /**
   * createFlow is given the table name cue_cards_v1, so any committed write to that table,
   * including put and delete, makes the query re-run and emit a new list. An owner with no cards
   * yields an empty list, not null.
   */
  public override fun observe(owner: String): Flow<List<CueCardRow>> {
    // Sorting by createdAtMs then id gives a stable order when times tie: two cards both created
    // at 1000 with ids "a" and "b" come out a then b. cards uses the same SQL, so both readers
    // agree on order.
    val _sql: String = "SELECT * FROM cue_cards_v1 WHERE owner = ? ORDER BY createdAtMs, id"
    return createFlow(__db, false, arrayOf("cue_cards_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // Column positions are resolved by name once per query, not per row; getColumnIndexOrThrow
        // throws if a name is missing from the result, so a schema mismatch fails loudly instead
        // of reading the wrong column.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfPinnedAtMs: Int = getColumnIndexOrThrow(_stmt, "pinnedAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfDoneAtMs: Int = getColumnIndexOrThrow(_stmt, "doneAtMs")
        val _columnIndexOfSharedValueJson: Int = getColumnIndexOrThrow(_stmt, "sharedValueJson")
        val _result: MutableList<CueCardRow> = mutableListOf()
        // step advances one result row and returns false after the last, so the loop builds
        // exactly one CueCardRow per matching row.
        while (_stmt.step()) {
          val _item: CueCardRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpRunId: String?
          if (_stmt.isNull(_columnIndexOfRunId)) {
            _tmpRunId = null
          } else {
            _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          }
          val _tmp: Int
          // The stored integer is narrowed to Int and compared with 0, so 1 reads as true and 0 as
          // false.
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          val _tmpPinned: Boolean
          _tmpPinned = _tmp != 0
          val _tmpPinnedAtMs: Long
          _tmpPinnedAtMs = _stmt.getLong(_columnIndexOfPinnedAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpCameraId: String?
          if (_stmt.isNull(_columnIndexOfCameraId)) {
            _tmpCameraId = null
          } else {
            _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          }
          val _tmpStreamId: String?
          if (_stmt.isNull(_columnIndexOfStreamId)) {
            _tmpStreamId = null
          } else {
            _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          }
          val _tmpSourcePtsUs: Long?
          if (_stmt.isNull(_columnIndexOfSourcePtsUs)) {
            _tmpSourcePtsUs = null
          } else {
            _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          }
          val _tmpDoneAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDoneAtMs)) {
            _tmpDoneAtMs = null
          } else {
            _tmpDoneAtMs = _stmt.getLong(_columnIndexOfDoneAtMs)
          }
          val _tmpSharedValueJson: String?
          if (_stmt.isNull(_columnIndexOfSharedValueJson)) {
            _tmpSharedValueJson = null
          } else {
            _tmpSharedValueJson = _stmt.getText(_columnIndexOfSharedValueJson)
          }
          // The arguments are positional, so their order must follow CueCardRow's constructor;
          // swapping two String fields such as sessionId and runId would still compile but would
          // mix up the data.
          _item = CueCardRow(_tmpOwner,_tmpId,_tmpText,_tmpSessionId,_tmpRunId,_tmpPinned,_tmpPinnedAtMs,_tmpCreatedAtMs,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpDoneAtMs,_tmpSharedValueJson)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, a column lookup or
        // row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a snapshot taken once on a read-only connection (readOnly true, no transaction);
   * unlike observe it does not update afterwards. The filter, order and mapping are the same as in
   * observe.
   */
  public override suspend fun cards(owner: String): List<CueCardRow> {
    val _sql: String = "SELECT * FROM cue_cards_v1 WHERE owner = ? ORDER BY createdAtMs, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfPinnedAtMs: Int = getColumnIndexOrThrow(_stmt, "pinnedAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfDoneAtMs: Int = getColumnIndexOrThrow(_stmt, "doneAtMs")
        val _columnIndexOfSharedValueJson: Int = getColumnIndexOrThrow(_stmt, "sharedValueJson")
        val _result: MutableList<CueCardRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CueCardRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpRunId: String?
          if (_stmt.isNull(_columnIndexOfRunId)) {
            _tmpRunId = null
          } else {
            _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          val _tmpPinned: Boolean
          _tmpPinned = _tmp != 0
          val _tmpPinnedAtMs: Long
          _tmpPinnedAtMs = _stmt.getLong(_columnIndexOfPinnedAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpCameraId: String?
          if (_stmt.isNull(_columnIndexOfCameraId)) {
            _tmpCameraId = null
          } else {
            _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          }
          val _tmpStreamId: String?
          if (_stmt.isNull(_columnIndexOfStreamId)) {
            _tmpStreamId = null
          } else {
            _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          }
          val _tmpSourcePtsUs: Long?
          if (_stmt.isNull(_columnIndexOfSourcePtsUs)) {
            _tmpSourcePtsUs = null
          } else {
            _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          }
          val _tmpDoneAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDoneAtMs)) {
            _tmpDoneAtMs = null
          } else {
            _tmpDoneAtMs = _stmt.getLong(_columnIndexOfDoneAtMs)
          }
          val _tmpSharedValueJson: String?
          if (_stmt.isNull(_columnIndexOfSharedValueJson)) {
            _tmpSharedValueJson = null
          } else {
            _tmpSharedValueJson = _stmt.getText(_columnIndexOfSharedValueJson)
          }
          _item = CueCardRow(_tmpOwner,_tmpId,_tmpText,_tmpSessionId,_tmpRunId,_tmpPinned,_tmpPinnedAtMs,_tmpCreatedAtMs,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpDoneAtMs,_tmpSharedValueJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches on both owner and id, so an id stored under a different owner is not found; returns
   * null when nothing matches.
   */
  public override suspend fun card(owner: String, id: String): CueCardRow? {
    val _sql: String = "SELECT * FROM cue_cards_v1 WHERE owner = ? AND id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // The second placeholder takes id; placeholders are numbered from 1 in the order they
        // appear in the SQL.
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfPinnedAtMs: Int = getColumnIndexOrThrow(_stmt, "pinnedAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfDoneAtMs: Int = getColumnIndexOrThrow(_stmt, "doneAtMs")
        val _columnIndexOfSharedValueJson: Int = getColumnIndexOrThrow(_stmt, "sharedValueJson")
        val _result: CueCardRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpRunId: String?
          if (_stmt.isNull(_columnIndexOfRunId)) {
            _tmpRunId = null
          } else {
            _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          val _tmpPinned: Boolean
          _tmpPinned = _tmp != 0
          val _tmpPinnedAtMs: Long
          _tmpPinnedAtMs = _stmt.getLong(_columnIndexOfPinnedAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpCameraId: String?
          if (_stmt.isNull(_columnIndexOfCameraId)) {
            _tmpCameraId = null
          } else {
            _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          }
          val _tmpStreamId: String?
          if (_stmt.isNull(_columnIndexOfStreamId)) {
            _tmpStreamId = null
          } else {
            _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          }
          val _tmpSourcePtsUs: Long?
          if (_stmt.isNull(_columnIndexOfSourcePtsUs)) {
            _tmpSourcePtsUs = null
          } else {
            _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          }
          val _tmpDoneAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDoneAtMs)) {
            _tmpDoneAtMs = null
          } else {
            _tmpDoneAtMs = _stmt.getLong(_columnIndexOfDoneAtMs)
          }
          val _tmpSharedValueJson: String?
          if (_stmt.isNull(_columnIndexOfSharedValueJson)) {
            _tmpSharedValueJson = null
          } else {
            _tmpSharedValueJson = _stmt.getText(_columnIndexOfSharedValueJson)
          }
          _result = CueCardRow(_tmpOwner,_tmpId,_tmpText,_tmpSessionId,_tmpRunId,_tmpPinned,_tmpPinnedAtMs,_tmpCreatedAtMs,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpDoneAtMs,_tmpSharedValueJson)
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
   * Runs the delete in a write transaction. It reports no row count, so deleting a key that does
   * not exist succeeds silently, and an active observe Flow for the table re-emits afterwards.
   */
  public override suspend fun delete(owner: String, id: String) {
    val _sql: String = "DELETE FROM cue_cards_v1 WHERE owner = ? AND id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // For a DELETE, one step executes the whole statement; no rows are returned to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to String, Long or Boolean, so no
     * custom type converters are involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
