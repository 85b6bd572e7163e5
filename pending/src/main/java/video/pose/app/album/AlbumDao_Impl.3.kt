package video.pose.app.album

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Room-generated implementation of AlbumDao.
 * These query methods read media retention rows, album name rows,
 * album check rows and album plan index rows.
 */
class AlbumDao_Impl(
  private val __db: RoomDatabase,
) : AlbumDao {
  /**
   * Returns null when no row matches streamId; otherwise only the first matching row is read.
   */
  public override suspend fun retention(streamId: String): MediaRetentionRow? {
    val _sql: String = "SELECT * FROM media_retention_v1 WHERE streamId=?"
    // The flags ask for a read-only connection and no transaction; the block runs on Room's
    // connection with the caller suspended rather than blocked.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite binding indices start at 1, not 0.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, streamId)
        // Throws if the table has lost this column, so schema drift fails here rather than
        // yielding wrong data; indices are resolved once, before any row is stepped.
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
        // Runs even when binding, stepping or mapping throws, so the prepared statement never
        // outlives the call.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the whole list again after each change, not a diff.
   */
  public override fun namesChanged(owner: String): Flow<List<AlbumNameRow>> {
    val _sql: String = "SELECT * FROM album_names_v2 WHERE owner = ?"
    // The Flow re-runs this query whenever album_names_v2 is invalidated, including writes that
    // touch only other owners' rows. An owner with no rows gets an empty list, never null.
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
          // color and icon may be null; the other four fields are read as non-null text.
          _item = AlbumNameRow(_tmpOwner,_tmpKind,_tmpItemId,_tmpName,_tmpColor,_tmpIcon)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The three arguments form the lookup key; if several rows match, only the first one stepped is
   * returned, with no defined order.
   */
  public override suspend fun name(
    owner: String,
    kind: String,
    itemId: String,
  ): AlbumNameRow? {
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

  /**
   * Same query as namesChanged, run once without observing later changes.
   */
  public override suspend fun names(owner: String): List<AlbumNameRow> {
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
        // An owner with no rows yields an empty list, not null.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns checks for owner whose process differs from the given one, oldest generation first, at
   * most limit rows.
   */
  public override suspend fun leftChecks(
    owner: String,
    process: String,
    limit: Int,
  ): List<AlbumCheckRow> {
    // Ascending ORDER BY generation means the lowest generations come back first. Rows with equal
    // generation have no defined order among themselves, so a LIMIT cut can fall anywhere within
    // such a group.
    val _sql: String = "SELECT * FROM album_checks_v2 WHERE owner = ? AND process != ? ORDER BY generation LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, process)
        _argIndex = 3
        // Bound as a 64-bit integer. In SQLite a LIMIT of 0 returns no rows and a negative LIMIT
        // means no limit, so -1 returns every matching row.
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

  /**
   * Returns the owner's row with the largest localOrder, or null when the owner has none.
   */
  public override suspend fun planIndexHead(owner: String): AlbumPlanIndexRow? {
    // DESC with LIMIT 1 selects the maximum localOrder. If two rows share that value, which one is
    // returned is not defined.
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
          // Booleans are stored as integers. The stored value is narrowed to Int and compared with
          // zero, so 0 reads as false and 1 as true.
          _tmp = _stmt.getLong(_columnIndexOfUndated).toInt()
          _tmpUndated = _tmp != 0
          val _tmpNegWall: Long
          _tmpNegWall = _stmt.getLong(_columnIndexOfNegWall)
          val _tmpSettled: Boolean
          val _tmp_1: Int
          // Same integer-to-boolean mapping as for undated.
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

  /**
   * Looks up a single plan index row by owner, sessionId and runId; returns null when none
   * matches.
   */
  public override suspend fun planIndex(
    owner: String,
    sessionId: String,
    runId: String,
  ): AlbumPlanIndexRow? {
    // The three-column match can hit several rows; only the first one stepped is mapped.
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
          // Stored integer narrowed to Int and compared with zero, as in planIndexHead.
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
}
