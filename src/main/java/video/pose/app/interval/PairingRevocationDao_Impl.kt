package video.pose.app.interval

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
public class PairingRevocationDao_Impl(
  __db: RoomDatabase,
) : PairingRevocationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPairingRevocationRow: EntityInsertAdapter<PairingRevocationRow>
        = object : EntityInsertAdapter<PairingRevocationRow>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `pairing_revocations_v2` (`peerDeviceId`,`exchangeId`,`proofWrapped`,`createdAt`,`putPending`,`settledAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PairingRevocationRow) {
        statement.bindText(1, entity.peerDeviceId)
        statement.bindText(2, entity.exchangeId)
        statement.bindText(3, entity.proofWrapped)
        statement.bindLong(4, entity.createdAt)
        val _tmp: Int = if (entity.putPending) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmpSettledAt: Long? = entity.settledAt
        if (_tmpSettledAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpSettledAt)
        }
      }
    }

  private val __updateAdapterOfPairingRevocationRow:
      EntityDeleteOrUpdateAdapter<PairingRevocationRow> = object :
      EntityDeleteOrUpdateAdapter<PairingRevocationRow>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `pairing_revocations_v2` SET `peerDeviceId` = ?,`exchangeId` = ?,`proofWrapped` = ?,`createdAt` = ?,`putPending` = ?,`settledAt` = ? WHERE `peerDeviceId` = ? AND `exchangeId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: PairingRevocationRow) {
      statement.bindText(1, entity.peerDeviceId)
      statement.bindText(2, entity.exchangeId)
      statement.bindText(3, entity.proofWrapped)
      statement.bindLong(4, entity.createdAt)
      val _tmp: Int = if (entity.putPending) 1 else 0
      statement.bindLong(5, _tmp.toLong())
      val _tmpSettledAt: Long? = entity.settledAt
      if (_tmpSettledAt == null) {
        statement.bindNull(6)
      } else {
        statement.bindLong(6, _tmpSettledAt)
      }
      statement.bindText(7, entity.peerDeviceId)
      statement.bindText(8, entity.exchangeId)
    }
  }

  init {
    this.__db = __db
  }

  public override suspend fun insert(row: PairingRevocationRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPairingRevocationRow.insert(_connection, row)
  }

  public override suspend fun update(row: PairingRevocationRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfPairingRevocationRow.handle(_connection, row)
  }

  public override suspend fun byExchange(peer: String, exchange: String): PairingRevocationRow? {
    val _sql: String =
        "SELECT * FROM pairing_revocations_v2 WHERE peerDeviceId = ? AND exchangeId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peer)
        _argIndex = 2
        _stmt.bindText(_argIndex, exchange)
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfProofWrapped: Int = getColumnIndexOrThrow(_stmt, "proofWrapped")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPutPending: Int = getColumnIndexOrThrow(_stmt, "putPending")
        val _columnIndexOfSettledAt: Int = getColumnIndexOrThrow(_stmt, "settledAt")
        val _result: PairingRevocationRow?
        if (_stmt.step()) {
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpProofWrapped: String
          _tmpProofWrapped = _stmt.getText(_columnIndexOfProofWrapped)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPutPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPutPending).toInt()
          _tmpPutPending = _tmp != 0
          val _tmpSettledAt: Long?
          if (_stmt.isNull(_columnIndexOfSettledAt)) {
            _tmpSettledAt = null
          } else {
            _tmpSettledAt = _stmt.getLong(_columnIndexOfSettledAt)
          }
          _result =
              PairingRevocationRow(_tmpPeerDeviceId,_tmpExchangeId,_tmpProofWrapped,_tmpCreatedAt,_tmpPutPending,_tmpSettledAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingForPeer(peer: String, limit: Int): List<PairingRevocationRow> {
    val _sql: String =
        "SELECT * FROM pairing_revocations_v2 WHERE settledAt IS NULL AND peerDeviceId = ? ORDER BY exchangeId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peer)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfProofWrapped: Int = getColumnIndexOrThrow(_stmt, "proofWrapped")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPutPending: Int = getColumnIndexOrThrow(_stmt, "putPending")
        val _columnIndexOfSettledAt: Int = getColumnIndexOrThrow(_stmt, "settledAt")
        val _result: MutableList<PairingRevocationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PairingRevocationRow
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpProofWrapped: String
          _tmpProofWrapped = _stmt.getText(_columnIndexOfProofWrapped)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPutPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPutPending).toInt()
          _tmpPutPending = _tmp != 0
          val _tmpSettledAt: Long?
          if (_stmt.isNull(_columnIndexOfSettledAt)) {
            _tmpSettledAt = null
          } else {
            _tmpSettledAt = _stmt.getLong(_columnIndexOfSettledAt)
          }
          _item =
              PairingRevocationRow(_tmpPeerDeviceId,_tmpExchangeId,_tmpProofWrapped,_tmpCreatedAt,_tmpPutPending,_tmpSettledAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingPeers(after: String, limit: Int): List<String> {
    val _sql: String =
        "SELECT DISTINCT peerDeviceId FROM pairing_revocations_v2 WHERE settledAt IS NULL AND peerDeviceId > ? ORDER BY peerDeviceId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, after)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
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
