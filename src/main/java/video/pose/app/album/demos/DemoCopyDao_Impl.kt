/*
 * Reads and writes this device's demo copies with suspending Room calls. observe returns a Flow
 * that reruns its query whenever demo_copies_v1 changes, while withStatus and copy read once on a
 * read-only connection. put, markUnavailable and remove write without checking the current row.
 * The cas* methods run the interface's own logic inside performInTransactionSuspending, so each
 * check and its write see the same row and their Int result comes back unchanged. Every statement
 * is closed in finally, and rows are mapped by __readRows.
 */
package video.pose.app.album.demos

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Implements DemoCopyDao on demo_copies_v1; the compare-and-set defaults run in one transaction. */
@Suppress("LocalVariableName")
public class DemoCopyDao_Impl(
  private val __db: RoomDatabase,
) : DemoCopyDao {
  /**
   * Only put uses this adapter.
   */
  private val __insertAdapterOfDemoCopyRow: EntityInsertAdapter<DemoCopyRow> = DemoCopyInsertAdapter()

  /**
   * The flow is built outside a transaction and tracks only demo_copies_v1. demoId breaks ties on
   * createdAtMs, so the order stays stable between emissions.
   */
  public override fun observe(owner: String): Flow<List<DemoCopyRow>> {
    val _sql: String = "SELECT * FROM demo_copies_v1 WHERE owner = ? ORDER BY createdAtMs, demoId"
    return createFlow(__db, false, arrayOf("demo_copies_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        __readRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * status is compared as its stored key string, for example "failed", and the least recently
   * changed copy comes first.
   */
  public override suspend fun withStatus(owner: String, status: String): List<DemoCopyRow> {
    val _sql: String = "SELECT * FROM demo_copies_v1 WHERE owner = ? AND status = ? ORDER BY changedAtMs, demoId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, status)
        __readRows(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * null when this owner has no copy of the demo.
   */
  public override suspend fun copy(owner: String, demoId: String): DemoCopyRow? {
    val _sql: String = "SELECT * FROM demo_copies_v1 WHERE owner = ? AND demoId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, owner)
        _stmt.bindText(2, demoId)
        __readRows(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun put(row: DemoCopyRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDemoCopyRow.insert(_connection, row)
  }

  /**
   * Unconditional, unlike casMarkUnavailable: it overwrites any status, and a missing row is
   * silently ignored.
   */
  public override suspend fun markUnavailable(owner: String, demoId: String, changedAtMs: Long) {
    __write("UPDATE demo_copies_v1 SET status = 'unavailable', changedAtMs = ? WHERE owner = ? AND demoId = ?") {
      it.bindLong(1, changedAtMs)
      it.bindText(2, owner)
      it.bindText(3, demoId)
    }
  }

  public override suspend fun remove(owner: String, demoId: String) {
    __write("DELETE FROM demo_copies_v1 WHERE owner = ? AND demoId = ?") {
      it.bindText(1, owner)
      it.bindText(2, demoId)
    }
  }

  /**
   * Runs the compare and the put in one transaction, so no other write can come between the check
   * of status, demoVersion and changedAtMs and the put.
   */
  public override suspend fun casCopyPut(
    owner: String,
    demoId: String,
    expectedStatus: String,
    expectedDemoVersion: Long,
    expectedChangedAtMs: Long,
    next: DemoCopyRow,
  ): Int = performInTransactionSuspending(__db) {
    super.casCopyPut(owner, demoId, expectedStatus, expectedDemoVersion, expectedChangedAtMs, next)
  }

  public override suspend fun casMarkUnavailable(
    owner: String,
    demoId: String,
    expectedChangedAtMs: Long,
    changedAtMs: Long,
  ): Int = performInTransactionSuspending(__db) {
    super.casMarkUnavailable(owner, demoId, expectedChangedAtMs, changedAtMs)
  }

  /**
   * expected may be null; the default decides what that means, and this override only wraps it in
   * a transaction.
   */
  public override suspend fun casReserve(
    owner: String,
    demoId: String,
    expected: DemoCopyRow?,
    next: DemoCopyRow,
  ): Int = performInTransactionSuspending(__db) {
    super.casReserve(owner, demoId, expected, next)
  }

  public override suspend fun casUnavailableInPlace(
    owner: String,
    demoId: String,
    expectedChangedAtMs: Long,
  ): Int = performInTransactionSuspending(__db) {
    super.casUnavailableInPlace(owner, demoId, expectedChangedAtMs)
  }

  /**
   * Discards the changed-row count, so callers cannot tell whether any row matched.
   */
  private suspend fun __write(sql: String, bind: (SQLiteStatement) -> Unit): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      bind(_stmt)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Column positions are found by name, so the order of SELECT * does not matter. Only
   * projectionJson and metadataJson may be null.
   */
  private fun __readRows(_stmt: SQLiteStatement): List<DemoCopyRow> {
    val _cOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
    val _cDemoId: Int = getColumnIndexOrThrow(_stmt, "demoId")
    val _cStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _cCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
    val _cStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
    val _cDemoVersion: Int = getColumnIndexOrThrow(_stmt, "demoVersion")
    val _cBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
    val _cDoneBytes: Int = getColumnIndexOrThrow(_stmt, "doneBytes")
    val _cProjectionJson: Int = getColumnIndexOrThrow(_stmt, "projectionJson")
    val _cMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadataJson")
    val _cCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
    val _cChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
    val _result: MutableList<DemoCopyRow> = mutableListOf()
    while (_stmt.step()) {
      _result.add(DemoCopyRow(_stmt.getText(_cOwner), _stmt.getText(_cDemoId), _stmt.getText(_cStatus),
          _stmt.getText(_cCameraId), _stmt.getText(_cStreamId), _stmt.getLong(_cDemoVersion),
          _stmt.getLong(_cBytes), _stmt.getLong(_cDoneBytes),
          if (_stmt.isNull(_cProjectionJson)) null else _stmt.getText(_cProjectionJson),
          if (_stmt.isNull(_cMetadataJson)) null else _stmt.getText(_cMetadataJson),
          _stmt.getLong(_cCreatedAtMs), _stmt.getLong(_cChangedAtMs)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
