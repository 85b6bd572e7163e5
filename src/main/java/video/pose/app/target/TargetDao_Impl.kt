package video.pose.app.target

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TargetDao_Impl(
  __db: RoomDatabase,
) : TargetDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTargetSettingRow: EntityInsertAdapter<TargetSettingRow>
  init {
    this.__db = __db
    this.__insertAdapterOfTargetSettingRow = object : EntityInsertAdapter<TargetSettingRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `rider_target_settings_v1` (`owner`,`enabled`,`profileJson`,`imagePath`,`confirmedCamera`,`confirmedVersion`,`enableRequested`,`syncError`,`preRollSeconds`,`postRollSeconds`,`targetsJson`,`annotationEnabled`,`confirmedSelectionHash`,`confirmedCamerasJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TargetSettingRow) {
        statement.bindText(1, entity.owner)
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmpProfileJson: String? = entity.profileJson
        if (_tmpProfileJson == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpProfileJson)
        }
        val _tmpImagePath: String? = entity.imagePath
        if (_tmpImagePath == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpImagePath)
        }
        val _tmpConfirmedCamera: String? = entity.confirmedCamera
        if (_tmpConfirmedCamera == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpConfirmedCamera)
        }
        val _tmpConfirmedVersion: Long? = entity.confirmedVersion
        if (_tmpConfirmedVersion == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpConfirmedVersion)
        }
        val _tmp_1: Int = if (entity.enableRequested) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmpSyncError: String? = entity.syncError
        if (_tmpSyncError == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSyncError)
        }
        statement.bindDouble(9, entity.preRollSeconds)
        statement.bindDouble(10, entity.postRollSeconds)
        statement.bindText(11, entity.targetsJson)
        val _tmp_2: Int = if (entity.annotationEnabled) 1 else 0
        statement.bindLong(12, _tmp_2.toLong())
        val _tmpConfirmedSelectionHash: String? = entity.confirmedSelectionHash
        if (_tmpConfirmedSelectionHash == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpConfirmedSelectionHash)
        }
        statement.bindText(14, entity.confirmedCamerasJson)
      }
    }
  }

  public override suspend fun saveSetting(row: TargetSettingRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTargetSettingRow.insert(_connection, row)
  }

  public override suspend fun setting(owner: String): TargetSettingRow? {
    val _sql: String = "SELECT * FROM rider_target_settings_v1 WHERE owner=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfProfileJson: Int = getColumnIndexOrThrow(_stmt, "profileJson")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfConfirmedCamera: Int = getColumnIndexOrThrow(_stmt, "confirmedCamera")
        val _columnIndexOfConfirmedVersion: Int = getColumnIndexOrThrow(_stmt, "confirmedVersion")
        val _columnIndexOfEnableRequested: Int = getColumnIndexOrThrow(_stmt, "enableRequested")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfPreRollSeconds: Int = getColumnIndexOrThrow(_stmt, "preRollSeconds")
        val _columnIndexOfPostRollSeconds: Int = getColumnIndexOrThrow(_stmt, "postRollSeconds")
        val _columnIndexOfTargetsJson: Int = getColumnIndexOrThrow(_stmt, "targetsJson")
        val _columnIndexOfAnnotationEnabled: Int = getColumnIndexOrThrow(_stmt, "annotationEnabled")
        val _columnIndexOfConfirmedSelectionHash: Int = getColumnIndexOrThrow(_stmt,
            "confirmedSelectionHash")
        val _columnIndexOfConfirmedCamerasJson: Int = getColumnIndexOrThrow(_stmt,
            "confirmedCamerasJson")
        val _result: TargetSettingRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpProfileJson: String?
          if (_stmt.isNull(_columnIndexOfProfileJson)) {
            _tmpProfileJson = null
          } else {
            _tmpProfileJson = _stmt.getText(_columnIndexOfProfileJson)
          }
          val _tmpImagePath: String?
          if (_stmt.isNull(_columnIndexOfImagePath)) {
            _tmpImagePath = null
          } else {
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          }
          val _tmpConfirmedCamera: String?
          if (_stmt.isNull(_columnIndexOfConfirmedCamera)) {
            _tmpConfirmedCamera = null
          } else {
            _tmpConfirmedCamera = _stmt.getText(_columnIndexOfConfirmedCamera)
          }
          val _tmpConfirmedVersion: Long?
          if (_stmt.isNull(_columnIndexOfConfirmedVersion)) {
            _tmpConfirmedVersion = null
          } else {
            _tmpConfirmedVersion = _stmt.getLong(_columnIndexOfConfirmedVersion)
          }
          val _tmpEnableRequested: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnableRequested).toInt()
          _tmpEnableRequested = _tmp_1 != 0
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpPreRollSeconds: Double
          _tmpPreRollSeconds = _stmt.getDouble(_columnIndexOfPreRollSeconds)
          val _tmpPostRollSeconds: Double
          _tmpPostRollSeconds = _stmt.getDouble(_columnIndexOfPostRollSeconds)
          val _tmpTargetsJson: String
          _tmpTargetsJson = _stmt.getText(_columnIndexOfTargetsJson)
          val _tmpAnnotationEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAnnotationEnabled).toInt()
          _tmpAnnotationEnabled = _tmp_2 != 0
          val _tmpConfirmedSelectionHash: String?
          if (_stmt.isNull(_columnIndexOfConfirmedSelectionHash)) {
            _tmpConfirmedSelectionHash = null
          } else {
            _tmpConfirmedSelectionHash = _stmt.getText(_columnIndexOfConfirmedSelectionHash)
          }
          val _tmpConfirmedCamerasJson: String
          _tmpConfirmedCamerasJson = _stmt.getText(_columnIndexOfConfirmedCamerasJson)
          _result = TargetSettingRow(_tmpOwner,_tmpEnabled,_tmpProfileJson,_tmpImagePath,_tmpConfirmedCamera,_tmpConfirmedVersion,_tmpEnableRequested,_tmpSyncError,_tmpPreRollSeconds,_tmpPostRollSeconds,_tmpTargetsJson,_tmpAnnotationEnabled,_tmpConfirmedSelectionHash,_tmpConfirmedCamerasJson)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSetting(owner: String): Flow<TargetSettingRow?> {
    val _sql: String = "SELECT * FROM rider_target_settings_v1 WHERE owner=?"
    return createFlow(__db, false, arrayOf("rider_target_settings_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfProfileJson: Int = getColumnIndexOrThrow(_stmt, "profileJson")
        val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
        val _columnIndexOfConfirmedCamera: Int = getColumnIndexOrThrow(_stmt, "confirmedCamera")
        val _columnIndexOfConfirmedVersion: Int = getColumnIndexOrThrow(_stmt, "confirmedVersion")
        val _columnIndexOfEnableRequested: Int = getColumnIndexOrThrow(_stmt, "enableRequested")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfPreRollSeconds: Int = getColumnIndexOrThrow(_stmt, "preRollSeconds")
        val _columnIndexOfPostRollSeconds: Int = getColumnIndexOrThrow(_stmt, "postRollSeconds")
        val _columnIndexOfTargetsJson: Int = getColumnIndexOrThrow(_stmt, "targetsJson")
        val _columnIndexOfAnnotationEnabled: Int = getColumnIndexOrThrow(_stmt, "annotationEnabled")
        val _columnIndexOfConfirmedSelectionHash: Int = getColumnIndexOrThrow(_stmt,
            "confirmedSelectionHash")
        val _columnIndexOfConfirmedCamerasJson: Int = getColumnIndexOrThrow(_stmt,
            "confirmedCamerasJson")
        val _result: TargetSettingRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpProfileJson: String?
          if (_stmt.isNull(_columnIndexOfProfileJson)) {
            _tmpProfileJson = null
          } else {
            _tmpProfileJson = _stmt.getText(_columnIndexOfProfileJson)
          }
          val _tmpImagePath: String?
          if (_stmt.isNull(_columnIndexOfImagePath)) {
            _tmpImagePath = null
          } else {
            _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
          }
          val _tmpConfirmedCamera: String?
          if (_stmt.isNull(_columnIndexOfConfirmedCamera)) {
            _tmpConfirmedCamera = null
          } else {
            _tmpConfirmedCamera = _stmt.getText(_columnIndexOfConfirmedCamera)
          }
          val _tmpConfirmedVersion: Long?
          if (_stmt.isNull(_columnIndexOfConfirmedVersion)) {
            _tmpConfirmedVersion = null
          } else {
            _tmpConfirmedVersion = _stmt.getLong(_columnIndexOfConfirmedVersion)
          }
          val _tmpEnableRequested: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnableRequested).toInt()
          _tmpEnableRequested = _tmp_1 != 0
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpPreRollSeconds: Double
          _tmpPreRollSeconds = _stmt.getDouble(_columnIndexOfPreRollSeconds)
          val _tmpPostRollSeconds: Double
          _tmpPostRollSeconds = _stmt.getDouble(_columnIndexOfPostRollSeconds)
          val _tmpTargetsJson: String
          _tmpTargetsJson = _stmt.getText(_columnIndexOfTargetsJson)
          val _tmpAnnotationEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAnnotationEnabled).toInt()
          _tmpAnnotationEnabled = _tmp_2 != 0
          val _tmpConfirmedSelectionHash: String?
          if (_stmt.isNull(_columnIndexOfConfirmedSelectionHash)) {
            _tmpConfirmedSelectionHash = null
          } else {
            _tmpConfirmedSelectionHash = _stmt.getText(_columnIndexOfConfirmedSelectionHash)
          }
          val _tmpConfirmedCamerasJson: String
          _tmpConfirmedCamerasJson = _stmt.getText(_columnIndexOfConfirmedCamerasJson)
          _result = TargetSettingRow(_tmpOwner,_tmpEnabled,_tmpProfileJson,_tmpImagePath,_tmpConfirmedCamera,_tmpConfirmedVersion,_tmpEnableRequested,_tmpSyncError,_tmpPreRollSeconds,_tmpPostRollSeconds,_tmpTargetsJson,_tmpAnnotationEnabled,_tmpConfirmedSelectionHash,_tmpConfirmedCamerasJson)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
