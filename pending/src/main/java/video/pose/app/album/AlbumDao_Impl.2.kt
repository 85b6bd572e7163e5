package video.pose.app.album

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Room data access implementation for the album tables. Among its read
 * queries are those for cached runs, access fences, manifest checks, hidden
 * items and lifecycle rows.
 */
@Suppress(names = ["UNCHECKED_CAST", "RemoveRedundantQualifierName"])
public class AlbumDao_Impl(
  private val __db: RoomDatabase,
) : AlbumDao {
  /**
   * Returns every fence row for the owner, in the order SQLite yields them. The list is empty when
   * the owner has none.
   */
  override suspend fun fences(owner: String): List<AlbumAccessFenceRow> {
    val _sql: String = "SELECT * FROM album_access_fences_v2 WHERE owner = ?"
    // The flags ask Room for a read-only connection and no transaction. Each query here is a
    // single statement with no writes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        // Column positions are looked up by name once, before stepping. With SELECT *, a renamed
        // or dropped column throws here instead of reading the wrong slot.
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
          // The isNull check comes first so a stored NULL stays distinct from 0, because reading
          // NULL as a long yields 0.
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
          _item = AlbumAccessFenceRow(_tmpOwner,_tmpCameraId,_tmpDeniedAt,_tmpDeniedUnder,_tmpAffirmedAt,_tmpAffirmedUnder)
          _result.add(_item)
        }
        // Rows are fully copied into the list before the statement is closed, so the result stays
        // valid after closing.
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * A row matches only when owner, sessionId and runId all match, so two runs in one session stay
   * separate.
   */
  override suspend fun checks(
    owner: String,
    sessionId: String,
    runId: String,
  ): List<AlbumManifestCheckRow> {
    val _sql: String = "SELECT * FROM album_manifest_checks_v2 WHERE owner = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind positions are 1-based and must follow the order of the placeholders: owner, then
        // sessionId, then runId.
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
          val _tmpExchangeId: String?
          if (_stmt.isNull(_columnIndexOfExchangeId)) {
            _tmpExchangeId = null
          } else {
            _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          }
          val _tmpLeavesOpen: Boolean
          val _tmp: Int
          // The flag is stored as an integer and any nonzero value reads as true. For example, 1
          // gives true and 0 gives false.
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

  /**
   * Returns hidden items of every kind and scope for the owner. Callers filter by kind or scope
   * themselves.
   */
  override suspend fun hidden(owner: String): List<AlbumHiddenRow> {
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
   * This overload filters by owner only and returns all of that owner's lifecycle rows, or an
   * empty list.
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
          // Same integer-to-boolean rule as the other flags: 0 is false, anything else is true.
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

  /**
   * Reads at most the first matching row and returns null when none matches. Any further matches
   * are left unread.
   */
  override suspend fun lifecycle(
    owner: String,
    sessionId: String,
    runId: String,
  ): AlbumLifecycleRow? {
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

  /**
   * Generation is part of the key, so a row cached under a different generation is never returned.
   * The caller receives null instead.
   */
  override suspend fun run(
    owner: String,
    generation: Long,
    sessionId: String,
    runId: String,
  ): AlbumRunCacheRow? {
    // LIMIT 1 stops SQLite after the first match. The if below reads only that one row anyway.
    val _sql: String = "SELECT * FROM album_run_cache_v2 WHERE owner = ? AND generation = ? AND sessionId = ? AND runId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // Generation is bound as an integer, so the comparison with the stored column is numeric.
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
          // Both flags in this row use the nonzero-is-true rule. Separate temporaries keep the two
          // reads independent.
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
}
