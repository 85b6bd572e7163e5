/*
 * Implements the time-mapping DAO over Room's SQLite statement API. Each call runs on a connection
 * obtained through performSuspending, prepares SQL, binds values by position and maps result
 * columns back into TrustedTimeMappingRow. The single insert adapter is built once in init and
 * reused by every upsert. Reads look columns up by name, so they depend on column names rather
 * than column order. measuredAtCameraElapsedMs is the only field carried as SQL NULL in both
 * directions.
 */
package video.pose.app.interval

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TrustedTimeMappingDao_Impl(__db: RoomDatabase) : TrustedTimeMappingDao {
  private val __db: RoomDatabase
  private val __insertAdapterOfTrustedTimeMappingRow: EntityInsertAdapter<TrustedTimeMappingRow>
  init {
    this.__db = __db
    // Positions 1 to 6 in bind must match the column list order in createQuery; a mismatch between
    // columns of the same type would store values in the wrong columns without any error.
    this.__insertAdapterOfTrustedTimeMappingRow = object : EntityInsertAdapter<TrustedTimeMappingRow>() {
      // OR REPLACE deletes any existing row that conflicts on a key or unique constraint and then
      // inserts the new one, which gives the interface's REPLACE strategy.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trusted_time_mappings_v2` (`sourceDeviceId`,`sourceBootId`,`cameraBootId`,`cameraMinusSourceMs`,`uncertaintyMs`,`measuredAtCameraElapsedMs`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrustedTimeMappingRow) {
        statement.bindText(1, entity.sourceDeviceId)
        statement.bindText(2, entity.sourceBootId)
        statement.bindText(3, entity.cameraBootId)
        statement.bindLong(4, entity.cameraMinusSourceMs)
        statement.bindLong(5, entity.uncertaintyMs)
        // Copied to a local so it can be smart-cast to Long after the null check; a null is stored
        // as SQL NULL rather than as a number.
        val _tmpMeasuredAtCameraElapsedMs: Long? = entity.measuredAtCameraElapsedMs
        if (_tmpMeasuredAtCameraElapsedMs == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpMeasuredAtCameraElapsedMs)
        }
      }
    }
  }

  /**
   * Runs as a write, not read-only, inside a transaction, so the insert either completes or leaves
   * the table unchanged.
   */
  public override suspend fun upsert(row: TrustedTimeMappingRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrustedTimeMappingRow.insert(_connection, row)
  }

  public override suspend fun all(): List<TrustedTimeMappingRow> {
    val _sql: String = "SELECT * FROM trusted_time_mappings_v2"
    // Read-only and without a transaction; an empty table gives an empty list, not null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Throws if the result has no column by this name, so a schema lacking any of the six
        // columns fails here before any row is read.
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSourceBootId: Int = getColumnIndexOrThrow(_stmt, "sourceBootId")
        val _columnIndexOfCameraBootId: Int = getColumnIndexOrThrow(_stmt, "cameraBootId")
        val _columnIndexOfCameraMinusSourceMs: Int = getColumnIndexOrThrow(_stmt, "cameraMinusSourceMs")
        val _columnIndexOfUncertaintyMs: Int = getColumnIndexOrThrow(_stmt, "uncertaintyMs")
        val _columnIndexOfMeasuredAtCameraElapsedMs: Int = getColumnIndexOrThrow(_stmt, "measuredAtCameraElapsedMs")
        val _result: MutableList<TrustedTimeMappingRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrustedTimeMappingRow
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSourceBootId: String
          _tmpSourceBootId = _stmt.getText(_columnIndexOfSourceBootId)
          val _tmpCameraBootId: String
          _tmpCameraBootId = _stmt.getText(_columnIndexOfCameraBootId)
          val _tmpCameraMinusSourceMs: Long
          _tmpCameraMinusSourceMs = _stmt.getLong(_columnIndexOfCameraMinusSourceMs)
          val _tmpUncertaintyMs: Long
          _tmpUncertaintyMs = _stmt.getLong(_columnIndexOfUncertaintyMs)
          val _tmpMeasuredAtCameraElapsedMs: Long?
          if (_stmt.isNull(_columnIndexOfMeasuredAtCameraElapsedMs)) {
            _tmpMeasuredAtCameraElapsedMs = null
          } else {
            _tmpMeasuredAtCameraElapsedMs = _stmt.getLong(_columnIndexOfMeasuredAtCameraElapsedMs)
          }
          _item =
              TrustedTimeMappingRow(_tmpSourceDeviceId,_tmpSourceBootId,_tmpCameraBootId,_tmpCameraMinusSourceMs,_tmpUncertaintyMs,_tmpMeasuredAtCameraElapsedMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun find(
    sourceDeviceId: String,
    sourceBootId: String,
    cameraBootId: String,
  ): TrustedTimeMappingRow? {
    val _sql: String =
        "SELECT * FROM trusted_time_mappings_v2 WHERE sourceDeviceId = ? AND sourceBootId = ? AND cameraBootId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes 1 to 3 follow the order of the ? placeholders in _sql, not the parameter names.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceDeviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceBootId)
        _argIndex = 3
        _stmt.bindText(_argIndex, cameraBootId)
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSourceBootId: Int = getColumnIndexOrThrow(_stmt, "sourceBootId")
        val _columnIndexOfCameraBootId: Int = getColumnIndexOrThrow(_stmt, "cameraBootId")
        val _columnIndexOfCameraMinusSourceMs: Int = getColumnIndexOrThrow(_stmt, "cameraMinusSourceMs")
        val _columnIndexOfUncertaintyMs: Int = getColumnIndexOrThrow(_stmt, "uncertaintyMs")
        val _columnIndexOfMeasuredAtCameraElapsedMs: Int = getColumnIndexOrThrow(_stmt, "measuredAtCameraElapsedMs")
        // Only the first matching row is read and any further rows are ignored; no match leaves
        // the result null.
        val _result: TrustedTimeMappingRow?
        if (_stmt.step()) {
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSourceBootId: String
          _tmpSourceBootId = _stmt.getText(_columnIndexOfSourceBootId)
          val _tmpCameraBootId: String
          _tmpCameraBootId = _stmt.getText(_columnIndexOfCameraBootId)
          val _tmpCameraMinusSourceMs: Long
          _tmpCameraMinusSourceMs = _stmt.getLong(_columnIndexOfCameraMinusSourceMs)
          val _tmpUncertaintyMs: Long
          _tmpUncertaintyMs = _stmt.getLong(_columnIndexOfUncertaintyMs)
          val _tmpMeasuredAtCameraElapsedMs: Long?
          if (_stmt.isNull(_columnIndexOfMeasuredAtCameraElapsedMs)) {
            _tmpMeasuredAtCameraElapsedMs = null
          } else {
            _tmpMeasuredAtCameraElapsedMs = _stmt.getLong(_columnIndexOfMeasuredAtCameraElapsedMs)
          }
          _result =
              TrustedTimeMappingRow(_tmpSourceDeviceId,_tmpSourceBootId,_tmpCameraBootId,_tmpCameraMinusSourceMs,_tmpUncertaintyMs,_tmpMeasuredAtCameraElapsedMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column is bound and read as plain text or a
     * 64-bit integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
