package video.pose.app.album.recording

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
internal class RecordingSafeOutputDao_Impl(
  __db: RoomDatabase,
) : RecordingSafeOutputDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRecordingSafeOutputJobRow: EntityInsertAdapter<RecordingSafeOutputJobRow>

  private val __updateAdapterOfRecordingSafeOutputJobRow: EntityDeleteOrUpdateAdapter<RecordingSafeOutputJobRow>
  init {
    this.__db = __db
    this.__insertAdapterOfRecordingSafeOutputJobRow = object : EntityInsertAdapter<RecordingSafeOutputJobRow>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `recording_safe_output_jobs_v1` (`owner`,`outputId`,`streamId`,`riderId`,`sessionId`,`runId`,`cameraId`,`sourceDigest`,`sourceJson`,`attempt`,`stage`,`status`,`permitJson`,`inventoryJson`,`proofJson`,`publicationJson`,`failure`,`createdAtMs`,`changedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingSafeOutputJobRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.outputId)
        statement.bindText(3, entity.streamId)
        statement.bindText(4, entity.riderId)
        statement.bindText(5, entity.sessionId)
        statement.bindText(6, entity.runId)
        statement.bindText(7, entity.cameraId)
        statement.bindText(8, entity.sourceDigest)
        statement.bindText(9, entity.sourceJson)
        statement.bindLong(10, entity.attempt)
        statement.bindText(11, entity.stage)
        statement.bindText(12, entity.status)
        val _tmpPermitJson: String? = entity.permitJson
        if (_tmpPermitJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpPermitJson)
        }
        val _tmpInventoryJson: String? = entity.inventoryJson
        if (_tmpInventoryJson == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpInventoryJson)
        }
        val _tmpProofJson: String? = entity.proofJson
        if (_tmpProofJson == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpProofJson)
        }
        val _tmpPublicationJson: String? = entity.publicationJson
        if (_tmpPublicationJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpPublicationJson)
        }
        val _tmpFailure: String? = entity.failure
        if (_tmpFailure == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpFailure)
        }
        statement.bindLong(18, entity.createdAtMs)
        statement.bindLong(19, entity.changedAtMs)
      }
    }
    this.__updateAdapterOfRecordingSafeOutputJobRow = object : EntityDeleteOrUpdateAdapter<RecordingSafeOutputJobRow>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `recording_safe_output_jobs_v1` SET `owner` = ?,`outputId` = ?,`streamId` = ?,`riderId` = ?,`sessionId` = ?,`runId` = ?,`cameraId` = ?,`sourceDigest` = ?,`sourceJson` = ?,`attempt` = ?,`stage` = ?,`status` = ?,`permitJson` = ?,`inventoryJson` = ?,`proofJson` = ?,`publicationJson` = ?,`failure` = ?,`createdAtMs` = ?,`changedAtMs` = ? WHERE `owner` = ? AND `outputId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RecordingSafeOutputJobRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.outputId)
        statement.bindText(3, entity.streamId)
        statement.bindText(4, entity.riderId)
        statement.bindText(5, entity.sessionId)
        statement.bindText(6, entity.runId)
        statement.bindText(7, entity.cameraId)
        statement.bindText(8, entity.sourceDigest)
        statement.bindText(9, entity.sourceJson)
        statement.bindLong(10, entity.attempt)
        statement.bindText(11, entity.stage)
        statement.bindText(12, entity.status)
        val _tmpPermitJson: String? = entity.permitJson
        if (_tmpPermitJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpPermitJson)
        }
        val _tmpInventoryJson: String? = entity.inventoryJson
        if (_tmpInventoryJson == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpInventoryJson)
        }
        val _tmpProofJson: String? = entity.proofJson
        if (_tmpProofJson == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpProofJson)
        }
        val _tmpPublicationJson: String? = entity.publicationJson
        if (_tmpPublicationJson == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpPublicationJson)
        }
        val _tmpFailure: String? = entity.failure
        if (_tmpFailure == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpFailure)
        }
        statement.bindLong(18, entity.createdAtMs)
        statement.bindLong(19, entity.changedAtMs)
        statement.bindText(20, entity.owner)
        statement.bindText(21, entity.outputId)
      }
    }
  }

  public override suspend fun insert(row: RecordingSafeOutputJobRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfRecordingSafeOutputJobRow.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun update(row: RecordingSafeOutputJobRow): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    _result += __updateAdapterOfRecordingSafeOutputJobRow.handle(_connection, row)
    _result
  }

  public override suspend fun job(owner: String, outputId: String): RecordingSafeOutputJobRow? {
    val _sql: String = "SELECT * FROM recording_safe_output_jobs_v1 WHERE owner=? AND outputId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, outputId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfOutputId: Int = getColumnIndexOrThrow(_stmt, "outputId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSourceDigest: Int = getColumnIndexOrThrow(_stmt, "sourceDigest")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPermitJson: Int = getColumnIndexOrThrow(_stmt, "permitJson")
        val _columnIndexOfInventoryJson: Int = getColumnIndexOrThrow(_stmt, "inventoryJson")
        val _columnIndexOfProofJson: Int = getColumnIndexOrThrow(_stmt, "proofJson")
        val _columnIndexOfPublicationJson: Int = getColumnIndexOrThrow(_stmt, "publicationJson")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _result: RecordingSafeOutputJobRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpOutputId: String
          _tmpOutputId = _stmt.getText(_columnIndexOfOutputId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSourceDigest: String
          _tmpSourceDigest = _stmt.getText(_columnIndexOfSourceDigest)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpAttempt: Long
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPermitJson: String?
          if (_stmt.isNull(_columnIndexOfPermitJson)) {
            _tmpPermitJson = null
          } else {
            _tmpPermitJson = _stmt.getText(_columnIndexOfPermitJson)
          }
          val _tmpInventoryJson: String?
          if (_stmt.isNull(_columnIndexOfInventoryJson)) {
            _tmpInventoryJson = null
          } else {
            _tmpInventoryJson = _stmt.getText(_columnIndexOfInventoryJson)
          }
          val _tmpProofJson: String?
          if (_stmt.isNull(_columnIndexOfProofJson)) {
            _tmpProofJson = null
          } else {
            _tmpProofJson = _stmt.getText(_columnIndexOfProofJson)
          }
          val _tmpPublicationJson: String?
          if (_stmt.isNull(_columnIndexOfPublicationJson)) {
            _tmpPublicationJson = null
          } else {
            _tmpPublicationJson = _stmt.getText(_columnIndexOfPublicationJson)
          }
          val _tmpFailure: String?
          if (_stmt.isNull(_columnIndexOfFailure)) {
            _tmpFailure = null
          } else {
            _tmpFailure = _stmt.getText(_columnIndexOfFailure)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpChangedAtMs: Long
          _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
          _result = RecordingSafeOutputJobRow(_tmpOwner,_tmpOutputId,_tmpStreamId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpSourceDigest,_tmpSourceJson,_tmpAttempt,_tmpStage,_tmpStatus,_tmpPermitJson,_tmpInventoryJson,_tmpProofJson,_tmpPublicationJson,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun backupPage(
    owner: String,
    after: String?,
    limit: Int,
  ): List<RecordingSafeOutputJobRow> {
    val _sql: String = "SELECT * FROM recording_safe_output_jobs_v1 WHERE owner=? AND (? IS NULL OR outputId>?) ORDER BY outputId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        if (after == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, after)
        }
        _argIndex = 3
        if (after == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, after)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfOutputId: Int = getColumnIndexOrThrow(_stmt, "outputId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSourceDigest: Int = getColumnIndexOrThrow(_stmt, "sourceDigest")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPermitJson: Int = getColumnIndexOrThrow(_stmt, "permitJson")
        val _columnIndexOfInventoryJson: Int = getColumnIndexOrThrow(_stmt, "inventoryJson")
        val _columnIndexOfProofJson: Int = getColumnIndexOrThrow(_stmt, "proofJson")
        val _columnIndexOfPublicationJson: Int = getColumnIndexOrThrow(_stmt, "publicationJson")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _result: MutableList<RecordingSafeOutputJobRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingSafeOutputJobRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpOutputId: String
          _tmpOutputId = _stmt.getText(_columnIndexOfOutputId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSourceDigest: String
          _tmpSourceDigest = _stmt.getText(_columnIndexOfSourceDigest)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpAttempt: Long
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPermitJson: String?
          if (_stmt.isNull(_columnIndexOfPermitJson)) {
            _tmpPermitJson = null
          } else {
            _tmpPermitJson = _stmt.getText(_columnIndexOfPermitJson)
          }
          val _tmpInventoryJson: String?
          if (_stmt.isNull(_columnIndexOfInventoryJson)) {
            _tmpInventoryJson = null
          } else {
            _tmpInventoryJson = _stmt.getText(_columnIndexOfInventoryJson)
          }
          val _tmpProofJson: String?
          if (_stmt.isNull(_columnIndexOfProofJson)) {
            _tmpProofJson = null
          } else {
            _tmpProofJson = _stmt.getText(_columnIndexOfProofJson)
          }
          val _tmpPublicationJson: String?
          if (_stmt.isNull(_columnIndexOfPublicationJson)) {
            _tmpPublicationJson = null
          } else {
            _tmpPublicationJson = _stmt.getText(_columnIndexOfPublicationJson)
          }
          val _tmpFailure: String?
          if (_stmt.isNull(_columnIndexOfFailure)) {
            _tmpFailure = null
          } else {
            _tmpFailure = _stmt.getText(_columnIndexOfFailure)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpChangedAtMs: Long
          _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
          _item = RecordingSafeOutputJobRow(_tmpOwner,_tmpOutputId,_tmpStreamId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpSourceDigest,_tmpSourceJson,_tmpAttempt,_tmpStage,_tmpStatus,_tmpPermitJson,_tmpInventoryJson,_tmpProofJson,_tmpPublicationJson,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unfinished(
    owner: String,
    after: String,
    limit: Int,
  ): List<RecordingSafeOutputJobRow> {
    val _sql: String = "SELECT * FROM recording_safe_output_jobs_v1 WHERE owner=? AND outputId>? AND stage!='DONE' ORDER BY outputId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, after)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfOutputId: Int = getColumnIndexOrThrow(_stmt, "outputId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSourceDigest: Int = getColumnIndexOrThrow(_stmt, "sourceDigest")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPermitJson: Int = getColumnIndexOrThrow(_stmt, "permitJson")
        val _columnIndexOfInventoryJson: Int = getColumnIndexOrThrow(_stmt, "inventoryJson")
        val _columnIndexOfProofJson: Int = getColumnIndexOrThrow(_stmt, "proofJson")
        val _columnIndexOfPublicationJson: Int = getColumnIndexOrThrow(_stmt, "publicationJson")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _result: MutableList<RecordingSafeOutputJobRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingSafeOutputJobRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpOutputId: String
          _tmpOutputId = _stmt.getText(_columnIndexOfOutputId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSourceDigest: String
          _tmpSourceDigest = _stmt.getText(_columnIndexOfSourceDigest)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpAttempt: Long
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPermitJson: String?
          if (_stmt.isNull(_columnIndexOfPermitJson)) {
            _tmpPermitJson = null
          } else {
            _tmpPermitJson = _stmt.getText(_columnIndexOfPermitJson)
          }
          val _tmpInventoryJson: String?
          if (_stmt.isNull(_columnIndexOfInventoryJson)) {
            _tmpInventoryJson = null
          } else {
            _tmpInventoryJson = _stmt.getText(_columnIndexOfInventoryJson)
          }
          val _tmpProofJson: String?
          if (_stmt.isNull(_columnIndexOfProofJson)) {
            _tmpProofJson = null
          } else {
            _tmpProofJson = _stmt.getText(_columnIndexOfProofJson)
          }
          val _tmpPublicationJson: String?
          if (_stmt.isNull(_columnIndexOfPublicationJson)) {
            _tmpPublicationJson = null
          } else {
            _tmpPublicationJson = _stmt.getText(_columnIndexOfPublicationJson)
          }
          val _tmpFailure: String?
          if (_stmt.isNull(_columnIndexOfFailure)) {
            _tmpFailure = null
          } else {
            _tmpFailure = _stmt.getText(_columnIndexOfFailure)
          }
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpChangedAtMs: Long
          _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
          _item = RecordingSafeOutputJobRow(_tmpOwner,_tmpOutputId,_tmpStreamId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpSourceDigest,_tmpSourceJson,_tmpAttempt,_tmpStage,_tmpStatus,_tmpPermitJson,_tmpInventoryJson,_tmpProofJson,_tmpPublicationJson,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs)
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
