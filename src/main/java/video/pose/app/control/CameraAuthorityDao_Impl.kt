/*
 * Persists and reads camera roster groups, roster members, control authority bindings and camera
 * run authority records in four SQLite tables through Room, with every query scoped by an owner
 * string. Every write method hands its work to performSuspending as a read-write call inside a
 * transaction. Every read method runs read-only without a transaction: it prepares one statement,
 * binds its parameters by position, finds result columns by name, maps rows into row objects and
 * closes the statement in a finally block. Members, bindings and run authorities are insert-only
 * and abort on a key conflict. Roster groups are upserted: an insert that falls back to an update
 * matched on owner and groupId.
 */
package video.pose.app.control

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements CameraAuthorityDao over the given RoomDatabase. The four write adapters are built
 * once in init and reused by every write call, so the SQL text and the binding order they carry
 * are fixed for the life of the instance.
 */
internal class CameraAuthorityDao_Impl(
  __db: RoomDatabase,
) : CameraAuthorityDao {
  /**
   * Passed to every performSuspending call, which supplies the connection each block runs on.
   * Methods never hold a connection of their own beyond that block.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the insert for camera_roster_members_v1. Used by insertRosterMembers for
   * whole lists at a time.
   */
  private val __insertAdapterOfCameraRosterMemberRow: EntityInsertAdapter<CameraRosterMemberRow>

  /**
   * Builds and binds the insert for control_authority_bindings_v1. Used only by insertBindings.
   */
  private val __insertAdapterOfControlAuthorityBindingRow:
      EntityInsertAdapter<ControlAuthorityBindingRow>

  /**
   * Builds and binds the insert for camera_run_authorities_v1. Used only by insertRunAuthority,
   * one row per call.
   */
  private val __insertAdapterOfCameraRunAuthorityRow: EntityInsertAdapter<CameraRunAuthorityRow>

  /**
   * Pairs an insert with an update for camera_roster_groups_v1, so putRosterGroup can create or
   * overwrite a group row in one call.
   */
  private val __upsertAdapterOfCameraRosterGroupRow: EntityUpsertAdapter<CameraRosterGroupRow>
  /**
   * All four adapter fields are non-null vals with no initializer, so each must be assigned here
   * before any DAO method can use it.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCameraRosterMemberRow = object :
        EntityInsertAdapter<CameraRosterMemberRow>() {
      // The column list and the bind indices below must stay in step: placeholder N takes the
      // value bound at index N. Adding, removing or reordering a column means changing both the
      // string and bind. OR ABORT makes a key conflict throw rather than skip or replace the row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `camera_roster_members_v1` (`owner`,`groupId`,`device`,`role`,`publicSpki`,`cameraOk`,`cameraRevision`,`accessMode`,`accessAllowedJson`,`accessRevision`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CameraRosterMemberRow) {
        // Statement parameters are 1-based, so index 1 is the first placeholder, owner.
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.groupId)
        statement.bindText(3, entity.device)
        statement.bindText(4, entity.role)
        // publicSpki is nullable, so it is written as SQL NULL rather than text. The read path
        // checks isNull on this column and restores the Kotlin null.
        val _tmpPublicSpki: String? = entity.publicSpki
        if (_tmpPublicSpki == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPublicSpki)
        }
        // The Boolean is stored as an integer: true becomes 1 and false becomes 0. rosterMembers
        // reads any nonzero value back as true.
        statement.bindLong(6, (if (entity.cameraOk) 1 else 0).toLong())
        statement.bindLong(7, entity.cameraRevision)
        // accessMode, accessAllowedJson and accessRevision are all optional. Each is written as
        // NULL when absent, so a member can be stored without any access data.
        val _tmpAccessMode: String? = entity.accessMode
        if (_tmpAccessMode == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAccessMode)
        }
        val _tmpAccessAllowedJson: String? = entity.accessAllowedJson
        if (_tmpAccessAllowedJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpAccessAllowedJson)
        }
        // Read as a nullable Long so that SQL NULL and the value 0 stay distinct: a row with no
        // revision reads back as null, not 0.
        val _tmpAccessRevision: Long? = entity.accessRevision
        if (_tmpAccessRevision == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpAccessRevision)
        }
      }
    }
    this.__insertAdapterOfControlAuthorityBindingRow = object :
        EntityInsertAdapter<ControlAuthorityBindingRow>() {
      // Nine columns with nine placeholders. Bind indices 1 to 9 below follow this column order
      // exactly.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `control_authority_bindings_v1` (`owner`,`sessionId`,`cameraId`,`controllerDeviceId`,`groupId`,`generation`,`sourceJson`,`contextJson`,`createdAtMs`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ControlAuthorityBindingRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.cameraId)
        statement.bindText(4, entity.controllerDeviceId)
        // groupId may be NULL for a binding. boundGroups filters out those NULL rows, so a binding
        // with no group never shows up in its result.
        val _tmpGroupId: String? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpGroupId)
        }
        // generation is optional alongside groupId. It is written as NULL when the entity carries
        // no value.
        val _tmpGeneration: Long? = entity.generation
        if (_tmpGeneration == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpGeneration)
        }
        // sourceJson and contextJson are bound as plain text. Nothing here checks that they hold
        // valid JSON.
        statement.bindText(7, entity.sourceJson)
        statement.bindText(8, entity.contextJson)
        // createdAtMs is stored as a 64-bit integer. No conversion or clock reading happens here;
        // the caller supplies the value.
        statement.bindLong(9, entity.createdAtMs)
      }
    }
    this.__insertAdapterOfCameraRunAuthorityRow = object :
        EntityInsertAdapter<CameraRunAuthorityRow>() {
      // Eighteen columns with eighteen placeholders. Bind indices 1 to 18 below follow this order,
      // so a new column must be added in both places at the same position.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `camera_run_authorities_v1` (`owner`,`cameraId`,`sessionId`,`runId`,`issuerDeviceId`,`sourceJson`,`groupId`,`generation`,`contextJson`,`issuerPublicSpki`,`issuerKeyFingerprint`,`planDigest`,`beginCommandId`,`beginDigest`,`acceptanceReceipt`,`acceptedAtMs`,`issuerName`,`groupName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CameraRunAuthorityRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.cameraId)
        statement.bindText(3, entity.sessionId)
        statement.bindText(4, entity.runId)
        statement.bindText(5, entity.issuerDeviceId)
        statement.bindText(6, entity.sourceJson)
        // groupId and generation are optional here, as they are for bindings. Each is written as
        // NULL when absent.
        val _tmpGroupId: String? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpGroupId)
        }
        val _tmpGeneration: Long? = entity.generation
        if (_tmpGeneration == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpGeneration)
        }
        statement.bindText(9, entity.contextJson)
        // The issuer key, fingerprint, digests, begin command id and acceptance receipt are all
        // required text. They are bound as given, with no checks or transformation.
        statement.bindText(10, entity.issuerPublicSpki)
        statement.bindText(11, entity.issuerKeyFingerprint)
        statement.bindText(12, entity.planDigest)
        statement.bindText(13, entity.beginCommandId)
        statement.bindText(14, entity.beginDigest)
        statement.bindText(15, entity.acceptanceReceipt)
        // acceptedAtMs is stored as a 64-bit integer. It is taken from the entity unchanged.
        statement.bindLong(16, entity.acceptedAtMs)
        // issuerName and groupName are the only nullable fields after position 8. Each is written
        // as NULL when the entity has no value.
        val _tmpIssuerName: String? = entity.issuerName
        if (_tmpIssuerName == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpIssuerName)
        }
        val _tmpGroupName: String? = entity.groupName
        if (_tmpGroupName == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpGroupName)
        }
      }
    }
    // The upsert adapter runs the insert first. If that fails with a unique-constraint error, it
    // runs the update with the same entity, so one call covers both a new group and an existing
    // group.
    this.__upsertAdapterOfCameraRosterGroupRow = EntityUpsertAdapter<CameraRosterGroupRow>(object :
        EntityInsertAdapter<CameraRosterGroupRow>() {
      // A plain INSERT with no conflict clause, so a duplicate key raises the error that triggers
      // the update path rather than silently replacing the row.
      protected override fun createQuery(): String =
          "INSERT INTO `camera_roster_groups_v1` (`owner`,`groupId`,`generation`,`rosterAt`,`refreshedAtMs`,`authorityEpoch`,`active`,`uncertainMark`) VALUES (?,?,?,?,?,?,?,?)"

      // Binds eight values in column order. active is stored as 1 or 0 like the other Boolean
      // fields.
      protected override fun bind(statement: SQLiteStatement, entity: CameraRosterGroupRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.groupId)
        statement.bindLong(3, entity.generation)
        statement.bindLong(4, entity.rosterAt)
        statement.bindLong(5, entity.refreshedAtMs)
        statement.bindLong(6, entity.authorityEpoch)
        statement.bindLong(7, (if (entity.active) 1 else 0).toLong())
        statement.bindLong(8, entity.uncertainMark)
      }
    }, object : EntityDeleteOrUpdateAdapter<CameraRosterGroupRow>() {
      // Overwrites all eight columns of the row whose owner and groupId match. Because owner and
      // groupId are set to the same values the WHERE clause uses, the key of the row never
      // changes.
      protected override fun createQuery(): String =
          "UPDATE `camera_roster_groups_v1` SET `owner` = ?,`groupId` = ?,`generation` = ?,`rosterAt` = ?,`refreshedAtMs` = ?,`authorityEpoch` = ?,`active` = ?,`uncertainMark` = ? WHERE `owner` = ? AND `groupId` = ?"

      // Indices 1 to 8 fill the SET list. Indices 9 and 10 repeat owner and groupId for the WHERE
      // clause. Dropping those last two binds would leave the WHERE parameters unbound.
      protected override fun bind(statement: SQLiteStatement, entity: CameraRosterGroupRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.groupId)
        statement.bindLong(3, entity.generation)
        statement.bindLong(4, entity.rosterAt)
        statement.bindLong(5, entity.refreshedAtMs)
        statement.bindLong(6, entity.authorityEpoch)
        statement.bindLong(7, (if (entity.active) 1 else 0).toLong())
        statement.bindLong(8, entity.uncertainMark)
        statement.bindText(9, entity.owner)
        statement.bindText(10, entity.groupId)
      }
    })
  }

  /**
   * Inserts the whole list inside one transaction. If any row hits a key conflict, OR ABORT throws
   * and the transaction is rolled back, so none of the rows in the list persist. An empty list
   * writes nothing.
   */
  public override suspend fun insertRosterMembers(rows: List<CameraRosterMemberRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCameraRosterMemberRow.insert(_connection, rows)
  }

  /**
   * Same all-or-nothing behaviour as insertRosterMembers: one conflicting binding throws, and the
   * whole list is rolled back with it.
   */
  public override suspend fun insertBindings(rows: List<ControlAuthorityBindingRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfControlAuthorityBindingRow.insert(_connection, rows)
  }

  /**
   * Inserts one run authority. A row whose key already exists makes the call throw instead of
   * overwriting the stored authority.
   */
  public override suspend fun insertRunAuthority(row: CameraRunAuthorityRow): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCameraRunAuthorityRow.insert(_connection, row)
  }

  /**
   * Creates or overwrites one roster group by owner and groupId. The work runs in a transaction,
   * so the insert attempt and the fallback update happen as one unit.
   */
  public override suspend fun putRosterGroup(row: CameraRosterGroupRow): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCameraRosterGroupRow.upsert(_connection, row)
  }

  /**
   * Returns every roster group row for the owner. There is no ORDER BY, so the order of the list
   * is whatever SQLite yields. An owner with no groups gets an empty list.
   */
  public override suspend fun rosterGroups(owner: String): List<CameraRosterGroupRow> {
    val _sql: String = "SELECT * FROM camera_roster_groups_v1 WHERE owner = ?"
    // Flags are read-only with no transaction. The whole read, including column lookup and row
    // mapping, runs inside this block on one connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the owner to the only placeholder. Parameter indices start at 1.
        _stmt.bindText(_argIndex, owner)
        // Columns are found by name because SELECT * fixes their positions by the table layout. A
        // missing column throws IllegalArgumentException before any row is read.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfRosterAt: Int = getColumnIndexOrThrow(_stmt, "rosterAt")
        val _columnIndexOfRefreshedAtMs: Int = getColumnIndexOrThrow(_stmt, "refreshedAtMs")
        val _columnIndexOfAuthorityEpoch: Int = getColumnIndexOrThrow(_stmt, "authorityEpoch")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfUncertainMark: Int = getColumnIndexOrThrow(_stmt, "uncertainMark")
        val _result: MutableList<CameraRosterGroupRow> = mutableListOf()
        // step returns true while another row is available. The loop builds one
        // CameraRosterGroupRow per matching row and ends when the rows run out.
        while (_stmt.step()) {
          val _item: CameraRosterGroupRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpRosterAt: Long
          _tmpRosterAt = _stmt.getLong(_columnIndexOfRosterAt)
          val _tmpRefreshedAtMs: Long
          _tmpRefreshedAtMs = _stmt.getLong(_columnIndexOfRefreshedAtMs)
          val _tmpAuthorityEpoch: Long
          _tmpAuthorityEpoch = _stmt.getLong(_columnIndexOfAuthorityEpoch)
          val _tmpActive: Boolean
          val _tmp: Int
          // Converts the stored integer back to a Boolean. For example, 1 becomes true, 0 becomes
          // false, and any other nonzero value also reads as true.
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpUncertainMark: Long
          _tmpUncertainMark = _stmt.getLong(_columnIndexOfUncertainMark)
          _item = CameraRosterGroupRow(_tmpOwner,_tmpGroupId,_tmpGeneration,_tmpRosterAt,_tmpRefreshedAtMs,_tmpAuthorityEpoch,_tmpActive,_tmpUncertainMark)
          _result.add(_item)
        }
        // The list is the value of the try block and becomes the result of performSuspending. The
        // finally block still closes the statement first.
        _result
      } finally {
        // Closes the prepared statement on both the normal path and the exception path, so a
        // failed read does not leave the statement open.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one group by owner and groupId. Only the first matching row is read; null comes back
   * when nothing matches.
   */
  public override suspend fun rosterGroup(owner: String, groupId: String): CameraRosterGroupRow? {
    val _sql: String = "SELECT * FROM camera_roster_groups_v1 WHERE owner = ? AND groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        // Column positions are resolved once, before stepping, because SELECT * ties their order
        // to the table layout.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfRosterAt: Int = getColumnIndexOrThrow(_stmt, "rosterAt")
        val _columnIndexOfRefreshedAtMs: Int = getColumnIndexOrThrow(_stmt, "refreshedAtMs")
        val _columnIndexOfAuthorityEpoch: Int = getColumnIndexOrThrow(_stmt, "authorityEpoch")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfUncertainMark: Int = getColumnIndexOrThrow(_stmt, "uncertainMark")
        val _result: CameraRosterGroupRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpRosterAt: Long
          _tmpRosterAt = _stmt.getLong(_columnIndexOfRosterAt)
          val _tmpRefreshedAtMs: Long
          _tmpRefreshedAtMs = _stmt.getLong(_columnIndexOfRefreshedAtMs)
          val _tmpAuthorityEpoch: Long
          _tmpAuthorityEpoch = _stmt.getLong(_columnIndexOfAuthorityEpoch)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          // Same integer-to-Boolean rule as rosterGroups: only 0 gives false.
          _tmpActive = _tmp != 0
          val _tmpUncertainMark: Long
          _tmpUncertainMark = _stmt.getLong(_columnIndexOfUncertainMark)
          _result = CameraRosterGroupRow(_tmpOwner,_tmpGroupId,_tmpGeneration,_tmpRosterAt,_tmpRefreshedAtMs,_tmpAuthorityEpoch,_tmpActive,_tmpUncertainMark)
        } else {
          // No matching row gives null instead of an exception, so callers must handle a missing
          // group.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all members for the owner across every group. Rows come back with no ORDER BY. The
   * result is an empty list when the owner has none.
   */
  public override suspend fun rosterMembers(owner: String): List<CameraRosterMemberRow> {
    val _sql: String = "SELECT * FROM camera_roster_members_v1 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        // Resolved by name like the other columns. The nullable columns are checked with isNull
        // before each read.
        val _columnIndexOfPublicSpki: Int = getColumnIndexOrThrow(_stmt, "publicSpki")
        val _columnIndexOfCameraOk: Int = getColumnIndexOrThrow(_stmt, "cameraOk")
        val _columnIndexOfCameraRevision: Int = getColumnIndexOrThrow(_stmt, "cameraRevision")
        val _columnIndexOfAccessMode: Int = getColumnIndexOrThrow(_stmt, "accessMode")
        val _columnIndexOfAccessAllowedJson: Int = getColumnIndexOrThrow(_stmt, "accessAllowedJson")
        val _columnIndexOfAccessRevision: Int = getColumnIndexOrThrow(_stmt, "accessRevision")
        val _result: MutableList<CameraRosterMemberRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CameraRosterMemberRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpDevice: String
          _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpPublicSpki: String?
          if (_stmt.isNull(_columnIndexOfPublicSpki)) {
            _tmpPublicSpki = null
          } else {
            _tmpPublicSpki = _stmt.getText(_columnIndexOfPublicSpki)
          }
          val _tmpCameraOk: Boolean
          val _tmp: Int
          // cameraOk was written as 1 or 0. Any nonzero value reads back as true.
          _tmp = _stmt.getLong(_columnIndexOfCameraOk).toInt()
          _tmpCameraOk = _tmp != 0
          val _tmpCameraRevision: Long
          _tmpCameraRevision = _stmt.getLong(_columnIndexOfCameraRevision)
          val _tmpAccessMode: String?
          if (_stmt.isNull(_columnIndexOfAccessMode)) {
            _tmpAccessMode = null
          } else {
            _tmpAccessMode = _stmt.getText(_columnIndexOfAccessMode)
          }
          val _tmpAccessAllowedJson: String?
          if (_stmt.isNull(_columnIndexOfAccessAllowedJson)) {
            _tmpAccessAllowedJson = null
          } else {
            _tmpAccessAllowedJson = _stmt.getText(_columnIndexOfAccessAllowedJson)
          }
          val _tmpAccessRevision: Long?
          if (_stmt.isNull(_columnIndexOfAccessRevision)) {
            _tmpAccessRevision = null
          } else {
            _tmpAccessRevision = _stmt.getLong(_columnIndexOfAccessRevision)
          }
          // Constructor arguments follow the entity's field order, which matches the order used
          // for the insert binding.
          _item =
              CameraRosterMemberRow(_tmpOwner,_tmpGroupId,_tmpDevice,_tmpRole,_tmpPublicSpki,_tmpCameraOk,_tmpCameraRevision,_tmpAccessMode,_tmpAccessAllowedJson,_tmpAccessRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as the single-argument rosterMembers, narrowed to one group. An unknown groupId
   * gives an empty list, not null.
   */
  public override suspend fun rosterMembers(owner: String, groupId: String):
      List<CameraRosterMemberRow> {
    // Two parameters are bound in WHERE-clause order: owner at index 1, groupId at index 2.
    val _sql: String = "SELECT * FROM camera_roster_members_v1 WHERE owner = ? AND groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfDevice: Int = getColumnIndexOrThrow(_stmt, "device")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfPublicSpki: Int = getColumnIndexOrThrow(_stmt, "publicSpki")
        val _columnIndexOfCameraOk: Int = getColumnIndexOrThrow(_stmt, "cameraOk")
        val _columnIndexOfCameraRevision: Int = getColumnIndexOrThrow(_stmt, "cameraRevision")
        val _columnIndexOfAccessMode: Int = getColumnIndexOrThrow(_stmt, "accessMode")
        val _columnIndexOfAccessAllowedJson: Int = getColumnIndexOrThrow(_stmt, "accessAllowedJson")
        val _columnIndexOfAccessRevision: Int = getColumnIndexOrThrow(_stmt, "accessRevision")
        val _result: MutableList<CameraRosterMemberRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CameraRosterMemberRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpDevice: String
          _tmpDevice = _stmt.getText(_columnIndexOfDevice)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpPublicSpki: String?
          if (_stmt.isNull(_columnIndexOfPublicSpki)) {
            _tmpPublicSpki = null
          } else {
            _tmpPublicSpki = _stmt.getText(_columnIndexOfPublicSpki)
          }
          val _tmpCameraOk: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCameraOk).toInt()
          _tmpCameraOk = _tmp != 0
          val _tmpCameraRevision: Long
          _tmpCameraRevision = _stmt.getLong(_columnIndexOfCameraRevision)
          val _tmpAccessMode: String?
          if (_stmt.isNull(_columnIndexOfAccessMode)) {
            _tmpAccessMode = null
          } else {
            _tmpAccessMode = _stmt.getText(_columnIndexOfAccessMode)
          }
          val _tmpAccessAllowedJson: String?
          if (_stmt.isNull(_columnIndexOfAccessAllowedJson)) {
            _tmpAccessAllowedJson = null
          } else {
            _tmpAccessAllowedJson = _stmt.getText(_columnIndexOfAccessAllowedJson)
          }
          val _tmpAccessRevision: Long?
          if (_stmt.isNull(_columnIndexOfAccessRevision)) {
            _tmpAccessRevision = null
          } else {
            _tmpAccessRevision = _stmt.getLong(_columnIndexOfAccessRevision)
          }
          // Builds each member with the same field order as the other overload, so both return
          // identical objects for the same row.
          _item =
              CameraRosterMemberRow(_tmpOwner,_tmpGroupId,_tmpDevice,_tmpRole,_tmpPublicSpki,_tmpCameraOk,_tmpCameraRevision,_tmpAccessMode,_tmpAccessAllowedJson,_tmpAccessRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the bindings for one owner and session, sorted by cameraId in the database's ordering
   * for that column. A session with no bindings gives an empty list.
   */
  public override suspend fun bindings(owner: String, sessionId: String):
      List<ControlAuthorityBindingRow> {
    // ORDER BY cameraId makes the order of the list stable between calls for the same data, unlike
    // the roster reads, which have no ORDER BY.
    val _sql: String =
        "SELECT * FROM control_authority_bindings_v1 WHERE owner = ? AND sessionId = ? ORDER BY cameraId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        // Nine columns are resolved by name before stepping. A missing column fails the whole call
        // with IllegalArgumentException.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfControllerDeviceId: Int = getColumnIndexOrThrow(_stmt,
            "controllerDeviceId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _result: MutableList<ControlAuthorityBindingRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ControlAuthorityBindingRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpControllerDeviceId: String
          _tmpControllerDeviceId = _stmt.getText(_columnIndexOfControllerDeviceId)
          // groupId and generation may both be NULL in a binding. They are restored as null so
          // callers can tell a binding that has no group.
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpGeneration: Long?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          }
          val _tmpSourceJson: String
          // sourceJson and contextJson are read as non-null text. They are returned as stored,
          // without parsing.
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpContextJson: String
          _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          _item =
              ControlAuthorityBindingRow(_tmpOwner,_tmpSessionId,_tmpCameraId,_tmpControllerDeviceId,_tmpGroupId,_tmpGeneration,_tmpSourceJson,_tmpContextJson,_tmpCreatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each distinct non-null groupId that has at least one binding for the owner. For
   * example, three bindings in group A, one in group B and one with no group give A and B.
   */
  public override suspend fun boundGroups(owner: String): List<String> {
    // DISTINCT removes repeated group ids, and IS NOT NULL drops bindings with no group. There is
    // no ORDER BY, so the order of the list is unspecified.
    val _sql: String =
        "SELECT DISTINCT groupId FROM control_authority_bindings_v1 WHERE owner = ? AND groupId IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects only groupId, so it sits at column 0. The NULL filter in the SQL is
          // what allows it to be read as non-null text.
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
   * Looks up one run authority by owner, camera, session and run. It returns the first matching
   * row, or null when none matches.
   */
  public override suspend fun runAuthority(
    owner: String,
    cameraId: String,
    sessionId: String,
    runId: String,
  ): CameraRunAuthorityRow? {
    // Four parameters are bound in WHERE-clause order, indices 1 through 4. Swapping two of the
    // arguments would silently match different rows.
    val _sql: String =
        "SELECT * FROM camera_run_authorities_v1 WHERE owner = ? AND cameraId = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, cameraId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        // Eighteen columns are resolved by name before the single step. A missing column throws
        // before any data is read.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfIssuerDeviceId: Int = getColumnIndexOrThrow(_stmt, "issuerDeviceId")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfIssuerPublicSpki: Int = getColumnIndexOrThrow(_stmt, "issuerPublicSpki")
        val _columnIndexOfIssuerKeyFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "issuerKeyFingerprint")
        val _columnIndexOfPlanDigest: Int = getColumnIndexOrThrow(_stmt, "planDigest")
        val _columnIndexOfBeginCommandId: Int = getColumnIndexOrThrow(_stmt, "beginCommandId")
        val _columnIndexOfBeginDigest: Int = getColumnIndexOrThrow(_stmt, "beginDigest")
        val _columnIndexOfAcceptanceReceipt: Int = getColumnIndexOrThrow(_stmt, "acceptanceReceipt")
        val _columnIndexOfAcceptedAtMs: Int = getColumnIndexOrThrow(_stmt, "acceptedAtMs")
        val _columnIndexOfIssuerName: Int = getColumnIndexOrThrow(_stmt, "issuerName")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _result: CameraRunAuthorityRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpIssuerDeviceId: String
          _tmpIssuerDeviceId = _stmt.getText(_columnIndexOfIssuerDeviceId)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          // groupId, generation, issuerName and groupName are the only nullable columns. Each is
          // tested with isNull before it is read.
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpGeneration: Long?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          }
          val _tmpContextJson: String
          _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          val _tmpIssuerPublicSpki: String
          // The issuer key, fingerprint, digests and receipt are read as non-null text, mirroring
          // the insert, which binds them unconditionally.
          _tmpIssuerPublicSpki = _stmt.getText(_columnIndexOfIssuerPublicSpki)
          val _tmpIssuerKeyFingerprint: String
          _tmpIssuerKeyFingerprint = _stmt.getText(_columnIndexOfIssuerKeyFingerprint)
          val _tmpPlanDigest: String
          _tmpPlanDigest = _stmt.getText(_columnIndexOfPlanDigest)
          val _tmpBeginCommandId: String
          _tmpBeginCommandId = _stmt.getText(_columnIndexOfBeginCommandId)
          val _tmpBeginDigest: String
          _tmpBeginDigest = _stmt.getText(_columnIndexOfBeginDigest)
          val _tmpAcceptanceReceipt: String
          _tmpAcceptanceReceipt = _stmt.getText(_columnIndexOfAcceptanceReceipt)
          val _tmpAcceptedAtMs: Long
          _tmpAcceptedAtMs = _stmt.getLong(_columnIndexOfAcceptedAtMs)
          val _tmpIssuerName: String?
          if (_stmt.isNull(_columnIndexOfIssuerName)) {
            _tmpIssuerName = null
          } else {
            _tmpIssuerName = _stmt.getText(_columnIndexOfIssuerName)
          }
          val _tmpGroupName: String?
          if (_stmt.isNull(_columnIndexOfGroupName)) {
            _tmpGroupName = null
          } else {
            _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          }
          _result =
              CameraRunAuthorityRow(_tmpOwner,_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpIssuerDeviceId,_tmpSourceJson,_tmpGroupId,_tmpGeneration,_tmpContextJson,_tmpIssuerPublicSpki,_tmpIssuerKeyFingerprint,_tmpPlanDigest,_tmpBeginCommandId,_tmpBeginDigest,_tmpAcceptanceReceipt,_tmpAcceptedAtMs,_tmpIssuerName,_tmpGroupName)
        } else {
          // A missing run gives null, so callers must check for it before using the authority.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every run authority that one issuer device recorded in a session for the owner, sorted
   * by runId. The issuer argument is compared against the issuerDeviceId column.
   */
  public override suspend fun runAuthorities(
    owner: String,
    issuer: String,
    sessionId: String,
  ): List<CameraRunAuthorityRow> {
    // ORDER BY runId fixes the order of the list. No sort is applied beyond what SQLite returns
    // for the query.
    val _sql: String =
        "SELECT * FROM camera_run_authorities_v1 WHERE owner = ? AND issuerDeviceId = ? AND sessionId = ? ORDER BY runId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, issuer)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        // The column lookup repeats runAuthority's so that both build identical
        // CameraRunAuthorityRow objects from the same table.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfIssuerDeviceId: Int = getColumnIndexOrThrow(_stmt, "issuerDeviceId")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfIssuerPublicSpki: Int = getColumnIndexOrThrow(_stmt, "issuerPublicSpki")
        val _columnIndexOfIssuerKeyFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "issuerKeyFingerprint")
        val _columnIndexOfPlanDigest: Int = getColumnIndexOrThrow(_stmt, "planDigest")
        val _columnIndexOfBeginCommandId: Int = getColumnIndexOrThrow(_stmt, "beginCommandId")
        val _columnIndexOfBeginDigest: Int = getColumnIndexOrThrow(_stmt, "beginDigest")
        val _columnIndexOfAcceptanceReceipt: Int = getColumnIndexOrThrow(_stmt, "acceptanceReceipt")
        val _columnIndexOfAcceptedAtMs: Int = getColumnIndexOrThrow(_stmt, "acceptedAtMs")
        val _columnIndexOfIssuerName: Int = getColumnIndexOrThrow(_stmt, "issuerName")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _result: MutableList<CameraRunAuthorityRow> = mutableListOf()
        // One CameraRunAuthorityRow is built per row. An issuer with no runs in the session yields
        // an empty list.
        while (_stmt.step()) {
          val _item: CameraRunAuthorityRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpIssuerDeviceId: String
          _tmpIssuerDeviceId = _stmt.getText(_columnIndexOfIssuerDeviceId)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpGeneration: Long?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          }
          val _tmpContextJson: String
          _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          val _tmpIssuerPublicSpki: String
          _tmpIssuerPublicSpki = _stmt.getText(_columnIndexOfIssuerPublicSpki)
          val _tmpIssuerKeyFingerprint: String
          _tmpIssuerKeyFingerprint = _stmt.getText(_columnIndexOfIssuerKeyFingerprint)
          val _tmpPlanDigest: String
          _tmpPlanDigest = _stmt.getText(_columnIndexOfPlanDigest)
          val _tmpBeginCommandId: String
          _tmpBeginCommandId = _stmt.getText(_columnIndexOfBeginCommandId)
          val _tmpBeginDigest: String
          _tmpBeginDigest = _stmt.getText(_columnIndexOfBeginDigest)
          val _tmpAcceptanceReceipt: String
          _tmpAcceptanceReceipt = _stmt.getText(_columnIndexOfAcceptanceReceipt)
          val _tmpAcceptedAtMs: Long
          _tmpAcceptedAtMs = _stmt.getLong(_columnIndexOfAcceptedAtMs)
          val _tmpIssuerName: String?
          if (_stmt.isNull(_columnIndexOfIssuerName)) {
            _tmpIssuerName = null
          } else {
            _tmpIssuerName = _stmt.getText(_columnIndexOfIssuerName)
          }
          val _tmpGroupName: String?
          if (_stmt.isNull(_columnIndexOfGroupName)) {
            _tmpGroupName = null
          } else {
            _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          }
          // Arguments follow the field order used when binding the insert, so a row reads back
          // with the same field values it was written with.
          _item =
              CameraRunAuthorityRow(_tmpOwner,_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpIssuerDeviceId,_tmpSourceJson,_tmpGroupId,_tmpGeneration,_tmpContextJson,_tmpIssuerPublicSpki,_tmpIssuerKeyFingerprint,_tmpPlanDigest,_tmpBeginCommandId,_tmpBeginDigest,_tmpAcceptanceReceipt,_tmpAcceptedAtMs,_tmpIssuerName,_tmpGroupName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all run authorities for the owner across every camera, session and issuer. There is no
   * ORDER BY, and the list is empty when none exist.
   */
  public override suspend fun runAuthorities(owner: String): List<CameraRunAuthorityRow> {
    val _sql: String = "SELECT * FROM camera_run_authorities_v1 WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // Columns are resolved by name before stepping, the same as in the other run-authority
        // reads.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfIssuerDeviceId: Int = getColumnIndexOrThrow(_stmt, "issuerDeviceId")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfIssuerPublicSpki: Int = getColumnIndexOrThrow(_stmt, "issuerPublicSpki")
        val _columnIndexOfIssuerKeyFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "issuerKeyFingerprint")
        val _columnIndexOfPlanDigest: Int = getColumnIndexOrThrow(_stmt, "planDigest")
        val _columnIndexOfBeginCommandId: Int = getColumnIndexOrThrow(_stmt, "beginCommandId")
        val _columnIndexOfBeginDigest: Int = getColumnIndexOrThrow(_stmt, "beginDigest")
        val _columnIndexOfAcceptanceReceipt: Int = getColumnIndexOrThrow(_stmt, "acceptanceReceipt")
        val _columnIndexOfAcceptedAtMs: Int = getColumnIndexOrThrow(_stmt, "acceptedAtMs")
        val _columnIndexOfIssuerName: Int = getColumnIndexOrThrow(_stmt, "issuerName")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _result: MutableList<CameraRunAuthorityRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CameraRunAuthorityRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpIssuerDeviceId: String
          _tmpIssuerDeviceId = _stmt.getText(_columnIndexOfIssuerDeviceId)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpGeneration: Long?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          }
          val _tmpContextJson: String
          _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          val _tmpIssuerPublicSpki: String
          _tmpIssuerPublicSpki = _stmt.getText(_columnIndexOfIssuerPublicSpki)
          val _tmpIssuerKeyFingerprint: String
          _tmpIssuerKeyFingerprint = _stmt.getText(_columnIndexOfIssuerKeyFingerprint)
          val _tmpPlanDigest: String
          _tmpPlanDigest = _stmt.getText(_columnIndexOfPlanDigest)
          val _tmpBeginCommandId: String
          _tmpBeginCommandId = _stmt.getText(_columnIndexOfBeginCommandId)
          val _tmpBeginDigest: String
          _tmpBeginDigest = _stmt.getText(_columnIndexOfBeginDigest)
          val _tmpAcceptanceReceipt: String
          _tmpAcceptanceReceipt = _stmt.getText(_columnIndexOfAcceptanceReceipt)
          val _tmpAcceptedAtMs: Long
          _tmpAcceptedAtMs = _stmt.getLong(_columnIndexOfAcceptedAtMs)
          val _tmpIssuerName: String?
          if (_stmt.isNull(_columnIndexOfIssuerName)) {
            _tmpIssuerName = null
          } else {
            _tmpIssuerName = _stmt.getText(_columnIndexOfIssuerName)
          }
          val _tmpGroupName: String?
          if (_stmt.isNull(_columnIndexOfGroupName)) {
            _tmpGroupName = null
          } else {
            _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          }
          // Each row maps to a CameraRunAuthorityRow in the same way as the filtered reads.
          _item =
              CameraRunAuthorityRow(_tmpOwner,_tmpCameraId,_tmpSessionId,_tmpRunId,_tmpIssuerDeviceId,_tmpSourceJson,_tmpGroupId,_tmpGeneration,_tmpContextJson,_tmpIssuerPublicSpki,_tmpIssuerKeyFingerprint,_tmpPlanDigest,_tmpBeginCommandId,_tmpBeginDigest,_tmpAcceptanceReceipt,_tmpAcceptedAtMs,_tmpIssuerName,_tmpGroupName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every member of one group for the owner and returns how many rows were removed. The
   * roster group row itself is left in place.
   */
  public override suspend fun deleteRosterMembers(owner: String, groupId: String): Int {
    val _sql: String = "DELETE FROM camera_roster_members_v1 WHERE owner = ? AND groupId = ?"
    // Runs read-write inside a transaction, so the delete and the change count are taken together
    // on the same connection.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, groupId)
        // DELETE returns no rows, so a single step runs the whole statement.
        _stmt.step()
        // Reads the change count from the connection after the delete. For example, a group with
        // three members returns 3, and an unknown group returns 0.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists type converter classes this DAO depends on.
   */
  public companion object {
    /**
     * Empty because every field binds directly as text or a 64-bit integer, with Booleans stored
     * as 1 or 0, so no converter is needed.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
