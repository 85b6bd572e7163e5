package video.pose.app.interval

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PreviewLeaseDao_Impl(
  __db: RoomDatabase,
) : PreviewLeaseDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPreviewLeaseRow: EntityInsertAdapter<PreviewLeaseRow>
  init {
    this.__db = __db
    this.__insertAdapterOfPreviewLeaseRow = object : EntityInsertAdapter<PreviewLeaseRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `preview_leases_v1` (`cameraId`,`sessionId`,`previewId`,`state`,`payloadJson`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PreviewLeaseRow) {
        statement.bindText(1, entity.cameraId)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.previewId)
        statement.bindText(4, entity.state)
        statement.bindText(5, entity.payloadJson)
      }
    }
  }

  public override suspend fun upsert(row: PreviewLeaseRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfPreviewLeaseRow.insert(_connection, row)
  }

  public override fun observeActive(cameraId: String): Flow<List<PreviewLeaseRow>> {
    val _sql: String = "SELECT * FROM preview_leases_v1 WHERE cameraId = ? AND state IN ('OPENING', 'LIVE')"
    return createFlow(__db, false, arrayOf("preview_leases_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfPreviewId: Int = getColumnIndexOrThrow(_stmt, "previewId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<PreviewLeaseRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PreviewLeaseRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpPreviewId: String
          _tmpPreviewId = _stmt.getText(_columnIndexOfPreviewId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item = PreviewLeaseRow(_tmpCameraId,_tmpSessionId,_tmpPreviewId,_tmpState,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(cameraId: String): List<PreviewLeaseRow> {
    val _sql: String = "SELECT * FROM preview_leases_v1 WHERE cameraId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfPreviewId: Int = getColumnIndexOrThrow(_stmt, "previewId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<PreviewLeaseRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PreviewLeaseRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpPreviewId: String
          _tmpPreviewId = _stmt.getText(_columnIndexOfPreviewId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item = PreviewLeaseRow(_tmpCameraId,_tmpSessionId,_tmpPreviewId,_tmpState,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun active(cameraId: String): List<PreviewLeaseRow> {
    val _sql: String = "SELECT * FROM preview_leases_v1 WHERE cameraId = ? AND state IN ('OPENING', 'LIVE')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfPreviewId: Int = getColumnIndexOrThrow(_stmt, "previewId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: MutableList<PreviewLeaseRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PreviewLeaseRow
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpPreviewId: String
          _tmpPreviewId = _stmt.getText(_columnIndexOfPreviewId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _item = PreviewLeaseRow(_tmpCameraId,_tmpSessionId,_tmpPreviewId,_tmpState,_tmpPayloadJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun lease(
    cameraId: String,
    sessionId: String,
    previewId: String,
  ): PreviewLeaseRow? {
    val _sql: String = "SELECT * FROM preview_leases_v1 WHERE cameraId = ? AND sessionId = ? AND previewId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, previewId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfPreviewId: Int = getColumnIndexOrThrow(_stmt, "previewId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _result: PreviewLeaseRow?
        if (_stmt.step()) {
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpPreviewId: String
          _tmpPreviewId = _stmt.getText(_columnIndexOfPreviewId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          _result = PreviewLeaseRow(_tmpCameraId,_tmpSessionId,_tmpPreviewId,_tmpState,_tmpPayloadJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun payloads(cameraId: String): List<String> {
    val _sql: String = "SELECT payloadJson FROM preview_leases_v1 WHERE cameraId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, cameraId)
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
