/*
 * Stores and reads per-owner pairing, withdrawal, camera-access and pending-join state in SQLite
 * through Room, turning each DAO call into one adapter call or one prepared statement. The init
 * block builds the insert and upsert adapters once, and the write methods reuse them on every
 * call; each upsert tries an INSERT and falls back to an UPDATE matched on the same key columns.
 * Every write runs through performSuspending as a non-read-only transaction, every read as a
 * read-only call without a transaction, and each statement a method prepares is closed in a
 * finally block. Withdrawals act as a counter pair: bumpWithdrawal raises epoch, applyWithdrawal
 * raises appliedEpoch toward it, and a row is pending while epoch exceeds appliedEpoch. Booleans
 * are stored as the integers 1 and 0 and read back as true for any non-zero value.
 */
package video.pose.app.interval

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("SUSPICIOUS_VALS_OR_VARS_LAMBDA", "UNCHECKED_CAST", "LocalVariableName", 
          "REDUNDANT_PROJECTION", "UNUSED")
/**
 * Implements ChannelDao on top of the given RoomDatabase; the adapters are created once per
 * instance in init and shared by all later calls, so they must not hold per-call state.
 */
internal class ChannelDao_Impl(
  private val __db: RoomDatabase,
) : ChannelDao {
  /**
   * Plain insert adapter for admission epochs; its INSERT OR IGNORE makes a second insert for an
   * existing key a silent no-op instead of an error.
   */
  private val __insertAdapterOfIssuerAdmissionEpochRow: EntityInsertAdapter<IssuerAdmissionEpochRow>

  /**
   * Insert adapter for pairing offers; unlike the admission adapter it uses OR ABORT, so a
   * duplicate key throws.
   */
  private val __insertAdapterOfChatPairingOfferRow: EntityInsertAdapter<ChatPairingOfferRow>

  /**
   * Upsert adapter for withdrawals, matched on the (owner, peer) pair by its UPDATE half.
   */
  private val __upsertAdapterOfIssuerWithdrawalRow: EntityUpsertAdapter<IssuerWithdrawalRow>

  /**
   * Upsert adapter for the per-owner offers metadata row, matched on owner.
   */
  private val __upsertAdapterOfChatPairingOffersMetaRow: EntityUpsertAdapter<ChatPairingOffersMetaRow>

  /**
   * Upsert adapter for the per-owner reconcile cursor row, matched on owner.
   */
  private val __upsertAdapterOfPairingReconcileCursorRow: EntityUpsertAdapter<PairingReconcileCursorRow>

  /**
   * Upsert adapter for the per-owner camera access row, matched on owner.
   */
  private val __upsertAdapterOfCameraAccessRow: EntityUpsertAdapter<CameraAccessRow>

  /**
   * Upsert adapter for the per-owner pending join row, matched on owner, so each owner holds at
   * most one pending join at a time.
   */
  private val __upsertAdapterOfPendingJoinRow: EntityUpsertAdapter<PendingJoinRow>
  init {
    this.__insertAdapterOfIssuerAdmissionEpochRow = object : EntityInsertAdapter<IssuerAdmissionEpochRow>() {
      // OR IGNORE keeps the first row stored for a key; a later insert with a different
      // issuerDeviceId or acceptedEpoch for the same key does not overwrite it.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `issuer_admission_epochs_v1` (`cameraId`,`sessionId`,`runId`,`issuerDeviceId`,`acceptedEpoch`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: IssuerAdmissionEpochRow) {
        statement.bindText(1, entity.cameraId)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.runId)
        statement.bindText(4, entity.issuerDeviceId)
        // Parameter positions follow the column list in the query string; reordering either side
        // without the other stores values in the wrong columns.
        statement.bindLong(5, entity.acceptedEpoch)
      }
    }
    this.__insertAdapterOfChatPairingOfferRow = object : EntityInsertAdapter<ChatPairingOfferRow>() {
      // OR ABORT aborts the statement on a key conflict and throws, which, inside the write
      // transaction, also discards the other rows of the same batch.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `chat_pairing_offers_v1` (`owner`,`exchangeId`,`peer`,`host`,`qrWrapped`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatPairingOfferRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.exchangeId)
        statement.bindText(3, entity.peer)
        // SQLite has no boolean type, so host is written as 1 for true and 0 for false; offers and
        // offerHeld rely on this encoding.
        val _tmp: Int = if (entity.host) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.qrWrapped)
      }
    }
    // The upsert pairs an INSERT with an UPDATE: Room runs the insert first and, on a unique-key
    // conflict, runs the update for the same entity instead.
    this.__upsertAdapterOfIssuerWithdrawalRow = EntityUpsertAdapter<IssuerWithdrawalRow>(
      object : EntityInsertAdapter<IssuerWithdrawalRow>() {
        protected override fun createQuery(): String = "INSERT INTO `issuer_withdrawals_v1` (`owner`,`peer`,`epoch`,`appliedEpoch`) VALUES (?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: IssuerWithdrawalRow) {
          statement.bindText(1, entity.owner)
          statement.bindText(2, entity.peer)
          statement.bindLong(3, entity.epoch)
          statement.bindLong(4, entity.appliedEpoch)
        }
      },
      object : EntityDeleteOrUpdateAdapter<IssuerWithdrawalRow>() {
        // The UPDATE rewrites owner and peer to the values it matches on, so the key never
        // changes; only epoch and appliedEpoch actually move.
        protected override fun createQuery(): String = "UPDATE `issuer_withdrawals_v1` SET `owner` = ?,`peer` = ?,`epoch` = ?,`appliedEpoch` = ? WHERE `owner` = ? AND `peer` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: IssuerWithdrawalRow) {
          statement.bindText(1, entity.owner)
          statement.bindText(2, entity.peer)
          statement.bindLong(3, entity.epoch)
          statement.bindLong(4, entity.appliedEpoch)
          // Parameters 5 and 6 repeat owner and peer for the WHERE clause, after the four SET
          // values.
          statement.bindText(5, entity.owner)
          statement.bindText(6, entity.peer)
        }
      },
    )
    // Upsert for the offers metadata; the UPDATE half matches on owner alone, so each owner has
    // one metadata row that is replaced whole.
    this.__upsertAdapterOfChatPairingOffersMetaRow = EntityUpsertAdapter<ChatPairingOffersMetaRow>(
      object : EntityInsertAdapter<ChatPairingOffersMetaRow>() {
        protected override fun createQuery(): String = "INSERT INTO `chat_pairing_offers_meta_v1` (`owner`,`version`,`fetchedAt`,`authoritative`) VALUES (?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: ChatPairingOffersMetaRow) {
          statement.bindText(1, entity.owner)
          statement.bindLong(2, entity.version)
          statement.bindLong(3, entity.fetchedAt)
          // authoritative is stored as 1 or 0; offerHeld filters on the stored value 1.
          val _tmp: Int = if (entity.authoritative) 1 else 0
          statement.bindLong(4, _tmp.toLong())
        }
      },
      object : EntityDeleteOrUpdateAdapter<ChatPairingOffersMetaRow>() {
        protected override fun createQuery(): String = "UPDATE `chat_pairing_offers_meta_v1` SET `owner` = ?,`version` = ?,`fetchedAt` = ?,`authoritative` = ? WHERE `owner` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: ChatPairingOffersMetaRow) {
          statement.bindText(1, entity.owner)
          statement.bindLong(2, entity.version)
          statement.bindLong(3, entity.fetchedAt)
          val _tmp: Int = if (entity.authoritative) 1 else 0
          statement.bindLong(4, _tmp.toLong())
          statement.bindText(5, entity.owner)
        }
      },
    )
    // Upsert for the reconcile cursors; the three cursor strings are always written together, so a
    // caller changing one must pass the other two unchanged.
    this.__upsertAdapterOfPairingReconcileCursorRow = EntityUpsertAdapter<PairingReconcileCursorRow>(
      object : EntityInsertAdapter<PairingReconcileCursorRow>() {
        protected override fun createQuery(): String = "INSERT INTO `pairing_reconcile_cursor_v1` (`owner`,`peerCursor`,`intentCursor`,`offerCursor`) VALUES (?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: PairingReconcileCursorRow) {
          statement.bindText(1, entity.owner)
          statement.bindText(2, entity.peerCursor)
          statement.bindText(3, entity.intentCursor)
          statement.bindText(4, entity.offerCursor)
        }
      },
      object : EntityDeleteOrUpdateAdapter<PairingReconcileCursorRow>() {
        protected override fun createQuery(): String = "UPDATE `pairing_reconcile_cursor_v1` SET `owner` = ?,`peerCursor` = ?,`intentCursor` = ?,`offerCursor` = ? WHERE `owner` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: PairingReconcileCursorRow) {
          statement.bindText(1, entity.owner)
          statement.bindText(2, entity.peerCursor)
          statement.bindText(3, entity.intentCursor)
          statement.bindText(4, entity.offerCursor)
          statement.bindText(5, entity.owner)
        }
      },
    )
    // Upsert for camera access; every column including revision, dirty and retryAtMs is
    // overwritten from the entity, with no comparison against the stored revision.
    this.__upsertAdapterOfCameraAccessRow = EntityUpsertAdapter<CameraAccessRow>(
      object : EntityInsertAdapter<CameraAccessRow>() {
        protected override fun createQuery(): String = "INSERT INTO `camera_access_v1` (`owner`,`mode`,`allowedJson`,`revision`,`dirty`,`retryAtMs`) VALUES (?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: CameraAccessRow) {
          statement.bindText(1, entity.owner)
          statement.bindText(2, entity.mode)
          statement.bindText(3, entity.allowedJson)
          statement.bindLong(4, entity.revision)
          // dirty is stored as 1 or 0 and decoded as non-zero in cameraAccess.
          val _tmp: Int = if (entity.dirty) 1 else 0
          statement.bindLong(5, _tmp.toLong())
          statement.bindLong(6, entity.retryAtMs)
        }
      },
      object : EntityDeleteOrUpdateAdapter<CameraAccessRow>() {
        protected override fun createQuery(): String = "UPDATE `camera_access_v1` SET `owner` = ?,`mode` = ?,`allowedJson` = ?,`revision` = ?,`dirty` = ?,`retryAtMs` = ? WHERE `owner` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: CameraAccessRow) {
          statement.bindText(1, entity.owner)
          statement.bindText(2, entity.mode)
          statement.bindText(3, entity.allowedJson)
          statement.bindLong(4, entity.revision)
          val _tmp: Int = if (entity.dirty) 1 else 0
          statement.bindLong(5, _tmp.toLong())
          statement.bindLong(6, entity.retryAtMs)
          statement.bindText(7, entity.owner)
        }
      },
    )
    // Upsert for the pending join; a second put for the same owner replaces kind, value, channel,
    // name and createdAt of the first.
    this.__upsertAdapterOfPendingJoinRow = EntityUpsertAdapter<PendingJoinRow>(
      object : EntityInsertAdapter<PendingJoinRow>() {
        protected override fun createQuery(): String = "INSERT INTO `pending_join_v1` (`owner`,`kind`,`value`,`channel`,`name`,`createdAt`) VALUES (?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: PendingJoinRow) {
          statement.bindText(1, entity.owner)
          statement.bindText(2, entity.kind)
          statement.bindText(3, entity.value)
          // channel and name are nullable, so a null value is bound as SQL NULL rather than as
          // text; pendingJoin checks isNull before reading them back.
          val _tmpChannel: String? = entity.channel
          if (_tmpChannel == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpChannel)
          }
          val _tmpName: String? = entity.name
          if (_tmpName == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpName)
          }
          statement.bindLong(6, entity.createdAt)
        }
      },
      object : EntityDeleteOrUpdateAdapter<PendingJoinRow>() {
        protected override fun createQuery(): String = "UPDATE `pending_join_v1` SET `owner` = ?,`kind` = ?,`value` = ?,`channel` = ?,`name` = ?,`createdAt` = ? WHERE `owner` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: PendingJoinRow) {
          statement.bindText(1, entity.owner)
          statement.bindText(2, entity.kind)
          statement.bindText(3, entity.value)
          val _tmpChannel: String? = entity.channel
          if (_tmpChannel == null) {
            statement.bindNull(4)
          } else {
            statement.bindText(4, _tmpChannel)
          }
          val _tmpName: String? = entity.name
          if (_tmpName == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpName)
          }
          statement.bindLong(6, entity.createdAt)
          // Parameter 7 is the owner for the WHERE clause, after the six SET values.
          statement.bindText(7, entity.owner)
        }
      },
    )
  }

  /**
   * Returns the new row id, or -1 when OR IGNORE skipped the insert because the key already
   * existed, which lets callers tell a first admission from a repeat.
   */
  public override suspend fun insertAdmissionEpoch(row: IssuerAdmissionEpochRow): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfIssuerAdmissionEpochRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Inserts the whole list in one transaction; a duplicate offer key throws and leaves none of the
   * list stored.
   */
  public override suspend fun insertOffers(rows: List<ChatPairingOfferRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatPairingOfferRow.insert(_connection, rows)
  }

  /**
   * Writes epoch and appliedEpoch exactly as given, bypassing the increment and clamping rules of
   * bumpWithdrawal and applyWithdrawal.
   */
  public override suspend fun upsertWithdrawal(row: IssuerWithdrawalRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfIssuerWithdrawalRow.upsert(_connection, row)
  }

  /**
   * Creates or replaces the owner's offers metadata row.
   */
  public override suspend fun upsertOffersMeta(row: ChatPairingOffersMetaRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfChatPairingOffersMetaRow.upsert(_connection, row)
  }

  /**
   * Creates or replaces the owner's reconcile cursor row.
   */
  public override suspend fun upsertCursor(row: PairingReconcileCursorRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPairingReconcileCursorRow.upsert(_connection, row)
  }

  /**
   * Creates or replaces the owner's camera access row.
   */
  public override suspend fun upsertCameraAccess(row: CameraAccessRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCameraAccessRow.upsert(_connection, row)
  }

  /**
   * Creates or replaces the owner's single pending join.
   */
  public override suspend fun putPendingJoin(row: PendingJoinRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPendingJoinRow.upsert(_connection, row)
  }

  /**
   * Looks up one withdrawal by its (owner, peer) key, returning null when the pair has never been
   * stored.
   */
  public override suspend fun withdrawal(owner: String, peer: String): IssuerWithdrawalRow? {
    val _sql: String = "SELECT * FROM issuer_withdrawals_v1 WHERE owner = ? AND peer = ?"
    // Read-only and outside a transaction, so two reads in a row may see different snapshots if a
    // write lands between them.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        // Column positions are looked up by name once before stepping; a column missing from the
        // table makes getColumnIndexOrThrow throw instead of returning wrong data.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfAppliedEpoch: Int = getColumnIndexOrThrow(_stmt, "appliedEpoch")
        val _result: IssuerWithdrawalRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpAppliedEpoch: Long
          _tmpAppliedEpoch = _stmt.getLong(_columnIndexOfAppliedEpoch)
          _result = IssuerWithdrawalRow(_tmpOwner,_tmpPeer,_tmpEpoch,_tmpAppliedEpoch)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one page of pending withdrawals for an owner, sorted by peer; the next page is fetched
   * by passing the last returned peer as after.
   */
  public override suspend fun pendingWithdrawals(
    owner: String,
    after: String,
    limit: Int,
  ): List<IssuerWithdrawalRow> {
    // Keyset paging: peer > after with ORDER BY peer skips everything already seen, so rows are
    // neither repeated nor skipped across pages even while others are added. Example: peers a, b,
    // c, d pending and limit 2 give a, b; after = b then gives c, d. A row whose epoch no longer
    // exceeds appliedEpoch drops out of every later page.
    val _sql: String = "SELECT * FROM issuer_withdrawals_v1 WHERE owner = ? AND epoch > appliedEpoch AND peer > ? ORDER BY peer LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, after)
        _argIndex = 3
        // Bound as an integer; a limit of 0 returns an empty list, and SQLite treats a negative
        // limit as no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfEpoch: Int = getColumnIndexOrThrow(_stmt, "epoch")
        val _columnIndexOfAppliedEpoch: Int = getColumnIndexOrThrow(_stmt, "appliedEpoch")
        val _result: MutableList<IssuerWithdrawalRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: IssuerWithdrawalRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpEpoch: Long
          _tmpEpoch = _stmt.getLong(_columnIndexOfEpoch)
          val _tmpAppliedEpoch: Long
          _tmpAppliedEpoch = _stmt.getLong(_columnIndexOfAppliedEpoch)
          _item = IssuerWithdrawalRow(_tmpOwner,_tmpPeer,_tmpEpoch,_tmpAppliedEpoch)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Cheap check whether the owner has any withdrawal still pending, without loading rows.
   */
  public override suspend fun anyPendingWithdrawal(owner: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM issuer_withdrawals_v1 WHERE owner = ? AND epoch > appliedEpoch)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _result: Boolean
        // EXISTS yields exactly one row holding 0 or 1, so the false branch only covers a step
        // that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the admission epoch stored for one camera, session and run triple, or null if none was
   * inserted.
   */
  public override suspend fun admissionEpoch(
    cameraId: String,
    sessionId: String,
    runId: String,
  ): IssuerAdmissionEpochRow? {
    val _sql: String = "SELECT * FROM issuer_admission_epochs_v1 WHERE cameraId = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfIssuerDeviceId: Int = getColumnIndexOrThrow(_stmt, "issuerDeviceId")
        val _columnIndexOfAcceptedEpoch: Int = getColumnIndexOrThrow(_stmt, "acceptedEpoch")
        val _result: IssuerAdmissionEpochRow?
        if (_stmt.step()) {
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpIssuerDeviceId: String
          _tmpIssuerDeviceId = _stmt.getText(_columnIndexOfIssuerDeviceId)
          val _tmpAcceptedEpoch: Long
          _tmpAcceptedEpoch = _stmt.getLong(_columnIndexOfAcceptedEpoch)
          _result = IssuerAdmissionEpochRow(_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpIssuerDeviceId,_tmpAcceptedEpoch)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all offers of one owner sorted by exchangeId, or an empty list when there are none.
   */
  public override suspend fun offers(owner: String): List<ChatPairingOfferRow> {
    val _sql: String = "SELECT * FROM chat_pairing_offers_v1 WHERE owner = ? ORDER BY exchangeId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfExchangeId: Int = getColumnIndexOrThrow(_stmt, "exchangeId")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfHost: Int = getColumnIndexOrThrow(_stmt, "host")
        val _columnIndexOfQrWrapped: Int = getColumnIndexOrThrow(_stmt, "qrWrapped")
        val _result: MutableList<ChatPairingOfferRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatPairingOfferRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpExchangeId: String
          _tmpExchangeId = _stmt.getText(_columnIndexOfExchangeId)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpHost: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHost).toInt()
          // Any non-zero stored value decodes as true, matching the 1 and 0 written by the insert
          // adapter.
          _tmpHost = _tmp != 0
          val _tmpQrWrapped: String
          _tmpQrWrapped = _stmt.getText(_columnIndexOfQrWrapped)
          _item = ChatPairingOfferRow(_tmpOwner,_tmpExchangeId,_tmpPeer,_tmpHost,_tmpQrWrapped)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the owner's offers metadata row, or null when no fetch has been recorded.
   */
  public override suspend fun offersMeta(owner: String): ChatPairingOffersMetaRow? {
    val _sql: String = "SELECT * FROM chat_pairing_offers_meta_v1 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfFetchedAt: Int = getColumnIndexOrThrow(_stmt, "fetchedAt")
        val _columnIndexOfAuthoritative: Int = getColumnIndexOrThrow(_stmt, "authoritative")
        val _result: ChatPairingOffersMetaRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpFetchedAt: Long
          _tmpFetchedAt = _stmt.getLong(_columnIndexOfFetchedAt)
          val _tmpAuthoritative: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAuthoritative).toInt()
          // authoritative decodes as true for any non-zero value, while offerHeld matches only the
          // exact value 1.
          _tmpAuthoritative = _tmp != 0
          _result = ChatPairingOffersMetaRow(_tmpOwner,_tmpVersion,_tmpFetchedAt,_tmpAuthoritative)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * True only when the exact offer is stored and the owner's metadata row is marked authoritative;
   * with no metadata row, or authoritative false, it returns false even if the offer exists.
   */
  public override suspend fun offerHeld(
    owner: String,
    exchangeId: String,
    peer: String,
    host: Boolean,
  ): Boolean {
    // The inner JOIN on owner drops offers whose owner has no metadata row, and m.authoritative =
    // 1 then requires that row to be authoritative. Example: an offer stored for owner o with
    // metadata authoritative 0 makes EXISTS return 0.
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM chat_pairing_offers_v1 o JOIN chat_pairing_offers_meta_v1 m ON m.owner = o.owner WHERE o.owner = ? AND o.exchangeId = ? AND o.peer = ? AND o.host = ? AND m.authoritative = 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, exchangeId)
        _argIndex = 3
        _stmt.bindText(_argIndex, peer)
        _argIndex = 4
        // host is bound as 1 or 0 to match how the offer adapter stored it.
        val _tmp: Int = if (host) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _result: Boolean
        // EXISTS always returns one row, so the false branch is only reached if stepping yields
        // nothing.
        if (_stmt.step()) {
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(0).toInt()
          _result = _tmp_1 != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the owner's three reconcile cursors, or null when none have been saved yet.
   */
  public override suspend fun cursor(owner: String): PairingReconcileCursorRow? {
    val _sql: String = "SELECT * FROM pairing_reconcile_cursor_v1 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPeerCursor: Int = getColumnIndexOrThrow(_stmt, "peerCursor")
        val _columnIndexOfIntentCursor: Int = getColumnIndexOrThrow(_stmt, "intentCursor")
        val _columnIndexOfOfferCursor: Int = getColumnIndexOrThrow(_stmt, "offerCursor")
        val _result: PairingReconcileCursorRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPeerCursor: String
          _tmpPeerCursor = _stmt.getText(_columnIndexOfPeerCursor)
          val _tmpIntentCursor: String
          _tmpIntentCursor = _stmt.getText(_columnIndexOfIntentCursor)
          val _tmpOfferCursor: String
          _tmpOfferCursor = _stmt.getText(_columnIndexOfOfferCursor)
          _result = PairingReconcileCursorRow(_tmpOwner,_tmpPeerCursor,_tmpIntentCursor,_tmpOfferCursor)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the owner's camera access row, or null when none has been stored.
   */
  public override suspend fun cameraAccess(owner: String): CameraAccessRow? {
    val _sql: String = "SELECT * FROM camera_access_v1 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfAllowedJson: Int = getColumnIndexOrThrow(_stmt, "allowedJson")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _result: CameraAccessRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpAllowedJson: String
          _tmpAllowedJson = _stmt.getText(_columnIndexOfAllowedJson)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpDirty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp != 0
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          _result = CameraAccessRow(_tmpOwner,_tmpMode,_tmpAllowedJson,_tmpRevision,_tmpDirty,_tmpRetryAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the owner's single pending join, or null when there is none.
   */
  public override suspend fun pendingJoin(owner: String): PendingJoinRow? {
    val _sql: String = "SELECT * FROM pending_join_v1 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: PendingJoinRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpChannel: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmpChannel = null
          } else {
            _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          }
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = PendingJoinRow(_tmpOwner,_tmpKind,_tmpValue,_tmpChannel,_tmpName,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the generation from a single-row table keyed by id 0; this DAO only reads that table.
   */
  public override suspend fun settlementGeneration(): Long? {
    val _sql: String = "SELECT generation FROM settlement_generation_v1 WHERE id = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Raises the withdrawal epoch for a pair in one statement, creating the row if needed, so
   * concurrent bumps are not lost to a read-then-write race.
   */
  public override suspend fun bumpWithdrawal(owner: String, peer: String) {
    // A new pair starts at epoch 1 and appliedEpoch 0, which already counts as pending; an
    // existing pair gets epoch + 1 with appliedEpoch left alone. Example: epoch 3, applied 3
    // becomes epoch 4, applied 3, pending again.
    val _sql: String = "INSERT INTO issuer_withdrawals_v1 (owner, peer, epoch, appliedEpoch) VALUES (?, ?, 1, 0) ON CONFLICT(owner, peer) DO UPDATE SET epoch = epoch + 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        // The result of step is not checked; an upsert statement produces no rows and a failure
        // surfaces as an exception.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records that withdrawals up to the given epoch were applied and returns how many rows matched,
   * 1 if the pair exists and 0 if it does not.
   */
  public override suspend fun applyWithdrawal(
    owner: String,
    peer: String,
    epoch: Long,
  ): Int {
    // appliedEpoch is raised to the given epoch but clamped between its old value and the current
    // epoch. Example: epoch 5, applied 2: argument 4 gives 4, argument 7 gives 5, argument 1 keeps
    // 2. A late call with an older epoch therefore cannot undo progress, and a bump made after the
    // epoch was read stays pending.
    val _sql: String = "UPDATE issuer_withdrawals_v1 SET appliedEpoch = MIN(epoch, MAX(appliedEpoch, ?)) WHERE owner = ? AND peer = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The epoch is parameter 1 because it appears in the SET clause before owner and peer in
        // the WHERE clause.
        _stmt.bindLong(_argIndex, epoch)
        _argIndex = 2
        _stmt.bindText(_argIndex, owner)
        _argIndex = 3
        _stmt.bindText(_argIndex, peer)
        _stmt.step()
        // changes() counts every row the UPDATE matched, even when the clamped value equals the
        // old one, so a result of 1 does not mean appliedEpoch moved.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every offer of the owner and returns the count removed, 0 when there were none; the
   * owner's metadata row is left in place.
   */
  public override suspend fun deleteOffers(owner: String): Int {
    val _sql: String = "DELETE FROM chat_pairing_offers_v1 WHERE owner = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the pending join only if createdAt and value both still match, so a join replaced by a
   * newer putPendingJoin survives and the method returns 0.
   */
  public override suspend fun completePendingJoin(
    owner: String,
    createdAt: Long,
    value: String,
  ): Int {
    // Matching on createdAt and value as well as owner makes completion conditional on the caller
    // having seen the current row.
    val _sql: String = "DELETE FROM pending_join_v1 WHERE owner = ? AND createdAt = ? AND value = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, createdAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, value)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the owner's pending join when it was created before the cutoff and returns how many
   * rows went, 0 or 1.
   */
  public override suspend fun expirePendingJoin(owner: String, before: Long): Int {
    // The comparison is strict: a join whose createdAt equals before is kept.
    val _sql: String = "DELETE FROM pending_join_v1 WHERE owner = ? AND createdAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every field maps directly to TEXT or INTEGER, with
     * booleans converted inline.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
