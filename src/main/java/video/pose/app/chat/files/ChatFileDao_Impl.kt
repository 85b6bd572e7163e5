package video.pose.app.chat.files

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
class ChatFileDao_Impl(
  __db: RoomDatabase,
) : ChatFileDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChatFileTransferRow: EntityInsertAdapter<ChatFileTransferRow>
  init {
    this.__db = __db
    this.__insertAdapterOfChatFileTransferRow = object : EntityInsertAdapter<ChatFileTransferRow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_file_transfers_v1` (`owner`,`fileId`,`direction`,`groupId`,`messageId`,`uri`,`target`,`doneBits`,`doneCount`,`state`,`error`,`updatedAtMs`,`pendingIdx`,`pendingPlainSha`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatFileTransferRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.fileId)
        statement.bindText(3, entity.direction)
        statement.bindText(4, entity.groupId)
        statement.bindText(5, entity.messageId)
        val _tmpUri: String? = entity.uri
        if (_tmpUri == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpUri)
        }
        val _tmpTarget: String? = entity.target
        if (_tmpTarget == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpTarget)
        }
        statement.bindBlob(8, entity.doneBits)
        statement.bindLong(9, entity.doneCount.toLong())
        statement.bindText(10, entity.state)
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpError)
        }
        statement.bindLong(12, entity.updatedAtMs)
        val _tmpPendingIdx: Int? = entity.pendingIdx
        if (_tmpPendingIdx == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpPendingIdx.toLong())
        }
        val _tmpPendingPlainSha: String? = entity.pendingPlainSha
        if (_tmpPendingPlainSha == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPendingPlainSha)
        }
      }
    }
  }

  public override suspend fun put(row: ChatFileTransferRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfChatFileTransferRow.insert(_connection, row)
  }

  public override suspend fun get(
    owner: String,
    fileId: String,
    direction: String,
  ): ChatFileTransferRow? {
    val _sql: String = "SELECT * FROM chat_file_transfers_v1 WHERE owner = ? AND fileId = ? AND direction = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, fileId)
        _argIndex = 3
        _stmt.bindText(_argIndex, direction)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfDoneBits: Int = getColumnIndexOrThrow(_stmt, "doneBits")
        val _columnIndexOfDoneCount: Int = getColumnIndexOrThrow(_stmt, "doneCount")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfPendingIdx: Int = getColumnIndexOrThrow(_stmt, "pendingIdx")
        val _columnIndexOfPendingPlainSha: Int = getColumnIndexOrThrow(_stmt, "pendingPlainSha")
        val _result: ChatFileTransferRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpFileId: String
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpUri: String?
          if (_stmt.isNull(_columnIndexOfUri)) {
            _tmpUri = null
          } else {
            _tmpUri = _stmt.getText(_columnIndexOfUri)
          }
          val _tmpTarget: String?
          if (_stmt.isNull(_columnIndexOfTarget)) {
            _tmpTarget = null
          } else {
            _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          }
          val _tmpDoneBits: ByteArray
          _tmpDoneBits = _stmt.getBlob(_columnIndexOfDoneBits)
          val _tmpDoneCount: Int
          _tmpDoneCount = _stmt.getLong(_columnIndexOfDoneCount).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpPendingIdx: Int?
          if (_stmt.isNull(_columnIndexOfPendingIdx)) {
            _tmpPendingIdx = null
          } else {
            _tmpPendingIdx = _stmt.getLong(_columnIndexOfPendingIdx).toInt()
          }
          val _tmpPendingPlainSha: String?
          if (_stmt.isNull(_columnIndexOfPendingPlainSha)) {
            _tmpPendingPlainSha = null
          } else {
            _tmpPendingPlainSha = _stmt.getText(_columnIndexOfPendingPlainSha)
          }
          _result = ChatFileTransferRow(_tmpOwner,_tmpFileId,_tmpDirection,_tmpGroupId,_tmpMessageId,_tmpUri,_tmpTarget,_tmpDoneBits,_tmpDoneCount,_tmpState,_tmpError,_tmpUpdatedAtMs,_tmpPendingIdx,_tmpPendingPlainSha)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun watchAll(owner: String): Flow<List<ChatFileTransferRow>> {
    val _sql: String = "SELECT * FROM chat_file_transfers_v1 WHERE owner = ?"
    return createFlow(__db, false, arrayOf("chat_file_transfers_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfDoneBits: Int = getColumnIndexOrThrow(_stmt, "doneBits")
        val _columnIndexOfDoneCount: Int = getColumnIndexOrThrow(_stmt, "doneCount")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfPendingIdx: Int = getColumnIndexOrThrow(_stmt, "pendingIdx")
        val _columnIndexOfPendingPlainSha: Int = getColumnIndexOrThrow(_stmt, "pendingPlainSha")
        val _result: MutableList<ChatFileTransferRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatFileTransferRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpFileId: String
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpUri: String?
          if (_stmt.isNull(_columnIndexOfUri)) {
            _tmpUri = null
          } else {
            _tmpUri = _stmt.getText(_columnIndexOfUri)
          }
          val _tmpTarget: String?
          if (_stmt.isNull(_columnIndexOfTarget)) {
            _tmpTarget = null
          } else {
            _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          }
          val _tmpDoneBits: ByteArray
          _tmpDoneBits = _stmt.getBlob(_columnIndexOfDoneBits)
          val _tmpDoneCount: Int
          _tmpDoneCount = _stmt.getLong(_columnIndexOfDoneCount).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpPendingIdx: Int?
          if (_stmt.isNull(_columnIndexOfPendingIdx)) {
            _tmpPendingIdx = null
          } else {
            _tmpPendingIdx = _stmt.getLong(_columnIndexOfPendingIdx).toInt()
          }
          val _tmpPendingPlainSha: String?
          if (_stmt.isNull(_columnIndexOfPendingPlainSha)) {
            _tmpPendingPlainSha = null
          } else {
            _tmpPendingPlainSha = _stmt.getText(_columnIndexOfPendingPlainSha)
          }
          _item = ChatFileTransferRow(_tmpOwner,_tmpFileId,_tmpDirection,_tmpGroupId,_tmpMessageId,_tmpUri,_tmpTarget,_tmpDoneBits,_tmpDoneCount,_tmpState,_tmpError,_tmpUpdatedAtMs,_tmpPendingIdx,_tmpPendingPlainSha)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unfinished(owner: String): List<ChatFileTransferRow> {
    val _sql: String = "SELECT * FROM chat_file_transfers_v1 WHERE owner = ? AND state IN ('queued','running')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfDoneBits: Int = getColumnIndexOrThrow(_stmt, "doneBits")
        val _columnIndexOfDoneCount: Int = getColumnIndexOrThrow(_stmt, "doneCount")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfPendingIdx: Int = getColumnIndexOrThrow(_stmt, "pendingIdx")
        val _columnIndexOfPendingPlainSha: Int = getColumnIndexOrThrow(_stmt, "pendingPlainSha")
        val _result: MutableList<ChatFileTransferRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatFileTransferRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpFileId: String
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpUri: String?
          if (_stmt.isNull(_columnIndexOfUri)) {
            _tmpUri = null
          } else {
            _tmpUri = _stmt.getText(_columnIndexOfUri)
          }
          val _tmpTarget: String?
          if (_stmt.isNull(_columnIndexOfTarget)) {
            _tmpTarget = null
          } else {
            _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          }
          val _tmpDoneBits: ByteArray
          _tmpDoneBits = _stmt.getBlob(_columnIndexOfDoneBits)
          val _tmpDoneCount: Int
          _tmpDoneCount = _stmt.getLong(_columnIndexOfDoneCount).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpPendingIdx: Int?
          if (_stmt.isNull(_columnIndexOfPendingIdx)) {
            _tmpPendingIdx = null
          } else {
            _tmpPendingIdx = _stmt.getLong(_columnIndexOfPendingIdx).toInt()
          }
          val _tmpPendingPlainSha: String?
          if (_stmt.isNull(_columnIndexOfPendingPlainSha)) {
            _tmpPendingPlainSha = null
          } else {
            _tmpPendingPlainSha = _stmt.getText(_columnIndexOfPendingPlainSha)
          }
          _item = ChatFileTransferRow(_tmpOwner,_tmpFileId,_tmpDirection,_tmpGroupId,_tmpMessageId,_tmpUri,_tmpTarget,_tmpDoneBits,_tmpDoneCount,_tmpState,_tmpError,_tmpUpdatedAtMs,_tmpPendingIdx,_tmpPendingPlainSha)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(owner: String): List<ChatFileTransferRow> {
    val _sql: String = "SELECT * FROM chat_file_transfers_v1 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfDoneBits: Int = getColumnIndexOrThrow(_stmt, "doneBits")
        val _columnIndexOfDoneCount: Int = getColumnIndexOrThrow(_stmt, "doneCount")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfPendingIdx: Int = getColumnIndexOrThrow(_stmt, "pendingIdx")
        val _columnIndexOfPendingPlainSha: Int = getColumnIndexOrThrow(_stmt, "pendingPlainSha")
        val _result: MutableList<ChatFileTransferRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatFileTransferRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpFileId: String
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpUri: String?
          if (_stmt.isNull(_columnIndexOfUri)) {
            _tmpUri = null
          } else {
            _tmpUri = _stmt.getText(_columnIndexOfUri)
          }
          val _tmpTarget: String?
          if (_stmt.isNull(_columnIndexOfTarget)) {
            _tmpTarget = null
          } else {
            _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          }
          val _tmpDoneBits: ByteArray
          _tmpDoneBits = _stmt.getBlob(_columnIndexOfDoneBits)
          val _tmpDoneCount: Int
          _tmpDoneCount = _stmt.getLong(_columnIndexOfDoneCount).toInt()
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpPendingIdx: Int?
          if (_stmt.isNull(_columnIndexOfPendingIdx)) {
            _tmpPendingIdx = null
          } else {
            _tmpPendingIdx = _stmt.getLong(_columnIndexOfPendingIdx).toInt()
          }
          val _tmpPendingPlainSha: String?
          if (_stmt.isNull(_columnIndexOfPendingPlainSha)) {
            _tmpPendingPlainSha = null
          } else {
            _tmpPendingPlainSha = _stmt.getText(_columnIndexOfPendingPlainSha)
          }
          _item = ChatFileTransferRow(_tmpOwner,_tmpFileId,_tmpDirection,_tmpGroupId,_tmpMessageId,_tmpUri,_tmpTarget,_tmpDoneBits,_tmpDoneCount,_tmpState,_tmpError,_tmpUpdatedAtMs,_tmpPendingIdx,_tmpPendingPlainSha)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setState(
    owner: String,
    fileId: String,
    direction: String,
    state: String,
    error: String?,
    now: Long,
  ) {
    val _sql: String = "UPDATE chat_file_transfers_v1 SET state = ?, error = ?, updatedAtMs = ? WHERE owner = ? AND fileId = ? AND direction = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        _stmt.bindText(_argIndex, owner)
        _argIndex = 5
        _stmt.bindText(_argIndex, fileId)
        _argIndex = 6
        _stmt.bindText(_argIndex, direction)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setProgress(
    owner: String,
    fileId: String,
    direction: String,
    bits: ByteArray,
    count: Int,
    now: Long,
  ) {
    val _sql: String = "UPDATE chat_file_transfers_v1 SET doneBits = ?, doneCount = ?, updatedAtMs = ?, state = CASE WHEN state = 'queued' THEN 'running' ELSE state END WHERE owner = ? AND fileId = ? AND direction = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindBlob(_argIndex, bits)
        _argIndex = 2
        _stmt.bindLong(_argIndex, count.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        _stmt.bindText(_argIndex, owner)
        _argIndex = 5
        _stmt.bindText(_argIndex, fileId)
        _argIndex = 6
        _stmt.bindText(_argIndex, direction)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setPending(
    owner: String,
    fileId: String,
    direction: String,
    idx: Int?,
    sha: String?,
  ) {
    val _sql: String = "UPDATE chat_file_transfers_v1 SET pendingIdx = ?, pendingPlainSha = ? WHERE owner = ? AND fileId = ? AND direction = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (idx == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, idx.toLong())
        }
        _argIndex = 2
        if (sha == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sha)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, owner)
        _argIndex = 4
        _stmt.bindText(_argIndex, fileId)
        _argIndex = 5
        _stmt.bindText(_argIndex, direction)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun downloaded(
    owner: String,
    fileId: String,
    uri: String,
    now: Long,
  ) {
    val _sql: String = "UPDATE chat_file_transfers_v1 SET state = 'done', error = NULL, uri = ?, updatedAtMs = ? WHERE owner = ? AND fileId = ? AND direction = 'down'"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uri)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindText(_argIndex, owner)
        _argIndex = 4
        _stmt.bindText(_argIndex, fileId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun forgetGroup(owner: String, groupId: String) {
    val _sql: String = "DELETE FROM chat_file_transfers_v1 WHERE owner = ? AND groupId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun forget(owner: String, fileId: String) {
    val _sql: String = "DELETE FROM chat_file_transfers_v1 WHERE owner = ? AND fileId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, fileId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
