package video.pose.app.album

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ConvertSecondaryConstructorToPrimary", "RemoveRedundantQualifierName", "UNNECESSARY_NOT_NULL_ASSERTION", "USELESS_CAST", "unused")
public class AlbumDao_Impl(
  __db: RoomDatabase,
) : AlbumDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Acts as a change signal: the query reruns whenever rider_plans_v2 is written and emits the
   * highest localOrder. It emits null when the table is empty, and the same value can be emitted
   * again after a write that leaves the maximum unchanged.
   */
  public override fun plansChanged(): Flow<Long?> {
    val _sql: String = "SELECT localOrder FROM rider_plans_v2 ORDER BY localOrder DESC LIMIT 1"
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
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits 1 while remote_state_objects_v2 has any row and null once it is empty. It reruns on
   * every write to that table.
   */
  public override fun answersChanged(): Flow<Int?> {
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
    val _sql: String = "SELECT peerDeviceId, exchangeId, displayName, revokedAt FROM trusted_peers_v2"
    return createFlow(__db, false, arrayOf("trusted_peers_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These indices are positions in the SELECT list above, so reordering the columns there
        // means updating these values.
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
          // revokedAt is the only nullable column read here. The other three are read with getText
          // and expected to be non-null.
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
   * Deletes at most `limit` cache rows for `owner` per call, never touching generation `keep`, and
   * returns how many went, so a caller can repeat until it gets 0. With keep=5, only=null,
   * below=3, limit=100 it removes up to 100 rows with generation 0, 1 or 2. With only=5 and keep=5
   * nothing matches. A limit of 0 deletes nothing, and in SQLite a negative LIMIT means no limit.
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
    // The DELETE runs inside the subquery because plain DELETE ... LIMIT is only available in
    // SQLite builds compiled for it.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, keep)
        _argIndex = 3
        if (only == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, only)
        }
        _argIndex = 4
        // Each "?" is a separate parameter, so `only` is bound once for the IS NULL test and again
        // for the comparison. Both must stay in step with the SQL order.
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
        // Same pairing for `below`: parameter 5 feeds the IS NULL test and parameter 6 feeds the
        // comparison.
        if (below == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, below)
        }
        _argIndex = 7
        _stmt.bindLong(_argIndex, limit.toLong())
        _stmt.step()
        // Reads SQLite's change count right after the step, on the same connection and inside the
        // same transaction, so it reflects this DELETE.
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
    // Clears checks for this camera, session and run that were written under any process other
    // than `process`. Rows of the current process stay.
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
    // The "settled = 0" guard makes repeated calls harmless, because rows already settled are not
    // rewritten.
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

  /**
   * Sets sealedAt on every copy-state row of `owner`. Passing null clears it. Nothing happens if
   * the owner has no row.
   */
  public override suspend fun sealCopies(owner: String, at: Long?): Unit {
    val _sql: String = "UPDATE album_copy_state_v2 SET sealedAt = ? WHERE owner = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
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
    // Only updates an existing row. If `owner` has no copy-state row, nothing is written and no
    // row is created.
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
    // Refreshes usedAt on the matching copy only. If no copy matches, the call does nothing.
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
    // Keeps only `owner`'s authority rows. Rows with a NULL owner are also kept, since "!=" is
    // never true for NULL.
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
    // Removes a bounded batch of rows owned by anyone other than `owner` and returns the count, so
    // large leftovers can be cleared across several short transactions. Rows whose owner is NULL
    // never satisfy "!=" and are kept.
    val _sql: String = "DELETE FROM album_copies_v2 WHERE rowid IN (SELECT rowid FROM album_copies_v2 WHERE owner != ? LIMIT ?)"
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

  public override suspend fun deleteOthersCopyStreams(owner: String, limit: Int): Int {
    // Same batched cleanup as deleteOthersCopies, applied to the stream rows.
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
    // Unlike the copy and stream cleanups, this deletes every other owner's state in one unbounded
    // statement.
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
     * No type converters: every bound value here is text, a long or null.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
