/*
 * Stores and queries paired peers, pairing acceptances and scanner-side pairing intents in three
 * SQLite tables through Room. Each write goes through an adapter built once in init. The adapter
 * binds entity fields to positional parameters, and the DAO method runs it inside a write
 * transaction. Each read prepares a statement on the connection that performSuspending supplies,
 * finds columns by name, maps rows into data objects and closes the statement in a finally block.
 * The revokedAt and retiredAt timestamps on peer rows define three views: transport (not revoked),
 * new work (neither revoked nor retired) and retiring (retired but not revoked). Flow queries
 * re-run whenever trusted_peers_v2 changes, and paged reads walk the key in ascending order,
 * starting after a cursor.
 */
package video.pose.app.interval

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements TrustedPeerDao on top of one RoomDatabase. All the adapter objects below are
 * stateless apart from their SQL and are reused across calls, so one instance can serve concurrent
 * callers, with Room handing each call its own connection.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class TrustedPeerDao_Impl(
  __db: RoomDatabase,
) : TrustedPeerDao {
  /**
   * Every method uses this database, either through performSuspending for one-shot reads and
   * writes or through createFlow for observed queries; nothing else about the database is kept
   * here.
   */
  private val __db: RoomDatabase

  /**
   * Writes new peer rows only: the INSERT OR ABORT below makes a second insert of an existing peer
   * throw instead of overwriting, so changes to a known peer must go through the update adapter.
   */
  private val __insertAdapterOfTrustedPeerRow: EntityInsertAdapter<TrustedPeerRow>

  /**
   * Writes acceptance rows with INSERT OR REPLACE, so storing an acceptance again under the same
   * unique key replaces the earlier row instead of failing.
   */
  private val __insertAdapterOfPairingAcceptanceRow: EntityInsertAdapter<PairingAcceptanceRow>

  /**
   * Writes scanner intent rows with INSERT OR ABORT, so a duplicate request key raises an error
   * back through insertScannerIntent.
   */
  private val __insertAdapterOfPairingScannerIntentRow: EntityInsertAdapter<PairingScannerIntentRow>

  /**
   * Rewrites a whole scanner intent row, matched by requestId; this is the only write path here
   * that can fill in responseWire after the intent was first stored.
   */
  private val __updateAdapterOfPairingScannerIntentRow: EntityDeleteOrUpdateAdapter<PairingScannerIntentRow>

  /**
   * Rewrites a whole peer row, matched by peerDeviceId, including the lifecycle fields revokedAt
   * and retiredAt, so it can set or clear them with none of the guards that retireExact and
   * revokeExact apply.
   */
  private val __updateAdapterOfTrustedPeerRow: EntityDeleteOrUpdateAdapter<TrustedPeerRow>
  /**
   * Builds every adapter once per DAO instance. In each adapter, the parameter positions in bind
   * must follow the column order in its createQuery string exactly, or values land in the wrong
   * columns without any error.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTrustedPeerRow = object : EntityInsertAdapter<TrustedPeerRow>() {
      // Thirteen columns and thirteen placeholders; a constraint conflict on insert aborts only
      // this statement and surfaces as an exception from insert().
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `trusted_peers_v2` (`peerDeviceId`,`peerPublicSpkiBase64`,`ltkWrapped`,`peerPlatform`,`displayName`,`exchangeId`,`pairedAt`,`revokedAt`,`proofPutPending`,`provenance`,`retiredAt`,`retireReason`,`proofTombstoned`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds positions 1 to 13 in the order of the column list above. Non-null text and long
      // fields are bound directly; the three nullable fields bind SQL NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: TrustedPeerRow) {
        statement.bindText(1, entity.peerDeviceId)
        statement.bindText(2, entity.peerPublicSpkiBase64)
        statement.bindText(3, entity.ltkWrapped)
        statement.bindText(4, entity.peerPlatform)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.exchangeId)
        statement.bindLong(7, entity.pairedAt)
        // A null revokedAt is stored as SQL NULL rather than a sentinel number, because every
        // transport, new-work and retiring query tests revokedAt IS NULL to treat the peer as not
        // revoked.
        val _tmpRevokedAt: Long? = entity.revokedAt
        if (_tmpRevokedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpRevokedAt)
        }
        // Booleans are stored as integers 1 and 0. The readers turn them back with != 0, so any
        // non-zero value stored by another path still reads as true.
        val _tmp: Int = if (entity.proofPutPending) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.provenance)
        // retiredAt is stored as NULL while the peer is not retired; the new-work queries require
        // NULL here and the retiring queries require a value.
        val _tmpRetiredAt: Long? = entity.retiredAt
        if (_tmpRetiredAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpRetiredAt)
        }
        // retireReason is optional text and is normally set together with retiredAt by
        // retireExact, but this insert binds whatever the entity holds.
        val _tmpRetireReason: String? = entity.retireReason
        if (_tmpRetireReason == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpRetireReason)
        }
        // Second boolean column, same 1/0 encoding; retireExact later combines it with OR, so once
        // stored as 1 that path can never lower it.
        val _tmp_1: Int = if (entity.proofTombstoned) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfPairingAcceptanceRow = object : EntityInsertAdapter<PairingAcceptanceRow>() {
      // Six columns, all bound as non-null values. INSERT OR REPLACE deletes any existing row that
      // clashes on a unique constraint before inserting, so the last acceptance written for a key
      // wins.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pairing_acceptances_v2` (`exchangeId`,`peerDeviceId`,`peerPublicSpkiBase64`,`requestWire`,`responseWire`,`acceptedAt`) VALUES (?,?,?,?,?,?)"

      // Every field of PairingAcceptanceRow is non-nullable, so there are no NULL branches;
      // acceptedAt is the only integer column.
      protected override fun bind(statement: SQLiteStatement, entity: PairingAcceptanceRow) {
        statement.bindText(1, entity.exchangeId)
        statement.bindText(2, entity.peerDeviceId)
        statement.bindText(3, entity.peerPublicSpkiBase64)
        statement.bindText(4, entity.requestWire)
        statement.bindText(5, entity.responseWire)
        statement.bindLong(6, entity.acceptedAt)
      }
    }
    this.__insertAdapterOfPairingScannerIntentRow = object : EntityInsertAdapter<PairingScannerIntentRow>() {
      // Nine columns; requestWire is required while qrWrapped and responseWire may start out empty
      // as SQL NULL.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `pairing_scanner_intents_v2` (`requestId`,`exchangeId`,`scannerDeviceId`,`hostDeviceId`,`hostPublicSpkiBase64`,`requestWire`,`qrWrapped`,`responseWire`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PairingScannerIntentRow) {
        statement.bindText(1, entity.requestId)
        statement.bindText(2, entity.exchangeId)
        statement.bindText(3, entity.scannerDeviceId)
        statement.bindText(4, entity.hostDeviceId)
        statement.bindText(5, entity.hostPublicSpkiBase64)
        statement.bindText(6, entity.requestWire)
        // qrWrapped is optional and is bound as NULL when the entity has none.
        val _tmpQrWrapped: String? = entity.qrWrapped
        if (_tmpQrWrapped == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpQrWrapped)
        }
        // A NULL responseWire marks the intent as still pending: pendingScannerIntents only lists
        // such rows and deletePendingScannerIntent only removes them, so writing a value here
        // takes the intent out of both.
        val _tmpResponseWire: String? = entity.responseWire
        if (_tmpResponseWire == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpResponseWire)
        }
        statement.bindLong(9, entity.createdAt)
      }
    }
    this.__updateAdapterOfPairingScannerIntentRow = object : EntityDeleteOrUpdateAdapter<PairingScannerIntentRow>() {
      // Sets every column and matches on requestId. Because position 1 and position 10 both take
      // entity.requestId, this cannot rename a row's key, and an entity whose requestId is not
      // stored updates nothing without raising an error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `pairing_scanner_intents_v2` SET `requestId` = ?,`exchangeId` = ?,`scannerDeviceId` = ?,`hostDeviceId` = ?,`hostPublicSpkiBase64` = ?,`requestWire` = ?,`qrWrapped` = ?,`responseWire` = ?,`createdAt` = ? WHERE `requestId` = ?"

      // Positions 1 to 9 mirror the insert binding exactly; only position 10, the WHERE value, is
      // extra.
      protected override fun bind(statement: SQLiteStatement, entity: PairingScannerIntentRow) {
        statement.bindText(1, entity.requestId)
        statement.bindText(2, entity.exchangeId)
        statement.bindText(3, entity.scannerDeviceId)
        statement.bindText(4, entity.hostDeviceId)
        statement.bindText(5, entity.hostPublicSpkiBase64)
        statement.bindText(6, entity.requestWire)
        val _tmpQrWrapped: String? = entity.qrWrapped
        if (_tmpQrWrapped == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpQrWrapped)
        }
        val _tmpResponseWire: String? = entity.responseWire
        if (_tmpResponseWire == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpResponseWire)
        }
        statement.bindLong(9, entity.createdAt)
        // The WHERE value comes from the same entity field as the SET value at position 1, so the
        // row is located by its current requestId.
        statement.bindText(10, entity.requestId)
      }
    }
    this.__updateAdapterOfTrustedPeerRow = object : EntityDeleteOrUpdateAdapter<TrustedPeerRow>() {
      // Full-row update matched on peerDeviceId with the same thirteen columns as the insert plus
      // one WHERE placeholder; ABORT turns a constraint clash into an exception instead of
      // skipping the row.
      protected override fun createQuery(): String = "UPDATE OR ABORT `trusted_peers_v2` SET `peerDeviceId` = ?,`peerPublicSpkiBase64` = ?,`ltkWrapped` = ?,`peerPlatform` = ?,`displayName` = ?,`exchangeId` = ?,`pairedAt` = ?,`revokedAt` = ?,`proofPutPending` = ?,`provenance` = ?,`retiredAt` = ?,`retireReason` = ?,`proofTombstoned` = ? WHERE `peerDeviceId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TrustedPeerRow) {
        // Positions 1 to 13 repeat the insert binding, so any column added to the table must be
        // added to both adapters in the same place.
        statement.bindText(1, entity.peerDeviceId)
        statement.bindText(2, entity.peerPublicSpkiBase64)
        statement.bindText(3, entity.ltkWrapped)
        statement.bindText(4, entity.peerPlatform)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.exchangeId)
        statement.bindLong(7, entity.pairedAt)
        val _tmpRevokedAt: Long? = entity.revokedAt
        if (_tmpRevokedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpRevokedAt)
        }
        val _tmp: Int = if (entity.proofPutPending) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.provenance)
        val _tmpRetiredAt: Long? = entity.retiredAt
        if (_tmpRetiredAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpRetiredAt)
        }
        val _tmpRetireReason: String? = entity.retireReason
        if (_tmpRetireReason == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpRetireReason)
        }
        val _tmp_1: Int = if (entity.proofTombstoned) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        // The fourteenth parameter is the WHERE key, again taken from entity.peerDeviceId, so an
        // update can never move a row to a different peer id.
        statement.bindText(14, entity.peerDeviceId)
      }
    }
  }

  /**
   * Runs the insert inside a write transaction: the flags ask for a connection that is not
   * read-only, with the work wrapped in a transaction. An aborted insert rolls back and rethrows
   * to the caller.
   */
  public override suspend fun insert(row: TrustedPeerRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrustedPeerRow.insert(_connection, row)
  }

  /**
   * Same write-transaction pattern as insert; because of INSERT OR REPLACE this call overwrites on
   * conflict rather than failing.
   */
  public override suspend fun insertAcceptance(row: PairingAcceptanceRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPairingAcceptanceRow.insert(_connection, row)
  }

  /**
   * Write-transaction insert of a scanner intent; a duplicate key throws through this suspend
   * call.
   */
  public override suspend fun insertScannerIntent(row: PairingScannerIntentRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPairingScannerIntentRow.insert(_connection, row)
  }

  /**
   * handle returns the number of rows changed, but this method discards it and returns Unit, so a
   * caller cannot tell whether the requestId existed.
   */
  public override suspend fun updateScannerIntent(row: PairingScannerIntentRow): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPairingScannerIntentRow.handle(_connection, row)
  }

  /**
   * Like updateScannerIntent, the changed-row count is dropped; an unknown peerDeviceId is
   * silently a no-op.
   */
  public override suspend fun updatePeer(row: TrustedPeerRow): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTrustedPeerRow.handle(_connection, row)
  }

  /**
   * Looks up one peer that is not revoked, whether or not it is retired; returns null when no row
   * has this id or the row has a revokedAt value.
   */
  public override suspend fun transportPeer(peerDeviceId: String): TrustedPeerRow? {
    val _sql: String = "SELECT * FROM trusted_peers_v2 WHERE peerDeviceId = ? AND revokedAt IS NULL"
    // Reads run with the read-only flag set and no transaction, since a single SELECT needs no
    // rollback.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is bound as text; a peerDeviceId that matches no row simply
        // yields no result row.
        _stmt.bindText(_argIndex, peerDeviceId)
        // Columns are located by name in the SELECT * result, so the mapping survives a change of
        // column order in the table. getColumnIndexOrThrow fails fast if a column is missing.
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "peerPublicSpkiBase64")
        val _columnIndexOfLtkWrapped: Int = getColumnIndexOrThrow(_stmt, "ltkWrapped")
        val _columnIndexOfPeerPlatform: Int = getColumnIndexOrThrow(_stmt, "peerPlatform")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfPairedAt: Int = getColumnIndexOrThrow(_stmt, "pairedAt")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revokedAt")
        val _columnIndexOfProofPutPending: Int = getColumnIndexOrThrow(_stmt, "proofPutPending")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _columnIndexOfRetiredAt: Int = getColumnIndexOrThrow(_stmt, "retiredAt")
        val _columnIndexOfRetireReason: Int = getColumnIndexOrThrow(_stmt, "retireReason")
        val _columnIndexOfProofTombstoned: Int = getColumnIndexOrThrow(_stmt, "proofTombstoned")
        val _result: TrustedPeerRow?
        if (_stmt.step()) {
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpPeerPublicSpkiBase64: String
          _tmpPeerPublicSpkiBase64 = _stmt.getText(_columnIndexOfPeerPublicSpkiBase64)
          val _tmpLtkWrapped: String
          _tmpLtkWrapped = _stmt.getText(_columnIndexOfLtkWrapped)
          val _tmpPeerPlatform: String
          _tmpPeerPlatform = _stmt.getText(_columnIndexOfPeerPlatform)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpPairedAt: Long
          _tmpPairedAt = _stmt.getLong(_columnIndexOfPairedAt)
          // Each nullable column is checked with isNull before reading, because getLong on a NULL
          // column would return 0 and hide the absence.
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          val _tmpProofPutPending: Boolean
          val _tmp: Int
          // Reads the stored integer as a Long, narrows it to Int and treats any non-zero value as
          // true; the next boolean column uses the same rule.
          _tmp = _stmt.getLong(_columnIndexOfProofPutPending).toInt()
          _tmpProofPutPending = _tmp != 0
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          val _tmpRetiredAt: Long?
          if (_stmt.isNull(_columnIndexOfRetiredAt)) {
            _tmpRetiredAt = null
          } else {
            _tmpRetiredAt = _stmt.getLong(_columnIndexOfRetiredAt)
          }
          val _tmpRetireReason: String?
          if (_stmt.isNull(_columnIndexOfRetireReason)) {
            _tmpRetireReason = null
          } else {
            _tmpRetireReason = _stmt.getText(_columnIndexOfRetireReason)
          }
          val _tmpProofTombstoned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfProofTombstoned).toInt()
          _tmpProofTombstoned = _tmp_1 != 0
          // Arguments are passed by position, so their order must match the TrustedPeerRow
          // constructor's parameter order exactly; a swap between two String fields would compile
          // and corrupt data.
          _result = TrustedPeerRow(_tmpPeerDeviceId,_tmpPeerPublicSpkiBase64,_tmpLtkWrapped,_tmpPeerPlatform,_tmpDisplayName,_tmpExchangeId,_tmpPairedAt,_tmpRevokedAt,_tmpProofPutPending,_tmpProvenance,_tmpRetiredAt,_tmpRetireReason,_tmpProofTombstoned)
        } else {
          _result = null
        }
        // Labelled return hands the row or null out of the lambda as the value of
        // performSuspending.
        return@performSuspending _result
      } finally {
        // The statement is closed even when binding, column lookup or mapping throws, so a failed
        // read does not leak the prepared statement.
        _stmt.close()
      }
    }
  }

  /**
   * Narrower than transportPeer: the peer must be neither revoked nor retired, so a retiring peer
   * returns null here but a row from transportPeer.
   */
  public override suspend fun newWorkPeer(peerDeviceId: String): TrustedPeerRow? {
    val _sql: String = "SELECT * FROM trusted_peers_v2 WHERE peerDeviceId = ? AND revokedAt IS NULL AND retiredAt IS NULL"
    // Same read-only, non-transactional read and same row mapping as transportPeer; only the WHERE
    // clause differs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerDeviceId)
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "peerPublicSpkiBase64")
        val _columnIndexOfLtkWrapped: Int = getColumnIndexOrThrow(_stmt, "ltkWrapped")
        val _columnIndexOfPeerPlatform: Int = getColumnIndexOrThrow(_stmt, "peerPlatform")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfPairedAt: Int = getColumnIndexOrThrow(_stmt, "pairedAt")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revokedAt")
        val _columnIndexOfProofPutPending: Int = getColumnIndexOrThrow(_stmt, "proofPutPending")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _columnIndexOfRetiredAt: Int = getColumnIndexOrThrow(_stmt, "retiredAt")
        val _columnIndexOfRetireReason: Int = getColumnIndexOrThrow(_stmt, "retireReason")
        val _columnIndexOfProofTombstoned: Int = getColumnIndexOrThrow(_stmt, "proofTombstoned")
        val _result: TrustedPeerRow?
        if (_stmt.step()) {
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpPeerPublicSpkiBase64: String
          _tmpPeerPublicSpkiBase64 = _stmt.getText(_columnIndexOfPeerPublicSpkiBase64)
          val _tmpLtkWrapped: String
          _tmpLtkWrapped = _stmt.getText(_columnIndexOfLtkWrapped)
          val _tmpPeerPlatform: String
          _tmpPeerPlatform = _stmt.getText(_columnIndexOfPeerPlatform)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpPairedAt: Long
          _tmpPairedAt = _stmt.getLong(_columnIndexOfPairedAt)
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          val _tmpProofPutPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProofPutPending).toInt()
          _tmpProofPutPending = _tmp != 0
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          val _tmpRetiredAt: Long?
          if (_stmt.isNull(_columnIndexOfRetiredAt)) {
            _tmpRetiredAt = null
          } else {
            _tmpRetiredAt = _stmt.getLong(_columnIndexOfRetiredAt)
          }
          val _tmpRetireReason: String?
          if (_stmt.isNull(_columnIndexOfRetireReason)) {
            _tmpRetireReason = null
          } else {
            _tmpRetireReason = _stmt.getText(_columnIndexOfRetireReason)
          }
          val _tmpProofTombstoned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfProofTombstoned).toInt()
          _tmpProofTombstoned = _tmp_1 != 0
          _result = TrustedPeerRow(_tmpPeerDeviceId,_tmpPeerPublicSpkiBase64,_tmpLtkWrapped,_tmpPeerPlatform,_tmpDisplayName,_tmpExchangeId,_tmpPairedAt,_tmpRevokedAt,_tmpProofPutPending,_tmpProvenance,_tmpRetiredAt,_tmpRetireReason,_tmpProofTombstoned)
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
   * Returns the row for this id in any state, including revoked and retired, which makes it the
   * only single-row lookup here that can see a revoked peer.
   */
  public override suspend fun byId(peerDeviceId: String): TrustedPeerRow? {
    val _sql: String = "SELECT * FROM trusted_peers_v2 WHERE peerDeviceId = ?"
    // No state filter is applied, so the caller must inspect revokedAt and retiredAt on the result
    // before treating the peer as usable.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerDeviceId)
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "peerPublicSpkiBase64")
        val _columnIndexOfLtkWrapped: Int = getColumnIndexOrThrow(_stmt, "ltkWrapped")
        val _columnIndexOfPeerPlatform: Int = getColumnIndexOrThrow(_stmt, "peerPlatform")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfPairedAt: Int = getColumnIndexOrThrow(_stmt, "pairedAt")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revokedAt")
        val _columnIndexOfProofPutPending: Int = getColumnIndexOrThrow(_stmt, "proofPutPending")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _columnIndexOfRetiredAt: Int = getColumnIndexOrThrow(_stmt, "retiredAt")
        val _columnIndexOfRetireReason: Int = getColumnIndexOrThrow(_stmt, "retireReason")
        val _columnIndexOfProofTombstoned: Int = getColumnIndexOrThrow(_stmt, "proofTombstoned")
        val _result: TrustedPeerRow?
        if (_stmt.step()) {
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpPeerPublicSpkiBase64: String
          _tmpPeerPublicSpkiBase64 = _stmt.getText(_columnIndexOfPeerPublicSpkiBase64)
          val _tmpLtkWrapped: String
          _tmpLtkWrapped = _stmt.getText(_columnIndexOfLtkWrapped)
          val _tmpPeerPlatform: String
          _tmpPeerPlatform = _stmt.getText(_columnIndexOfPeerPlatform)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpPairedAt: Long
          _tmpPairedAt = _stmt.getLong(_columnIndexOfPairedAt)
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          val _tmpProofPutPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProofPutPending).toInt()
          _tmpProofPutPending = _tmp != 0
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          val _tmpRetiredAt: Long?
          if (_stmt.isNull(_columnIndexOfRetiredAt)) {
            _tmpRetiredAt = null
          } else {
            _tmpRetiredAt = _stmt.getLong(_columnIndexOfRetiredAt)
          }
          val _tmpRetireReason: String?
          if (_stmt.isNull(_columnIndexOfRetireReason)) {
            _tmpRetireReason = null
          } else {
            _tmpRetireReason = _stmt.getText(_columnIndexOfRetireReason)
          }
          val _tmpProofTombstoned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfProofTombstoned).toInt()
          _tmpProofTombstoned = _tmp_1 != 0
          _result = TrustedPeerRow(_tmpPeerDeviceId,_tmpPeerPublicSpkiBase64,_tmpLtkWrapped,_tmpPeerPlatform,_tmpDisplayName,_tmpExchangeId,_tmpPairedAt,_tmpRevokedAt,_tmpProofPutPending,_tmpProvenance,_tmpRetiredAt,_tmpRetireReason,_tmpProofTombstoned)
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
   * Observes the exchange ids of non-revoked rows for a peer as a Flow. createFlow re-runs the
   * query and emits a fresh list whenever trusted_peers_v2 is written, and it emits an empty list
   * when the peer is absent or revoked.
   */
  public override fun transportExchange(peerDeviceId: String): Flow<List<String>> {
    val _sql: String = "SELECT exchangeId FROM trusted_peers_v2 WHERE peerDeviceId = ? AND revokedAt IS NULL"
    // The table array lists what the Flow watches. Only writes to trusted_peers_v2 trigger a
    // re-query; writes to the pairing tables do not.
    return createFlow(__db, false, arrayOf("trusted_peers_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerDeviceId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so the value is read at index 0 without a name
          // lookup.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same observed query with the extra retiredAt IS NULL test. Retiring a peer via retireExact
   * makes this Flow emit an empty list, while transportExchange keeps emitting the exchange id.
   */
  public override fun newWorkExchange(peerDeviceId: String): Flow<List<String>> {
    val _sql: String = "SELECT exchangeId FROM trusted_peers_v2 WHERE peerDeviceId = ? AND revokedAt IS NULL AND retiredAt IS NULL"
    return createFlow(__db, false, arrayOf("trusted_peers_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerDeviceId)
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

  /**
   * Finds the acceptance stored for one exchange and one peer; both values must match, and null
   * means no such acceptance was recorded.
   */
  public override suspend fun acceptance(exchangeId: String, peerDeviceId: String): PairingAcceptanceRow? {
    val _sql: String = "SELECT * FROM pairing_acceptances_v2 WHERE exchangeId = ? AND peerDeviceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameters are bound in the order they appear in the SQL: exchangeId at position 1,
        // peerDeviceId at position 2.
        _stmt.bindText(_argIndex, exchangeId)
        _argIndex = 2
        _stmt.bindText(_argIndex, peerDeviceId)
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "peerPublicSpkiBase64")
        val _columnIndexOfRequestWire: Int = getColumnIndexOrThrow(_stmt, "requestWire")
        val _columnIndexOfResponseWire: Int = getColumnIndexOrThrow(_stmt, "responseWire")
        val _columnIndexOfAcceptedAt: Int = getColumnIndexOrThrow(_stmt, "acceptedAt")
        val _result: PairingAcceptanceRow?
        if (_stmt.step()) {
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpPeerPublicSpkiBase64: String
          _tmpPeerPublicSpkiBase64 = _stmt.getText(_columnIndexOfPeerPublicSpkiBase64)
          val _tmpRequestWire: String
          _tmpRequestWire = _stmt.getText(_columnIndexOfRequestWire)
          val _tmpResponseWire: String
          _tmpResponseWire = _stmt.getText(_columnIndexOfResponseWire)
          val _tmpAcceptedAt: Long
          _tmpAcceptedAt = _stmt.getLong(_columnIndexOfAcceptedAt)
          _result = PairingAcceptanceRow(_tmpExchangeId,_tmpPeerDeviceId,_tmpPeerPublicSpkiBase64,_tmpRequestWire,_tmpResponseWire,_tmpAcceptedAt)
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
   * Fetches one scanner intent by requestId, whether or not it has a response yet; null when the
   * id is unknown.
   */
  public override suspend fun scannerIntent(requestId: String): PairingScannerIntentRow? {
    val _sql: String = "SELECT * FROM pairing_scanner_intents_v2 WHERE requestId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, requestId)
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfScannerDeviceId: Int = getColumnIndexOrThrow(_stmt, "scannerDeviceId")
        val _columnIndexOfHostDeviceId: Int = getColumnIndexOrThrow(_stmt, "hostDeviceId")
        val _columnIndexOfHostPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "hostPublicSpkiBase64")
        val _columnIndexOfRequestWire: Int = getColumnIndexOrThrow(_stmt, "requestWire")
        val _columnIndexOfQrWrapped: Int = getColumnIndexOrThrow(_stmt, "qrWrapped")
        val _columnIndexOfResponseWire: Int = getColumnIndexOrThrow(_stmt, "responseWire")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: PairingScannerIntentRow?
        if (_stmt.step()) {
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpScannerDeviceId: String
          _tmpScannerDeviceId = _stmt.getText(_columnIndexOfScannerDeviceId)
          val _tmpHostDeviceId: String
          _tmpHostDeviceId = _stmt.getText(_columnIndexOfHostDeviceId)
          val _tmpHostPublicSpkiBase64: String
          _tmpHostPublicSpkiBase64 = _stmt.getText(_columnIndexOfHostPublicSpkiBase64)
          val _tmpRequestWire: String
          _tmpRequestWire = _stmt.getText(_columnIndexOfRequestWire)
          // qrWrapped and responseWire come back as null when stored as NULL, so a returned row
          // with a null responseWire is still pending.
          val _tmpQrWrapped: String?
          if (_stmt.isNull(_columnIndexOfQrWrapped)) {
            _tmpQrWrapped = null
          } else {
            _tmpQrWrapped = _stmt.getText(_columnIndexOfQrWrapped)
          }
          val _tmpResponseWire: String?
          if (_stmt.isNull(_columnIndexOfResponseWire)) {
            _tmpResponseWire = null
          } else {
            _tmpResponseWire = _stmt.getText(_columnIndexOfResponseWire)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = PairingScannerIntentRow(_tmpRequestId,_tmpExchangeId,_tmpScannerDeviceId,_tmpHostDeviceId,_tmpHostPublicSpkiBase64,_tmpRequestWire,_tmpQrWrapped,_tmpResponseWire,_tmpCreatedAt)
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
   * Finds an intent by exchange and host device. Only the first row the query yields is returned,
   * so if several intents share this pair, which one comes back is not fixed by the SQL.
   */
  public override suspend fun scannerIntentFor(exchangeId: String, hostDeviceId: String): PairingScannerIntentRow? {
    val _sql: String = "SELECT * FROM pairing_scanner_intents_v2 WHERE exchangeId = ? AND hostDeviceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, exchangeId)
        _argIndex = 2
        _stmt.bindText(_argIndex, hostDeviceId)
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfScannerDeviceId: Int = getColumnIndexOrThrow(_stmt, "scannerDeviceId")
        val _columnIndexOfHostDeviceId: Int = getColumnIndexOrThrow(_stmt, "hostDeviceId")
        val _columnIndexOfHostPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "hostPublicSpkiBase64")
        val _columnIndexOfRequestWire: Int = getColumnIndexOrThrow(_stmt, "requestWire")
        val _columnIndexOfQrWrapped: Int = getColumnIndexOrThrow(_stmt, "qrWrapped")
        val _columnIndexOfResponseWire: Int = getColumnIndexOrThrow(_stmt, "responseWire")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: PairingScannerIntentRow?
        if (_stmt.step()) {
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpScannerDeviceId: String
          _tmpScannerDeviceId = _stmt.getText(_columnIndexOfScannerDeviceId)
          val _tmpHostDeviceId: String
          _tmpHostDeviceId = _stmt.getText(_columnIndexOfHostDeviceId)
          val _tmpHostPublicSpkiBase64: String
          _tmpHostPublicSpkiBase64 = _stmt.getText(_columnIndexOfHostPublicSpkiBase64)
          val _tmpRequestWire: String
          _tmpRequestWire = _stmt.getText(_columnIndexOfRequestWire)
          val _tmpQrWrapped: String?
          if (_stmt.isNull(_columnIndexOfQrWrapped)) {
            _tmpQrWrapped = null
          } else {
            _tmpQrWrapped = _stmt.getText(_columnIndexOfQrWrapped)
          }
          val _tmpResponseWire: String?
          if (_stmt.isNull(_columnIndexOfResponseWire)) {
            _tmpResponseWire = null
          } else {
            _tmpResponseWire = _stmt.getText(_columnIndexOfResponseWire)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = PairingScannerIntentRow(_tmpRequestId,_tmpExchangeId,_tmpScannerDeviceId,_tmpHostDeviceId,_tmpHostPublicSpkiBase64,_tmpRequestWire,_tmpQrWrapped,_tmpResponseWire,_tmpCreatedAt)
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
   * Emits the number of peers that are neither revoked nor retired, re-counted on every change to
   * trusted_peers_v2. Example: rows A (active), B (retired) and C (revoked) give 1 here and 1 from
   * retiringCount.
   */
  public override fun newWorkCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM trusted_peers_v2 WHERE revokedAt IS NULL AND retiredAt IS NULL"
    return createFlow(__db, false, arrayOf("trusted_peers_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the else branch that falls back to 0 only
        // guards the shape of the read.
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as a Long and is narrowed to Int for the Flow's element type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of peers that have a retiredAt value but no revokedAt. Revoking a retiring
   * peer moves it out of this count, and it appears in no other count either.
   */
  public override fun retiringCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM trusted_peers_v2 WHERE retiredAt IS NOT NULL AND revokedAt IS NULL"
    return createFlow(__db, false, arrayOf("trusted_peers_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every non-revoked peer, retired or not, in one list with no ORDER BY, so the list order
   * is whatever SQLite produces; use transportPage when a stable order or bounded size is needed.
   */
  public override suspend fun transportPeers(): List<TrustedPeerRow> {
    val _sql: String = "SELECT * FROM trusted_peers_v2 WHERE revokedAt IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "peerPublicSpkiBase64")
        val _columnIndexOfLtkWrapped: Int = getColumnIndexOrThrow(_stmt, "ltkWrapped")
        val _columnIndexOfPeerPlatform: Int = getColumnIndexOrThrow(_stmt, "peerPlatform")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfPairedAt: Int = getColumnIndexOrThrow(_stmt, "pairedAt")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revokedAt")
        val _columnIndexOfProofPutPending: Int = getColumnIndexOrThrow(_stmt, "proofPutPending")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _columnIndexOfRetiredAt: Int = getColumnIndexOrThrow(_stmt, "retiredAt")
        val _columnIndexOfRetireReason: Int = getColumnIndexOrThrow(_stmt, "retireReason")
        val _columnIndexOfProofTombstoned: Int = getColumnIndexOrThrow(_stmt, "proofTombstoned")
        // The list starts empty and grows by one mapped row per successful step, so an empty table
        // yields an empty list rather than null.
        val _result: MutableList<TrustedPeerRow> = mutableListOf()
        // Each step advances to the next matching row and returns false after the last, ending the
        // loop.
        while (_stmt.step()) {
          val _item: TrustedPeerRow
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpPeerPublicSpkiBase64: String
          _tmpPeerPublicSpkiBase64 = _stmt.getText(_columnIndexOfPeerPublicSpkiBase64)
          val _tmpLtkWrapped: String
          _tmpLtkWrapped = _stmt.getText(_columnIndexOfLtkWrapped)
          val _tmpPeerPlatform: String
          _tmpPeerPlatform = _stmt.getText(_columnIndexOfPeerPlatform)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpPairedAt: Long
          _tmpPairedAt = _stmt.getLong(_columnIndexOfPairedAt)
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          val _tmpProofPutPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProofPutPending).toInt()
          _tmpProofPutPending = _tmp != 0
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          val _tmpRetiredAt: Long?
          if (_stmt.isNull(_columnIndexOfRetiredAt)) {
            _tmpRetiredAt = null
          } else {
            _tmpRetiredAt = _stmt.getLong(_columnIndexOfRetiredAt)
          }
          val _tmpRetireReason: String?
          if (_stmt.isNull(_columnIndexOfRetireReason)) {
            _tmpRetireReason = null
          } else {
            _tmpRetireReason = _stmt.getText(_columnIndexOfRetireReason)
          }
          val _tmpProofTombstoned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfProofTombstoned).toInt()
          _tmpProofTombstoned = _tmp_1 != 0
          _item = TrustedPeerRow(_tmpPeerDeviceId,_tmpPeerPublicSpkiBase64,_tmpLtkWrapped,_tmpPeerPlatform,_tmpDisplayName,_tmpExchangeId,_tmpPairedAt,_tmpRevokedAt,_tmpProofPutPending,_tmpProvenance,_tmpRetiredAt,_tmpRetireReason,_tmpProofTombstoned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every peer that is neither revoked nor retired, with the same unordered, unbounded read
   * as transportPeers.
   */
  public override suspend fun newWorkPeers(): List<TrustedPeerRow> {
    val _sql: String = "SELECT * FROM trusted_peers_v2 WHERE revokedAt IS NULL AND retiredAt IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "peerPublicSpkiBase64")
        val _columnIndexOfLtkWrapped: Int = getColumnIndexOrThrow(_stmt, "ltkWrapped")
        val _columnIndexOfPeerPlatform: Int = getColumnIndexOrThrow(_stmt, "peerPlatform")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfPairedAt: Int = getColumnIndexOrThrow(_stmt, "pairedAt")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revokedAt")
        val _columnIndexOfProofPutPending: Int = getColumnIndexOrThrow(_stmt, "proofPutPending")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _columnIndexOfRetiredAt: Int = getColumnIndexOrThrow(_stmt, "retiredAt")
        val _columnIndexOfRetireReason: Int = getColumnIndexOrThrow(_stmt, "retireReason")
        val _columnIndexOfProofTombstoned: Int = getColumnIndexOrThrow(_stmt, "proofTombstoned")
        val _result: MutableList<TrustedPeerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrustedPeerRow
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpPeerPublicSpkiBase64: String
          _tmpPeerPublicSpkiBase64 = _stmt.getText(_columnIndexOfPeerPublicSpkiBase64)
          val _tmpLtkWrapped: String
          _tmpLtkWrapped = _stmt.getText(_columnIndexOfLtkWrapped)
          val _tmpPeerPlatform: String
          _tmpPeerPlatform = _stmt.getText(_columnIndexOfPeerPlatform)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpPairedAt: Long
          _tmpPairedAt = _stmt.getLong(_columnIndexOfPairedAt)
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          val _tmpProofPutPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProofPutPending).toInt()
          _tmpProofPutPending = _tmp != 0
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          val _tmpRetiredAt: Long?
          if (_stmt.isNull(_columnIndexOfRetiredAt)) {
            _tmpRetiredAt = null
          } else {
            _tmpRetiredAt = _stmt.getLong(_columnIndexOfRetiredAt)
          }
          val _tmpRetireReason: String?
          if (_stmt.isNull(_columnIndexOfRetireReason)) {
            _tmpRetireReason = null
          } else {
            _tmpRetireReason = _stmt.getText(_columnIndexOfRetireReason)
          }
          val _tmpProofTombstoned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfProofTombstoned).toInt()
          _tmpProofTombstoned = _tmp_1 != 0
          _item = TrustedPeerRow(_tmpPeerDeviceId,_tmpPeerPublicSpkiBase64,_tmpLtkWrapped,_tmpPeerPlatform,_tmpDisplayName,_tmpExchangeId,_tmpPairedAt,_tmpRevokedAt,_tmpProofPutPending,_tmpProvenance,_tmpRetiredAt,_tmpRetireReason,_tmpProofTombstoned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every retired peer that is not yet revoked. The filters are the same as retiringCount,
   * so the list size matches the count emitted at the same moment.
   */
  public override suspend fun retiringPeers(): List<TrustedPeerRow> {
    val _sql: String = "SELECT * FROM trusted_peers_v2 WHERE retiredAt IS NOT NULL AND revokedAt IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "peerPublicSpkiBase64")
        val _columnIndexOfLtkWrapped: Int = getColumnIndexOrThrow(_stmt, "ltkWrapped")
        val _columnIndexOfPeerPlatform: Int = getColumnIndexOrThrow(_stmt, "peerPlatform")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfPairedAt: Int = getColumnIndexOrThrow(_stmt, "pairedAt")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revokedAt")
        val _columnIndexOfProofPutPending: Int = getColumnIndexOrThrow(_stmt, "proofPutPending")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _columnIndexOfRetiredAt: Int = getColumnIndexOrThrow(_stmt, "retiredAt")
        val _columnIndexOfRetireReason: Int = getColumnIndexOrThrow(_stmt, "retireReason")
        val _columnIndexOfProofTombstoned: Int = getColumnIndexOrThrow(_stmt, "proofTombstoned")
        val _result: MutableList<TrustedPeerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrustedPeerRow
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpPeerPublicSpkiBase64: String
          _tmpPeerPublicSpkiBase64 = _stmt.getText(_columnIndexOfPeerPublicSpkiBase64)
          val _tmpLtkWrapped: String
          _tmpLtkWrapped = _stmt.getText(_columnIndexOfLtkWrapped)
          val _tmpPeerPlatform: String
          _tmpPeerPlatform = _stmt.getText(_columnIndexOfPeerPlatform)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpPairedAt: Long
          _tmpPairedAt = _stmt.getLong(_columnIndexOfPairedAt)
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          val _tmpProofPutPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProofPutPending).toInt()
          _tmpProofPutPending = _tmp != 0
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          val _tmpRetiredAt: Long?
          if (_stmt.isNull(_columnIndexOfRetiredAt)) {
            _tmpRetiredAt = null
          } else {
            _tmpRetiredAt = _stmt.getLong(_columnIndexOfRetiredAt)
          }
          val _tmpRetireReason: String?
          if (_stmt.isNull(_columnIndexOfRetireReason)) {
            _tmpRetireReason = null
          } else {
            _tmpRetireReason = _stmt.getText(_columnIndexOfRetireReason)
          }
          val _tmpProofTombstoned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfProofTombstoned).toInt()
          _tmpProofTombstoned = _tmp_1 != 0
          _item = TrustedPeerRow(_tmpPeerDeviceId,_tmpPeerPublicSpkiBase64,_tmpLtkWrapped,_tmpPeerPlatform,_tmpDisplayName,_tmpExchangeId,_tmpPairedAt,_tmpRevokedAt,_tmpProofPutPending,_tmpProvenance,_tmpRetiredAt,_tmpRetireReason,_tmpProofTombstoned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset page of pending intents: those with a NULL responseWire and a requestId sorting after
   * the cursor, in ascending requestId order, at most limit rows. Example: pending ids r1, r2, r3
   * with after r0 and limit 2 give r1 and r2; calling again with after r2 gives r3, and after r3
   * gives an empty page.
   */
  public override suspend fun pendingScannerIntents(after: String, limit: Int): List<PairingScannerIntentRow> {
    val _sql: String = "SELECT * FROM pairing_scanner_intents_v2 WHERE responseWire IS NULL AND requestId > ? ORDER BY requestId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The cursor is compared as text with SQLite's ordering for the column, so the caller
        // should pass the last requestId of the previous page unchanged.
        _stmt.bindText(_argIndex, after)
        _argIndex = 2
        // limit is bound as an integer; 0 returns an empty list, and SQLite treats a negative
        // LIMIT as no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfScannerDeviceId: Int = getColumnIndexOrThrow(_stmt, "scannerDeviceId")
        val _columnIndexOfHostDeviceId: Int = getColumnIndexOrThrow(_stmt, "hostDeviceId")
        val _columnIndexOfHostPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "hostPublicSpkiBase64")
        val _columnIndexOfRequestWire: Int = getColumnIndexOrThrow(_stmt, "requestWire")
        val _columnIndexOfQrWrapped: Int = getColumnIndexOrThrow(_stmt, "qrWrapped")
        val _columnIndexOfResponseWire: Int = getColumnIndexOrThrow(_stmt, "responseWire")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<PairingScannerIntentRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: PairingScannerIntentRow
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpScannerDeviceId: String
          _tmpScannerDeviceId = _stmt.getText(_columnIndexOfScannerDeviceId)
          val _tmpHostDeviceId: String
          _tmpHostDeviceId = _stmt.getText(_columnIndexOfHostDeviceId)
          val _tmpHostPublicSpkiBase64: String
          _tmpHostPublicSpkiBase64 = _stmt.getText(_columnIndexOfHostPublicSpkiBase64)
          val _tmpRequestWire: String
          _tmpRequestWire = _stmt.getText(_columnIndexOfRequestWire)
          val _tmpQrWrapped: String?
          if (_stmt.isNull(_columnIndexOfQrWrapped)) {
            _tmpQrWrapped = null
          } else {
            _tmpQrWrapped = _stmt.getText(_columnIndexOfQrWrapped)
          }
          val _tmpResponseWire: String?
          if (_stmt.isNull(_columnIndexOfResponseWire)) {
            _tmpResponseWire = null
          } else {
            _tmpResponseWire = _stmt.getText(_columnIndexOfResponseWire)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = PairingScannerIntentRow(_tmpRequestId,_tmpExchangeId,_tmpScannerDeviceId,_tmpHostDeviceId,_tmpHostPublicSpkiBase64,_tmpRequestWire,_tmpQrWrapped,_tmpResponseWire,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset page over non-revoked peers ordered by peerDeviceId, returning rows strictly after the
   * cursor. A peer revoked between two page calls drops out of later pages, but pages already
   * returned are not revisited.
   */
  public override suspend fun transportPage(after: String, limit: Int): List<TrustedPeerRow> {
    val _sql: String = "SELECT * FROM trusted_peers_v2 WHERE revokedAt IS NULL AND peerDeviceId > ? ORDER BY peerDeviceId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Pass the peerDeviceId of the last row of the previous page; the strict > comparison
        // keeps that row from being returned twice.
        _stmt.bindText(_argIndex, after)
        _argIndex = 2
        // The limit caps the page size; a page shorter than limit means the walk has reached the
        // end.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "peerPublicSpkiBase64")
        val _columnIndexOfLtkWrapped: Int = getColumnIndexOrThrow(_stmt, "ltkWrapped")
        val _columnIndexOfPeerPlatform: Int = getColumnIndexOrThrow(_stmt, "peerPlatform")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfPairedAt: Int = getColumnIndexOrThrow(_stmt, "pairedAt")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revokedAt")
        val _columnIndexOfProofPutPending: Int = getColumnIndexOrThrow(_stmt, "proofPutPending")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _columnIndexOfRetiredAt: Int = getColumnIndexOrThrow(_stmt, "retiredAt")
        val _columnIndexOfRetireReason: Int = getColumnIndexOrThrow(_stmt, "retireReason")
        val _columnIndexOfProofTombstoned: Int = getColumnIndexOrThrow(_stmt, "proofTombstoned")
        val _result: MutableList<TrustedPeerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrustedPeerRow
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpPeerPublicSpkiBase64: String
          _tmpPeerPublicSpkiBase64 = _stmt.getText(_columnIndexOfPeerPublicSpkiBase64)
          val _tmpLtkWrapped: String
          _tmpLtkWrapped = _stmt.getText(_columnIndexOfLtkWrapped)
          val _tmpPeerPlatform: String
          _tmpPeerPlatform = _stmt.getText(_columnIndexOfPeerPlatform)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpPairedAt: Long
          _tmpPairedAt = _stmt.getLong(_columnIndexOfPairedAt)
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          val _tmpProofPutPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProofPutPending).toInt()
          _tmpProofPutPending = _tmp != 0
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          val _tmpRetiredAt: Long?
          if (_stmt.isNull(_columnIndexOfRetiredAt)) {
            _tmpRetiredAt = null
          } else {
            _tmpRetiredAt = _stmt.getLong(_columnIndexOfRetiredAt)
          }
          val _tmpRetireReason: String?
          if (_stmt.isNull(_columnIndexOfRetireReason)) {
            _tmpRetireReason = null
          } else {
            _tmpRetireReason = _stmt.getText(_columnIndexOfRetireReason)
          }
          val _tmpProofTombstoned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfProofTombstoned).toInt()
          _tmpProofTombstoned = _tmp_1 != 0
          _item = TrustedPeerRow(_tmpPeerDeviceId,_tmpPeerPublicSpkiBase64,_tmpLtkWrapped,_tmpPeerPlatform,_tmpDisplayName,_tmpExchangeId,_tmpPairedAt,_tmpRevokedAt,_tmpProofPutPending,_tmpProvenance,_tmpRetiredAt,_tmpRetireReason,_tmpProofTombstoned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same paging scheme as transportPage, restricted to peers that are neither revoked nor retired;
   * retiring a peer during the walk removes it from pages not yet fetched.
   */
  public override suspend fun newWorkPage(after: String, limit: Int): List<TrustedPeerRow> {
    val _sql: String = "SELECT * FROM trusted_peers_v2 WHERE revokedAt IS NULL AND retiredAt IS NULL AND peerDeviceId > ? ORDER BY peerDeviceId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, after)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "peerPublicSpkiBase64")
        val _columnIndexOfLtkWrapped: Int = getColumnIndexOrThrow(_stmt, "ltkWrapped")
        val _columnIndexOfPeerPlatform: Int = getColumnIndexOrThrow(_stmt, "peerPlatform")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfPairedAt: Int = getColumnIndexOrThrow(_stmt, "pairedAt")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revokedAt")
        val _columnIndexOfProofPutPending: Int = getColumnIndexOrThrow(_stmt, "proofPutPending")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _columnIndexOfRetiredAt: Int = getColumnIndexOrThrow(_stmt, "retiredAt")
        val _columnIndexOfRetireReason: Int = getColumnIndexOrThrow(_stmt, "retireReason")
        val _columnIndexOfProofTombstoned: Int = getColumnIndexOrThrow(_stmt, "proofTombstoned")
        val _result: MutableList<TrustedPeerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrustedPeerRow
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpPeerPublicSpkiBase64: String
          _tmpPeerPublicSpkiBase64 = _stmt.getText(_columnIndexOfPeerPublicSpkiBase64)
          val _tmpLtkWrapped: String
          _tmpLtkWrapped = _stmt.getText(_columnIndexOfLtkWrapped)
          val _tmpPeerPlatform: String
          _tmpPeerPlatform = _stmt.getText(_columnIndexOfPeerPlatform)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpPairedAt: Long
          _tmpPairedAt = _stmt.getLong(_columnIndexOfPairedAt)
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          val _tmpProofPutPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProofPutPending).toInt()
          _tmpProofPutPending = _tmp != 0
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          val _tmpRetiredAt: Long?
          if (_stmt.isNull(_columnIndexOfRetiredAt)) {
            _tmpRetiredAt = null
          } else {
            _tmpRetiredAt = _stmt.getLong(_columnIndexOfRetiredAt)
          }
          val _tmpRetireReason: String?
          if (_stmt.isNull(_columnIndexOfRetireReason)) {
            _tmpRetireReason = null
          } else {
            _tmpRetireReason = _stmt.getText(_columnIndexOfRetireReason)
          }
          val _tmpProofTombstoned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfProofTombstoned).toInt()
          _tmpProofTombstoned = _tmp_1 != 0
          _item = TrustedPeerRow(_tmpPeerDeviceId,_tmpPeerPublicSpkiBase64,_tmpLtkWrapped,_tmpPeerPlatform,_tmpDisplayName,_tmpExchangeId,_tmpPairedAt,_tmpRevokedAt,_tmpProofPutPending,_tmpProvenance,_tmpRetiredAt,_tmpRetireReason,_tmpProofTombstoned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same paging scheme over retired but not revoked peers, matching the filter of retiringPeers
   * and retiringCount.
   */
  public override suspend fun retiringPage(after: String, limit: Int): List<TrustedPeerRow> {
    val _sql: String = "SELECT * FROM trusted_peers_v2 WHERE retiredAt IS NOT NULL AND revokedAt IS NULL AND peerDeviceId > ? ORDER BY peerDeviceId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, after)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfPeerDeviceId: Int = getColumnIndexOrThrow(_stmt, "peerDeviceId")
        val _columnIndexOfPeerPublicSpkiBase64: Int = getColumnIndexOrThrow(_stmt, "peerPublicSpkiBase64")
        val _columnIndexOfLtkWrapped: Int = getColumnIndexOrThrow(_stmt, "ltkWrapped")
        val _columnIndexOfPeerPlatform: Int = getColumnIndexOrThrow(_stmt, "peerPlatform")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfPairedAt: Int = getColumnIndexOrThrow(_stmt, "pairedAt")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revokedAt")
        val _columnIndexOfProofPutPending: Int = getColumnIndexOrThrow(_stmt, "proofPutPending")
        val _columnIndexOfProvenance: Int = getColumnIndexOrThrow(_stmt, "provenance")
        val _columnIndexOfRetiredAt: Int = getColumnIndexOrThrow(_stmt, "retiredAt")
        val _columnIndexOfRetireReason: Int = getColumnIndexOrThrow(_stmt, "retireReason")
        val _columnIndexOfProofTombstoned: Int = getColumnIndexOrThrow(_stmt, "proofTombstoned")
        val _result: MutableList<TrustedPeerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrustedPeerRow
          val _tmpPeerDeviceId: String
          _tmpPeerDeviceId = _stmt.getText(_columnIndexOfPeerDeviceId)
          val _tmpPeerPublicSpkiBase64: String
          _tmpPeerPublicSpkiBase64 = _stmt.getText(_columnIndexOfPeerPublicSpkiBase64)
          val _tmpLtkWrapped: String
          _tmpLtkWrapped = _stmt.getText(_columnIndexOfLtkWrapped)
          val _tmpPeerPlatform: String
          _tmpPeerPlatform = _stmt.getText(_columnIndexOfPeerPlatform)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpPairedAt: Long
          _tmpPairedAt = _stmt.getLong(_columnIndexOfPairedAt)
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          val _tmpProofPutPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfProofPutPending).toInt()
          _tmpProofPutPending = _tmp != 0
          val _tmpProvenance: String
          _tmpProvenance = _stmt.getText(_columnIndexOfProvenance)
          val _tmpRetiredAt: Long?
          if (_stmt.isNull(_columnIndexOfRetiredAt)) {
            _tmpRetiredAt = null
          } else {
            _tmpRetiredAt = _stmt.getLong(_columnIndexOfRetiredAt)
          }
          val _tmpRetireReason: String?
          if (_stmt.isNull(_columnIndexOfRetireReason)) {
            _tmpRetireReason = null
          } else {
            _tmpRetireReason = _stmt.getText(_columnIndexOfRetireReason)
          }
          val _tmpProofTombstoned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfProofTombstoned).toInt()
          _tmpProofTombstoned = _tmp_1 != 0
          _item = TrustedPeerRow(_tmpPeerDeviceId,_tmpPeerPublicSpkiBase64,_tmpLtkWrapped,_tmpPeerPlatform,_tmpDisplayName,_tmpExchangeId,_tmpPairedAt,_tmpRevokedAt,_tmpProofPutPending,_tmpProvenance,_tmpRetiredAt,_tmpRetireReason,_tmpProofTombstoned)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes an intent only while it is still pending. It returns 1 when a row was removed and 0
   * when the id is unknown or a responseWire has already been stored, so an answered intent cannot
   * be removed by this call.
   */
  public override suspend fun deletePendingScannerIntent(requestId: String): Int {
    val _sql: String = "DELETE FROM pairing_scanner_intents_v2 WHERE requestId = ? AND responseWire IS NULL"
    // Writes run in a transaction on a writable connection, like the adapter-based writes above.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, requestId)
        // A single step executes the DELETE; there are no result rows to read.
        _stmt.step()
        // Reads the connection's count of rows changed by the statement just executed, which
        // becomes the method's Int result.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Retires the peer row only if it still holds this exchange and is neither revoked nor retired.
   * It returns the number of rows changed, so 0 tells the caller that the peer was missing, had
   * another exchange, or was already revoked or retired.
   */
  public override suspend fun retireExact(
    peerDeviceId: String,
    exchangeId: String,
    at: Long,
    reason: String,
    tombstoned: Boolean,
  ): Int {
    // proofTombstoned = (proofTombstoned OR ?) never clears the flag: stored 0 with tombstoned
    // true becomes 1, stored 1 with false stays 1. The retiredAt IS NULL guard means a second call
    // changes nothing and keeps the first time and reason.
    val _sql: String = "UPDATE trusted_peers_v2 SET retiredAt = ?, retireReason = ?, proofTombstoned = (proofTombstoned OR ?) WHERE peerDeviceId = ? AND exchangeId = ? AND revokedAt IS NULL AND retiredAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameter order follows the SQL text: the three SET values at positions 1 to 3, then the
        // two WHERE keys at 4 and 5.
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, reason)
        _argIndex = 3
        // The Kotlin boolean is bound as 1 or 0 so SQLite's OR works on integers and yields 1 or 0
        // back into the column.
        val _tmp: Int = if (tombstoned) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        _stmt.bindText(_argIndex, peerDeviceId)
        _argIndex = 5
        _stmt.bindText(_argIndex, exchangeId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the tombstone flag and clears the pending flag together on a non-revoked row with this
   * exchange, retired or not. SQLite counts a matched row as changed even when its values were
   * already 1 and 0, so a repeat call still returns 1.
   */
  public override suspend fun markProofTombstoned(peerDeviceId: String, exchangeId: String): Int {
    val _sql: String = "UPDATE trusted_peers_v2 SET proofTombstoned = 1, proofPutPending = 0 WHERE peerDeviceId = ? AND exchangeId = ? AND revokedAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, peerDeviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, exchangeId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Revokes the peer only while it holds this exchange and is not already revoked. The first
   * revocation time is kept, because a later call matches no row and returns 0.
   */
  public override suspend fun revokeExact(
    peerDeviceId: String,
    exchangeId: String,
    at: Long,
  ): Int {
    // After this update the row is excluded from every transport, new-work and retiring query and
    // count, and it stays visible only through byId.
    val _sql: String = "UPDATE trusted_peers_v2 SET revokedAt = ? WHERE peerDeviceId = ? AND exchangeId = ? AND revokedAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, peerDeviceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, exchangeId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Revokes the peer's row whatever exchange it holds, still only if not yet revoked; the return
   * value is the number of rows changed, 0 when the peer is unknown or already revoked.
   */
  public override suspend fun revoke(peerDeviceId: String, at: Long): Int {
    val _sql: String = "UPDATE trusted_peers_v2 SET revokedAt = ? WHERE peerDeviceId = ? AND revokedAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, peerDeviceId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports an empty list of type converter classes for Room; every column here is handled as
     * plain text, integer or boolean, with no converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
