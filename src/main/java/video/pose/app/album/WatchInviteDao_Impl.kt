/*
 * Stores and reads watch-invite rows in the watch_invites_v1 table through a Room database, one
 * row per owner and message id. Writes (put, invalidateLive, prune) run on a writable connection
 * inside a transaction, while reads (invite, invites) run on a read-only connection without one.
 * Each query method prepares its SQL, binds arguments in placeholder order starting at 1, steps
 * the statement, and closes it in a finally block so the statement is released even when binding
 * or reading throws. Reads resolve every column index by name before stepping and rebuild
 * WatchInviteRow values field by field, turning SQL NULL into Kotlin null for the five nullable
 * columns.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Needs the database at construction; the insert adapter built in init is reused by every put.
 */
public class WatchInviteDao_Impl(
  __db: RoomDatabase,
) : WatchInviteDao {
  private val __db: RoomDatabase

  /**
   * Binds a WatchInviteRow to the twelve placeholders of an INSERT OR REPLACE and is created once
   * in init.
   */
  private val __insertAdapterOfWatchInviteRow: EntityInsertAdapter<WatchInviteRow>
  init {
    this.__db = __db
    this.__insertAdapterOfWatchInviteRow = object : EntityInsertAdapter<WatchInviteRow>() {
      // OR REPLACE turns put into an upsert on the (owner, messageId) primary key. Putting a row
      // whose pair already exists removes the old row and writes all twelve new values, so nothing
      // from the old row is carried over.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `watch_invites_v1` (`owner`,`messageId`,`groupId`,`generation`,`sessionId`,`state`,`riderId`,`runSessionId`,`runId`,`cameraId`,`leader`,`checkedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions must match the column list in createQuery, from owner at 1 to checkedAtMs at 12.
      // Non-null fields bind directly, while each nullable field binds NULL when absent instead of
      // calling bindText.
      protected override fun bind(statement: SQLiteStatement, entity: WatchInviteRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.messageId)
        statement.bindText(3, entity.groupId)
        statement.bindLong(4, entity.generation)
        statement.bindText(5, entity.sessionId)
        statement.bindText(6, entity.state)
        val _tmpRiderId: String? = entity.riderId
        if (_tmpRiderId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpRiderId)
        }
        val _tmpRunSessionId: String? = entity.runSessionId
        if (_tmpRunSessionId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRunSessionId)
        }
        val _tmpRunId: String? = entity.runId
        if (_tmpRunId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpRunId)
        }
        val _tmpCameraId: String? = entity.cameraId
        if (_tmpCameraId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpCameraId)
        }
        val _tmpLeader: String? = entity.leader
        if (_tmpLeader == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLeader)
        }
        statement.bindLong(12, entity.checkedAtMs)
      }
    }
  }

  public override suspend fun put(row: WatchInviteRow) {
    // The arguments false, true ask for a writable connection and run the insert inside a
    // transaction.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfWatchInviteRow.insert(_connection, row)
    }
  }

  /**
   * Looks up one row by its full primary key, so at most one row can match; returns null when none
   * does.
   */
  public override suspend fun invite(owner: String, messageId: String): WatchInviteRow? {
    val _sql: String = "SELECT * FROM watch_invites_v1 WHERE owner = ? AND messageId = ?"
    // Runs read-only and outside a transaction, since it only selects.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        // Indices are resolved by name against SELECT *, so a column missing from the table makes
        // this throw before any row is read rather than reading the wrong column.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfRunSessionId: Int = getColumnIndexOrThrow(_stmt, "runSessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfLeader: Int = getColumnIndexOrThrow(_stmt, "leader")
        val _columnIndexOfCheckedAtMs: Int = getColumnIndexOrThrow(_stmt, "checkedAtMs")
        val _result: WatchInviteRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          // isNull is checked before reading so that a stored NULL becomes null rather than a text
          // value; the same pattern repeats for the next four nullable columns.
          val _tmpRiderId: String?
          if (_stmt.isNull(_columnIndexOfRiderId)) {
            _tmpRiderId = null
          } else {
            _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          }
          val _tmpRunSessionId: String?
          if (_stmt.isNull(_columnIndexOfRunSessionId)) {
            _tmpRunSessionId = null
          } else {
            _tmpRunSessionId = _stmt.getText(_columnIndexOfRunSessionId)
          }
          val _tmpRunId: String?
          if (_stmt.isNull(_columnIndexOfRunId)) {
            _tmpRunId = null
          } else {
            _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          }
          val _tmpCameraId: String?
          if (_stmt.isNull(_columnIndexOfCameraId)) {
            _tmpCameraId = null
          } else {
            _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          }
          val _tmpLeader: String?
          if (_stmt.isNull(_columnIndexOfLeader)) {
            _tmpLeader = null
          } else {
            _tmpLeader = _stmt.getText(_columnIndexOfLeader)
          }
          val _tmpCheckedAtMs: Long
          _tmpCheckedAtMs = _stmt.getLong(_columnIndexOfCheckedAtMs)
          _result = WatchInviteRow(_tmpOwner,_tmpMessageId,_tmpGroupId,_tmpGeneration,_tmpSessionId,_tmpState,_tmpRiderId,_tmpRunSessionId,_tmpRunId,_tmpCameraId,_tmpLeader,_tmpCheckedAtMs)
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
   * Returns an empty list when nothing matches, newest message id first.
   */
  public override suspend fun invites(
    owner: String,
    groupId: String,
    generation: Long,
  ): List<WatchInviteRow> {
    // messageId is a TEXT column, so DESC orders by string comparison, not numerically: ids "9"
    // and "10" come back as "9" then "10". Only rows with exactly the given generation are
    // returned; other generations of the same group are left out.
    val _sql: String = "SELECT * FROM watch_invites_v1 WHERE owner = ? AND groupId = ? AND generation = ? ORDER BY messageId DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, generation)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfRunSessionId: Int = getColumnIndexOrThrow(_stmt, "runSessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfLeader: Int = getColumnIndexOrThrow(_stmt, "leader")
        val _columnIndexOfCheckedAtMs: Int = getColumnIndexOrThrow(_stmt, "checkedAtMs")
        val _result: MutableList<WatchInviteRow> = mutableListOf()
        // Each step yields one row, and the loop stops when none remain.
        while (_stmt.step()) {
          val _item: WatchInviteRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpRiderId: String?
          if (_stmt.isNull(_columnIndexOfRiderId)) {
            _tmpRiderId = null
          } else {
            _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          }
          val _tmpRunSessionId: String?
          if (_stmt.isNull(_columnIndexOfRunSessionId)) {
            _tmpRunSessionId = null
          } else {
            _tmpRunSessionId = _stmt.getText(_columnIndexOfRunSessionId)
          }
          val _tmpRunId: String?
          if (_stmt.isNull(_columnIndexOfRunId)) {
            _tmpRunId = null
          } else {
            _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          }
          val _tmpCameraId: String?
          if (_stmt.isNull(_columnIndexOfCameraId)) {
            _tmpCameraId = null
          } else {
            _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          }
          val _tmpLeader: String?
          if (_stmt.isNull(_columnIndexOfLeader)) {
            _tmpLeader = null
          } else {
            _tmpLeader = _stmt.getText(_columnIndexOfLeader)
          }
          val _tmpCheckedAtMs: Long
          _tmpCheckedAtMs = _stmt.getLong(_columnIndexOfCheckedAtMs)
          _item = WatchInviteRow(_tmpOwner,_tmpMessageId,_tmpGroupId,_tmpGeneration,_tmpSessionId,_tmpState,_tmpRiderId,_tmpRunSessionId,_tmpRunId,_tmpCameraId,_tmpLeader,_tmpCheckedAtMs)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resets every LIVE row of the owner to UNKNOWN and clears the five nullable columns, keeping
   * groupId, generation, sessionId and checkedAtMs as they were. Rows in other states and other
   * owners' rows are untouched. Returns how many rows changed: with two LIVE rows and one ENDED
   * row for the owner, the result is 2.
   */
  public override suspend fun invalidateLive(owner: String): Int {
    val _sql: String = "UPDATE watch_invites_v1 SET state = 'UNKNOWN', riderId = NULL, runSessionId = NULL, runId = NULL, cameraId = NULL, leader = NULL WHERE owner = ? AND state = 'LIVE'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
        // Read on the same connection right after step and inside the transaction, so the count
        // belongs to this UPDATE. As the block's last expression it becomes the return value.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows reset to UNKNOWN by invalidateLive are not in the pruned states, so they stay until a
   * later put replaces them with ENDED or UNAVAILABLE.
   */
  public override suspend fun prune(owner: String, beforeMs: Long) {
    // Only terminal (ENDED, UNAVAILABLE) rows go. The comparison is strictly less-than. With
    // beforeMs = 1000, a row checked at 999 is deleted and one checked at 1000 is kept. Other
    // owners' rows are never touched.
    val _sql: String = "DELETE FROM watch_invites_v1 WHERE owner = ? AND state IN ('ENDED', 'UNAVAILABLE') AND checkedAtMs < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, beforeMs)
        // A DELETE yields no result rows, so step just runs it; the number of rows removed is not
        // reported to the caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The table uses only String, Long and nullable String columns, so no type converters are
     * listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
