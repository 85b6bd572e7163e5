/*
 * Stores import jobs as rows of the album_imports_v1 SQLite table through Room, mapping each row
 * to an ImportJobRow of thirty columns. init builds two insert adapters, one that overwrites a
 * clashing row and one that leaves it in place. Guarded UPDATE statements change a row only while
 * its stage, status and attempt still match, and they report the number of rows changed. Reads
 * bind their arguments, find every column by name, and turn SQL NULL into Kotlin null only for the
 * nullable fields. Each method prepares one statement on a connection from the shared RoomDatabase
 * and closes it in a finally block; one Flow re-runs its query whenever album_imports_v1 changes.
 */
package video.pose.app.album.imports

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
 * Implements ImportDao on top of the RoomDatabase passed to the constructor. Besides that database
 * it keeps only the two insert adapters, which are built once and never reassigned. Every call
 * prepares and closes its own statement, so no per-call state outlives a method.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ImportDao_Impl(
  __db: RoomDatabase,
) : ImportDao {
  /**
   * The database every method takes its connection from. The constructor parameter of the same
   * name shadows this field, so init assigns it explicitly through this.
   */
  private val __db: RoomDatabase

  /**
   * Adapter behind put. On a clash with a unique or primary key, INSERT OR REPLACE makes SQLite
   * delete the old row and insert the new one. Every column is therefore overwritten, nullable
   * ones included, and nothing is merged from the old row.
   */
  private val insertAdapterOfImportJobRow: EntityInsertAdapter<ImportJobRow>

  /**
   * Adapter behind insertIfAbsent. It writes the same thirty columns in the same order, but INSERT
   * OR IGNORE leaves a clashing row untouched and inserts nothing.
   */
  private val insertAndReturnIdAdapterOfImportJobRow: EntityInsertAdapter<ImportJobRow>
  /**
   * Builds both adapters once per DAO instance. Their bind bodies are identical and the two SQL
   * strings differ only in the conflict clause. A column change must therefore be made in both
   * queries, both bind bodies and every read mapping below.
   */
  init {
    // Assigns the field before the adapters are built. The adapters do not keep the database; each
    // insert call hands them a connection.
    this.__db = __db
    // Subclass of Room's EntityInsertAdapter. Room prepares the text from createQuery, passes the
    // statement and entity to bind, then steps the statement on the caller's connection.
    this.insertAdapterOfImportJobRow = object : EntityInsertAdapter<ImportJobRow>() {
      // The column list fixes each placeholder's position: the Nth backquoted name receives the
      // value bound at index N below. Adding or moving a column means renumbering every later bind
      // in both adapters.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `album_imports_v1` (`owner`,`id`,`requestId`,`sessionId`,`runId`,`stage`,`status`,`attempt`,`quality`,`origin`,`sourceUri`,`sourceName`,`sourceSizeBytes`,`sourceSha256`,`takenAtMs`,`dateSource`,`defaultTitle`,`probeJson`,`planJson`,`durationUs`,`inventoryJson`,`outputBytes`,`totalAssets`,`percent`,`failure`,`createdAtMs`,`changedAtMs`,`doneAtMs`,`channelId`,`folderId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the entity in column order with 1-based indexes. Non-null fields bind directly and
      // Int fields are widened to Long. Each nullable field is checked first, so a Kotlin null is
      // stored as SQL NULL rather than as text or a number.
      protected override fun bind(statement: SQLiteStatement, entity: ImportJobRow) {
        // owner and id take the first two placeholders. Every read, delete and update below
        // filters on owner.
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.id)
        // requestId, sessionId and runId are non-null. They are the lookup columns for jobFor and
        // jobOfRun, so every stored row can be found by those methods.
        statement.bindText(3, entity.requestId)
        statement.bindText(4, entity.sessionId)
        statement.bindText(5, entity.runId)
        // stage and status are stored as plain text. Other statements compare them with literals
        // such as 'DONE', 'ACTIVE' and 'DELETE_PENDING', so the exact spelling stored here decides
        // which queries and guarded updates match the row.
        statement.bindText(6, entity.stage)
        statement.bindText(7, entity.status)
        // attempt is an Int written as an integer. advance and advanceProgress later compare it
        // for equality, and reads narrow it back with toInt.
        statement.bindLong(8, entity.attempt.toLong())
        statement.bindText(9, entity.quality)
        statement.bindText(10, entity.origin)
        statement.bindText(11, entity.sourceUri)
        // The nullable property is read once into a local, which lets Kotlin smart-cast it to
        // String for bindText. The same pattern repeats for every nullable column below.
        val _tmpSourceName: String? = entity.sourceName
        if (_tmpSourceName == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSourceName)
        }
        // sourceSizeBytes is a non-null Long and binds directly. The optional hash after it goes
        // through the null branch.
        statement.bindLong(13, entity.sourceSizeBytes)
        val _tmpSourceSha256: String? = entity.sourceSha256
        if (_tmpSourceSha256 == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpSourceSha256)
        }
        // takenAtMs, dateSource and defaultTitle are required. None of the UPDATE statements in
        // this class change them, so only a full put rewrites them.
        statement.bindLong(15, entity.takenAtMs)
        statement.bindText(16, entity.dateSource)
        statement.bindText(17, entity.defaultTitle)
        // probeJson, planJson and inventoryJson are stored as opaque text. Nothing in this class
        // parses or checks them, so whatever string the entity holds is stored as is.
        val _tmpProbeJson: String? = entity.probeJson
        if (_tmpProbeJson == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpProbeJson)
        }
        val _tmpPlanJson: String? = entity.planJson
        if (_tmpPlanJson == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpPlanJson)
        }
        // durationUs is an optional Long. A missing value is stored as NULL rather than 0, and the
        // reads return null for it.
        val _tmpDurationUs: Long? = entity.durationUs
        if (_tmpDurationUs == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpDurationUs)
        }
        val _tmpInventoryJson: String? = entity.inventoryJson
        if (_tmpInventoryJson == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpInventoryJson)
        }
        val _tmpOutputBytes: Long? = entity.outputBytes
        if (_tmpOutputBytes == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpOutputBytes)
        }
        // totalAssets and percent are Ints widened to Long. No range check happens here, so a
        // percent outside 0..100 is stored exactly as given.
        statement.bindLong(23, entity.totalAssets.toLong())
        statement.bindLong(24, entity.percent.toLong())
        val _tmpFailure: String? = entity.failure
        if (_tmpFailure == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpFailure)
        }
        // createdAtMs decides where the job appears in every sorted list below. changedAtMs is
        // also rewritten by each guarded UPDATE.
        statement.bindLong(26, entity.createdAtMs)
        statement.bindLong(27, entity.changedAtMs)
        // doneAtMs is nullable, and none of the UPDATE statements set it. It changes only when a
        // whole row is written through put.
        val _tmpDoneAtMs: Long? = entity.doneAtMs
        if (_tmpDoneAtMs == null) {
          statement.bindNull(28)
        } else {
          statement.bindLong(28, _tmpDoneAtMs)
        }
        // channelId and folderId are optional and are handled the same way as the other nullable
        // columns.
        val _tmpChannelId: String? = entity.channelId
        if (_tmpChannelId == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpChannelId)
        }
        val _tmpFolderId: String? = entity.folderId
        if (_tmpFolderId == null) {
          statement.bindNull(30)
        } else {
          // folderId fills the thirtieth and last placeholder. SQLite treats a placeholder that is
          // never bound as NULL, so a missing bind would not raise an error; the column would just
          // be stored as NULL.
          statement.bindText(30, _tmpFolderId)
        }
      }
    }
    // Used only by insertIfAbsent. Its caller learns from the returned id whether its row was
    // stored.
    this.insertAndReturnIdAdapterOfImportJobRow = object : EntityInsertAdapter<ImportJobRow>() {
      // OR IGNORE skips a clashing row without raising a constraint error. The only sign of the
      // skip is the id that insertAndReturnId reports.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `album_imports_v1` (`owner`,`id`,`requestId`,`sessionId`,`runId`,`stage`,`status`,`attempt`,`quality`,`origin`,`sourceUri`,`sourceName`,`sourceSizeBytes`,`sourceSha256`,`takenAtMs`,`dateSource`,`defaultTitle`,`probeJson`,`planJson`,`durationUs`,`inventoryJson`,`outputBytes`,`totalAssets`,`percent`,`failure`,`createdAtMs`,`changedAtMs`,`doneAtMs`,`channelId`,`folderId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Must stay in step with the bind body of insertAdapterOfImportJobRow. Both fill
      // placeholders 1 to 30 in the order of their column lists.
      protected override fun bind(statement: SQLiteStatement, entity: ImportJobRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.requestId)
        statement.bindText(4, entity.sessionId)
        statement.bindText(5, entity.runId)
        statement.bindText(6, entity.stage)
        statement.bindText(7, entity.status)
        statement.bindLong(8, entity.attempt.toLong())
        statement.bindText(9, entity.quality)
        statement.bindText(10, entity.origin)
        statement.bindText(11, entity.sourceUri)
        val _tmpSourceName: String? = entity.sourceName
        if (_tmpSourceName == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSourceName)
        }
        statement.bindLong(13, entity.sourceSizeBytes)
        val _tmpSourceSha256: String? = entity.sourceSha256
        if (_tmpSourceSha256 == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpSourceSha256)
        }
        // takenAtMs, dateSource and defaultTitle keep the values given to the first successful
        // insert for as long as the row exists, unless a later put replaces the row.
        statement.bindLong(15, entity.takenAtMs)
        statement.bindText(16, entity.dateSource)
        statement.bindText(17, entity.defaultTitle)
        val _tmpProbeJson: String? = entity.probeJson
        if (_tmpProbeJson == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpProbeJson)
        }
        val _tmpPlanJson: String? = entity.planJson
        if (_tmpPlanJson == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpPlanJson)
        }
        val _tmpDurationUs: Long? = entity.durationUs
        if (_tmpDurationUs == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpDurationUs)
        }
        val _tmpInventoryJson: String? = entity.inventoryJson
        if (_tmpInventoryJson == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpInventoryJson)
        }
        val _tmpOutputBytes: Long? = entity.outputBytes
        if (_tmpOutputBytes == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpOutputBytes)
        }
        // Widening Int to Long never loses a value. Only the reads, which narrow Long back to Int,
        // can change a number that is out of range.
        statement.bindLong(23, entity.totalAssets.toLong())
        statement.bindLong(24, entity.percent.toLong())
        val _tmpFailure: String? = entity.failure
        if (_tmpFailure == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpFailure)
        }
        // createdAtMs is the primary sort key of jobs, jobsChanged, unfinished and tombstones. The
        // value stored first therefore decides where the job appears in those lists.
        statement.bindLong(26, entity.createdAtMs)
        statement.bindLong(27, entity.changedAtMs)
        // doneAtMs, channelId and folderId can be written only by the two insert adapters. The
        // guarded updates leave them as they are.
        val _tmpDoneAtMs: Long? = entity.doneAtMs
        if (_tmpDoneAtMs == null) {
          statement.bindNull(28)
        } else {
          statement.bindLong(28, _tmpDoneAtMs)
        }
        val _tmpChannelId: String? = entity.channelId
        if (_tmpChannelId == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpChannelId)
        }
        val _tmpFolderId: String? = entity.folderId
        if (_tmpFolderId == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpFolderId)
        }
      }
    }
  }

  /**
   * Runs the replacing insert on a writable connection inside a transaction, because
   * performSuspending is called with isReadOnly false and inTransaction true. The caller suspends
   * until the transaction ends. Calling put with an existing key rewrites the whole row, including
   * any stage or status set in the meantime by advance or claimDelete.
   */
  public override suspend fun put(row: ImportJobRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    insertAdapterOfImportJobRow.insert(_connection, row)
  }

  /**
   * Returns the rowid SQLite assigns to a new row. When a clashing row exists and OR IGNORE skips
   * the insert, Room's insertAndReturnId returns -1. Example: the first call with a new key might
   * return 7; a second call with the same key returns -1 and leaves row 7 unchanged.
   */
  public override suspend fun insertIfAbsent(row: ImportJobRow): Long = performSuspending(__db,
      false, true) { _connection ->
    insertAndReturnIdAdapterOfImportJobRow.insertAndReturnId(_connection, row)
  }

  /**
   * Looks up one job by owner and id on a read-only connection without a transaction. Returns null
   * when no row matches. When several rows match, only the first one SQLite produces is read, and
   * with no ORDER BY the query does not decide which one that is.
   */
  public override suspend fun job(owner: String, id: String): ImportJobRow? {
    val _sql: String = "SELECT * FROM album_imports_v1 WHERE owner = ? AND id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement on every path, including when
      // getColumnIndexOrThrow or a column read throws.
      try {
        // Placeholders are numbered from 1 in the order they appear in the SQL text: owner first,
        // then id.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // Columns are found by name because the query uses SELECT *, so their physical order in
        // the table does not matter. getColumnIndexOrThrow throws if a name is absent, so a
        // renamed column fails here before any row is read.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfTakenAtMs: Int = getColumnIndexOrThrow(_stmt, "takenAtMs")
        val _columnIndexOfDateSource: Int = getColumnIndexOrThrow(_stmt, "dateSource")
        val _columnIndexOfDefaultTitle: Int = getColumnIndexOrThrow(_stmt, "defaultTitle")
        val _columnIndexOfProbeJson: Int = getColumnIndexOrThrow(_stmt, "probeJson")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _columnIndexOfDurationUs: Int = getColumnIndexOrThrow(_stmt, "durationUs")
        val _columnIndexOfInventoryJson: Int = getColumnIndexOrThrow(_stmt, "inventoryJson")
        val _columnIndexOfOutputBytes: Int = getColumnIndexOrThrow(_stmt, "outputBytes")
        val _columnIndexOfTotalAssets: Int = getColumnIndexOrThrow(_stmt, "totalAssets")
        val _columnIndexOfPercent: Int = getColumnIndexOrThrow(_stmt, "percent")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _columnIndexOfDoneAtMs: Int = getColumnIndexOrThrow(_stmt, "doneAtMs")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        // _result is assigned on both branches below, which satisfies Kotlin's definite-assignment
        // rule for the val before it is returned.
        val _result: ImportJobRow?
        if (_stmt.step()) {
          // This branch runs when the single step() call found a row. Because step() is called
          // only once, further matching rows are never read.
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempt: Int
          // attempt is read as a Long and narrowed with toInt, which keeps the low 32 bits. A
          // stored 4294967298 would come back as 2. totalAssets and percent are narrowed the same
          // way further down.
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          // isNull is checked before the text is read, so a SQL NULL becomes Kotlin null. Every
          // nullable field below follows the same pattern.
          val _tmpSourceName: String?
          if (_stmt.isNull(_columnIndexOfSourceName)) {
            _tmpSourceName = null
          } else {
            _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          }
          val _tmpSourceSizeBytes: Long
          _tmpSourceSizeBytes = _stmt.getLong(_columnIndexOfSourceSizeBytes)
          val _tmpSourceSha256: String?
          if (_stmt.isNull(_columnIndexOfSourceSha256)) {
            _tmpSourceSha256 = null
          } else {
            _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          }
          val _tmpTakenAtMs: Long
          _tmpTakenAtMs = _stmt.getLong(_columnIndexOfTakenAtMs)
          val _tmpDateSource: String
          _tmpDateSource = _stmt.getText(_columnIndexOfDateSource)
          val _tmpDefaultTitle: String
          _tmpDefaultTitle = _stmt.getText(_columnIndexOfDefaultTitle)
          val _tmpProbeJson: String?
          if (_stmt.isNull(_columnIndexOfProbeJson)) {
            _tmpProbeJson = null
          } else {
            _tmpProbeJson = _stmt.getText(_columnIndexOfProbeJson)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          val _tmpDurationUs: Long?
          if (_stmt.isNull(_columnIndexOfDurationUs)) {
            _tmpDurationUs = null
          } else {
            _tmpDurationUs = _stmt.getLong(_columnIndexOfDurationUs)
          }
          val _tmpInventoryJson: String?
          if (_stmt.isNull(_columnIndexOfInventoryJson)) {
            _tmpInventoryJson = null
          } else {
            _tmpInventoryJson = _stmt.getText(_columnIndexOfInventoryJson)
          }
          val _tmpOutputBytes: Long?
          if (_stmt.isNull(_columnIndexOfOutputBytes)) {
            _tmpOutputBytes = null
          } else {
            _tmpOutputBytes = _stmt.getLong(_columnIndexOfOutputBytes)
          }
          val _tmpTotalAssets: Int
          _tmpTotalAssets = _stmt.getLong(_columnIndexOfTotalAssets).toInt()
          val _tmpPercent: Int
          _tmpPercent = _stmt.getLong(_columnIndexOfPercent).toInt()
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
          val _tmpDoneAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDoneAtMs)) {
            _tmpDoneAtMs = null
          } else {
            _tmpDoneAtMs = _stmt.getLong(_columnIndexOfDoneAtMs)
          }
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpFolderId: String?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          }
          // The arguments are passed by position in ImportJobRow's constructor order. Reordering
          // two constructor parameters of the same type, such as two Strings, would silently swap
          // their values here without a compile error.
          _result =
              ImportJobRow(_tmpOwner,_tmpId,_tmpRequestId,_tmpSessionId,_tmpRunId,_tmpStage,_tmpStatus,_tmpAttempt,_tmpQuality,_tmpOrigin,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpSourceSha256,_tmpTakenAtMs,_tmpDateSource,_tmpDefaultTitle,_tmpProbeJson,_tmpPlanJson,_tmpDurationUs,_tmpInventoryJson,_tmpOutputBytes,_tmpTotalAssets,_tmpPercent,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpDoneAtMs,_tmpChannelId,_tmpFolderId)
        } else {
          // An empty result returns null rather than throwing, so callers must handle a missing
          // job.
          _result = null
        }
        // The last expression of the block is the value performSuspending returns to the caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the job for one owner, request and source URI. The three comparisons are combined with
   * AND, so a row must match all of them. Like job, it reads at most one row and returns null when
   * nothing matches.
   */
  public override suspend fun jobFor(
    owner: String,
    requestId: String,
    sourceUri: String,
  ): ImportJobRow? {
    // The three values are bound in the order owner, requestId, sourceUri, matching the
    // placeholders from left to right.
    val _sql: String = "SELECT * FROM album_imports_v1 WHERE owner = ? AND requestId = ? AND sourceUri = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, requestId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sourceUri)
        // Resolves columns by name exactly as job does. The indexes are computed once per call,
        // before stepping, and reused for the row that is read.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfTakenAtMs: Int = getColumnIndexOrThrow(_stmt, "takenAtMs")
        val _columnIndexOfDateSource: Int = getColumnIndexOrThrow(_stmt, "dateSource")
        val _columnIndexOfDefaultTitle: Int = getColumnIndexOrThrow(_stmt, "defaultTitle")
        val _columnIndexOfProbeJson: Int = getColumnIndexOrThrow(_stmt, "probeJson")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _columnIndexOfDurationUs: Int = getColumnIndexOrThrow(_stmt, "durationUs")
        val _columnIndexOfInventoryJson: Int = getColumnIndexOrThrow(_stmt, "inventoryJson")
        val _columnIndexOfOutputBytes: Int = getColumnIndexOrThrow(_stmt, "outputBytes")
        val _columnIndexOfTotalAssets: Int = getColumnIndexOrThrow(_stmt, "totalAssets")
        val _columnIndexOfPercent: Int = getColumnIndexOrThrow(_stmt, "percent")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _columnIndexOfDoneAtMs: Int = getColumnIndexOrThrow(_stmt, "doneAtMs")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _result: ImportJobRow?
        if (_stmt.step()) {
          // Only the first matching row is mapped. If several rows share this owner, request and
          // URI, this query does not decide which one comes back.
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpSourceName: String?
          if (_stmt.isNull(_columnIndexOfSourceName)) {
            _tmpSourceName = null
          } else {
            _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          }
          val _tmpSourceSizeBytes: Long
          _tmpSourceSizeBytes = _stmt.getLong(_columnIndexOfSourceSizeBytes)
          val _tmpSourceSha256: String?
          if (_stmt.isNull(_columnIndexOfSourceSha256)) {
            _tmpSourceSha256 = null
          } else {
            _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          }
          val _tmpTakenAtMs: Long
          _tmpTakenAtMs = _stmt.getLong(_columnIndexOfTakenAtMs)
          val _tmpDateSource: String
          _tmpDateSource = _stmt.getText(_columnIndexOfDateSource)
          val _tmpDefaultTitle: String
          _tmpDefaultTitle = _stmt.getText(_columnIndexOfDefaultTitle)
          val _tmpProbeJson: String?
          if (_stmt.isNull(_columnIndexOfProbeJson)) {
            _tmpProbeJson = null
          } else {
            _tmpProbeJson = _stmt.getText(_columnIndexOfProbeJson)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          val _tmpDurationUs: Long?
          if (_stmt.isNull(_columnIndexOfDurationUs)) {
            _tmpDurationUs = null
          } else {
            _tmpDurationUs = _stmt.getLong(_columnIndexOfDurationUs)
          }
          val _tmpInventoryJson: String?
          if (_stmt.isNull(_columnIndexOfInventoryJson)) {
            _tmpInventoryJson = null
          } else {
            _tmpInventoryJson = _stmt.getText(_columnIndexOfInventoryJson)
          }
          val _tmpOutputBytes: Long?
          if (_stmt.isNull(_columnIndexOfOutputBytes)) {
            _tmpOutputBytes = null
          } else {
            _tmpOutputBytes = _stmt.getLong(_columnIndexOfOutputBytes)
          }
          val _tmpTotalAssets: Int
          _tmpTotalAssets = _stmt.getLong(_columnIndexOfTotalAssets).toInt()
          val _tmpPercent: Int
          _tmpPercent = _stmt.getLong(_columnIndexOfPercent).toInt()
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
          val _tmpDoneAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDoneAtMs)) {
            _tmpDoneAtMs = null
          } else {
            _tmpDoneAtMs = _stmt.getLong(_columnIndexOfDoneAtMs)
          }
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpFolderId: String?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          }
          // The row object is built only after every column has been read. If a read throws,
          // _result is never assigned and the exception passes through the finally block to the
          // caller.
          _result =
              ImportJobRow(_tmpOwner,_tmpId,_tmpRequestId,_tmpSessionId,_tmpRunId,_tmpStage,_tmpStatus,_tmpAttempt,_tmpQuality,_tmpOrigin,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpSourceSha256,_tmpTakenAtMs,_tmpDateSource,_tmpDefaultTitle,_tmpProbeJson,_tmpPlanJson,_tmpDurationUs,_tmpInventoryJson,_tmpOutputBytes,_tmpTotalAssets,_tmpPercent,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpDoneAtMs,_tmpChannelId,_tmpFolderId)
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
   * Finds a job by owner, sessionId and runId, a third way to look up a row besides id and the
   * requestId plus sourceUri pair. It uses the same single-row, null-when-missing mapping as job.
   */
  public override suspend fun jobOfRun(
    owner: String,
    sessionId: String,
    runId: String,
  ): ImportJobRow? {
    // sourceUri and requestId play no part here; rows are matched on session and run within the
    // owner.
    val _sql: String = "SELECT * FROM album_imports_v1 WHERE owner = ? AND sessionId = ? AND runId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        // A table column that this mapping does not name is simply not read. A column named here
        // but missing from the table makes getColumnIndexOrThrow throw.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfTakenAtMs: Int = getColumnIndexOrThrow(_stmt, "takenAtMs")
        val _columnIndexOfDateSource: Int = getColumnIndexOrThrow(_stmt, "dateSource")
        val _columnIndexOfDefaultTitle: Int = getColumnIndexOrThrow(_stmt, "defaultTitle")
        val _columnIndexOfProbeJson: Int = getColumnIndexOrThrow(_stmt, "probeJson")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _columnIndexOfDurationUs: Int = getColumnIndexOrThrow(_stmt, "durationUs")
        val _columnIndexOfInventoryJson: Int = getColumnIndexOrThrow(_stmt, "inventoryJson")
        val _columnIndexOfOutputBytes: Int = getColumnIndexOrThrow(_stmt, "outputBytes")
        val _columnIndexOfTotalAssets: Int = getColumnIndexOrThrow(_stmt, "totalAssets")
        val _columnIndexOfPercent: Int = getColumnIndexOrThrow(_stmt, "percent")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _columnIndexOfDoneAtMs: Int = getColumnIndexOrThrow(_stmt, "doneAtMs")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _result: ImportJobRow?
        if (_stmt.step()) {
          // Every value is copied into a Kotlin String or number before the statement is closed,
          // so the returned ImportJobRow does not depend on the closed statement.
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpSourceName: String?
          if (_stmt.isNull(_columnIndexOfSourceName)) {
            _tmpSourceName = null
          } else {
            _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          }
          val _tmpSourceSizeBytes: Long
          _tmpSourceSizeBytes = _stmt.getLong(_columnIndexOfSourceSizeBytes)
          val _tmpSourceSha256: String?
          if (_stmt.isNull(_columnIndexOfSourceSha256)) {
            _tmpSourceSha256 = null
          } else {
            _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          }
          val _tmpTakenAtMs: Long
          _tmpTakenAtMs = _stmt.getLong(_columnIndexOfTakenAtMs)
          val _tmpDateSource: String
          _tmpDateSource = _stmt.getText(_columnIndexOfDateSource)
          val _tmpDefaultTitle: String
          _tmpDefaultTitle = _stmt.getText(_columnIndexOfDefaultTitle)
          val _tmpProbeJson: String?
          if (_stmt.isNull(_columnIndexOfProbeJson)) {
            _tmpProbeJson = null
          } else {
            _tmpProbeJson = _stmt.getText(_columnIndexOfProbeJson)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          val _tmpDurationUs: Long?
          if (_stmt.isNull(_columnIndexOfDurationUs)) {
            _tmpDurationUs = null
          } else {
            _tmpDurationUs = _stmt.getLong(_columnIndexOfDurationUs)
          }
          val _tmpInventoryJson: String?
          if (_stmt.isNull(_columnIndexOfInventoryJson)) {
            _tmpInventoryJson = null
          } else {
            _tmpInventoryJson = _stmt.getText(_columnIndexOfInventoryJson)
          }
          val _tmpOutputBytes: Long?
          if (_stmt.isNull(_columnIndexOfOutputBytes)) {
            _tmpOutputBytes = null
          } else {
            _tmpOutputBytes = _stmt.getLong(_columnIndexOfOutputBytes)
          }
          val _tmpTotalAssets: Int
          _tmpTotalAssets = _stmt.getLong(_columnIndexOfTotalAssets).toInt()
          val _tmpPercent: Int
          _tmpPercent = _stmt.getLong(_columnIndexOfPercent).toInt()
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
          val _tmpDoneAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDoneAtMs)) {
            _tmpDoneAtMs = null
          } else {
            _tmpDoneAtMs = _stmt.getLong(_columnIndexOfDoneAtMs)
          }
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpFolderId: String?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          }
          // This mapping is the third copy of the same thirty reads. A change to ImportJobRow must
          // be repeated in each read method of this class.
          _result =
              ImportJobRow(_tmpOwner,_tmpId,_tmpRequestId,_tmpSessionId,_tmpRunId,_tmpStage,_tmpStatus,_tmpAttempt,_tmpQuality,_tmpOrigin,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpSourceSha256,_tmpTakenAtMs,_tmpDateSource,_tmpDefaultTitle,_tmpProbeJson,_tmpPlanJson,_tmpDurationUs,_tmpInventoryJson,_tmpOutputBytes,_tmpTotalAssets,_tmpPercent,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpDoneAtMs,_tmpChannelId,_tmpFolderId)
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
   * Counts rows of original_upload_intents_v2 that have a receiptId and whose asset, joined by
   * assetId, belongs to the given streamId. It reads two tables other than album_imports_v1 and
   * returns 0 when nothing matches.
   */
  public override suspend fun importReceiptCount(streamId: String): Long {
    // The inner JOIN drops intents whose assetId has no asset row. COUNT(*) counts joined pairs,
    // so an intent matching two asset rows with the same assetId would be counted twice. Example:
    // three intents on stream S, two of them with a receiptId, gives 2.
    val _sql: String = "SELECT COUNT(*) FROM original_upload_intents_v2 AS u JOIN media_assets_v2 AS a ON a.assetId = u.assetId WHERE a.streamId = ? AND u.receiptId IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // A single aggregate statement gives its count in one step, so it runs on a read-only
      // connection without a transaction.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, streamId)
        val _result: Long
        // COUNT(*) always returns exactly one row, so the 0L branch is only a fallback. No matches
        // still reaches the caller as 0 through getLong.
        if (_stmt.step()) {
          // The count is the only column of the result, at index 0.
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a cold Flow that runs the query when collected and runs it again each time Room
   * invalidates album_imports_v1. Writes to other tables, including the ones importReceiptCount
   * reads, do not trigger a new emission. Each emission is a new list of all jobs for the owner.
   */
  public override fun jobsChanged(owner: String): Flow<List<ImportJobRow>> {
    // Newest first by createdAtMs, with id ascending as a tie-break so that rows created in the
    // same millisecond keep a stable order. Example: rows (100,a), (200,b), (200,a) are emitted as
    // (200,a), (200,b), (100,a).
    val _sql: String = "SELECT * FROM album_imports_v1 WHERE owner = ? ORDER BY createdAtMs DESC, id"
    // false means the query runs without a transaction. The array names the only table whose
    // changes make the Flow run the block again.
    return createFlow(__db, false, arrayOf("album_imports_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfTakenAtMs: Int = getColumnIndexOrThrow(_stmt, "takenAtMs")
        val _columnIndexOfDateSource: Int = getColumnIndexOrThrow(_stmt, "dateSource")
        val _columnIndexOfDefaultTitle: Int = getColumnIndexOrThrow(_stmt, "defaultTitle")
        val _columnIndexOfProbeJson: Int = getColumnIndexOrThrow(_stmt, "probeJson")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _columnIndexOfDurationUs: Int = getColumnIndexOrThrow(_stmt, "durationUs")
        val _columnIndexOfInventoryJson: Int = getColumnIndexOrThrow(_stmt, "inventoryJson")
        val _columnIndexOfOutputBytes: Int = getColumnIndexOrThrow(_stmt, "outputBytes")
        val _columnIndexOfTotalAssets: Int = getColumnIndexOrThrow(_stmt, "totalAssets")
        val _columnIndexOfPercent: Int = getColumnIndexOrThrow(_stmt, "percent")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _columnIndexOfDoneAtMs: Int = getColumnIndexOrThrow(_stmt, "doneAtMs")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        // An owner with no jobs produces an empty list, never null.
        val _result: MutableList<ImportJobRow> = mutableListOf()
        // Loops until step() returns false, mapping rows in the order SQLite returns them, which
        // the ORDER BY fixes.
        while (_stmt.step()) {
          val _item: ImportJobRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpSourceName: String?
          if (_stmt.isNull(_columnIndexOfSourceName)) {
            _tmpSourceName = null
          } else {
            _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          }
          val _tmpSourceSizeBytes: Long
          _tmpSourceSizeBytes = _stmt.getLong(_columnIndexOfSourceSizeBytes)
          val _tmpSourceSha256: String?
          if (_stmt.isNull(_columnIndexOfSourceSha256)) {
            _tmpSourceSha256 = null
          } else {
            _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          }
          val _tmpTakenAtMs: Long
          _tmpTakenAtMs = _stmt.getLong(_columnIndexOfTakenAtMs)
          val _tmpDateSource: String
          _tmpDateSource = _stmt.getText(_columnIndexOfDateSource)
          val _tmpDefaultTitle: String
          _tmpDefaultTitle = _stmt.getText(_columnIndexOfDefaultTitle)
          val _tmpProbeJson: String?
          if (_stmt.isNull(_columnIndexOfProbeJson)) {
            _tmpProbeJson = null
          } else {
            _tmpProbeJson = _stmt.getText(_columnIndexOfProbeJson)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          val _tmpDurationUs: Long?
          if (_stmt.isNull(_columnIndexOfDurationUs)) {
            _tmpDurationUs = null
          } else {
            _tmpDurationUs = _stmt.getLong(_columnIndexOfDurationUs)
          }
          val _tmpInventoryJson: String?
          if (_stmt.isNull(_columnIndexOfInventoryJson)) {
            _tmpInventoryJson = null
          } else {
            _tmpInventoryJson = _stmt.getText(_columnIndexOfInventoryJson)
          }
          val _tmpOutputBytes: Long?
          if (_stmt.isNull(_columnIndexOfOutputBytes)) {
            _tmpOutputBytes = null
          } else {
            _tmpOutputBytes = _stmt.getLong(_columnIndexOfOutputBytes)
          }
          val _tmpTotalAssets: Int
          _tmpTotalAssets = _stmt.getLong(_columnIndexOfTotalAssets).toInt()
          val _tmpPercent: Int
          _tmpPercent = _stmt.getLong(_columnIndexOfPercent).toInt()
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
          val _tmpDoneAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDoneAtMs)) {
            _tmpDoneAtMs = null
          } else {
            _tmpDoneAtMs = _stmt.getLong(_columnIndexOfDoneAtMs)
          }
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpFolderId: String?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          }
          _item =
              ImportJobRow(_tmpOwner,_tmpId,_tmpRequestId,_tmpSessionId,_tmpRunId,_tmpStage,_tmpStatus,_tmpAttempt,_tmpQuality,_tmpOrigin,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpSourceSha256,_tmpTakenAtMs,_tmpDateSource,_tmpDefaultTitle,_tmpProbeJson,_tmpPlanJson,_tmpDurationUs,_tmpInventoryJson,_tmpOutputBytes,_tmpTotalAssets,_tmpPercent,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpDoneAtMs,_tmpChannelId,_tmpFolderId)
          // The list is filled completely before the block returns, so collectors never receive a
          // partial result.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of jobsChanged. It uses the same SQL and ordering, runs once on a read-only
   * connection and returns a list; later changes are not reported to the caller.
   */
  public override suspend fun jobs(owner: String): List<ImportJobRow> {
    // The SQL must stay identical to the text in jobsChanged if both are meant to list jobs in the
    // same order.
    val _sql: String = "SELECT * FROM album_imports_v1 WHERE owner = ? ORDER BY createdAtMs DESC, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfTakenAtMs: Int = getColumnIndexOrThrow(_stmt, "takenAtMs")
        val _columnIndexOfDateSource: Int = getColumnIndexOrThrow(_stmt, "dateSource")
        val _columnIndexOfDefaultTitle: Int = getColumnIndexOrThrow(_stmt, "defaultTitle")
        val _columnIndexOfProbeJson: Int = getColumnIndexOrThrow(_stmt, "probeJson")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _columnIndexOfDurationUs: Int = getColumnIndexOrThrow(_stmt, "durationUs")
        val _columnIndexOfInventoryJson: Int = getColumnIndexOrThrow(_stmt, "inventoryJson")
        val _columnIndexOfOutputBytes: Int = getColumnIndexOrThrow(_stmt, "outputBytes")
        val _columnIndexOfTotalAssets: Int = getColumnIndexOrThrow(_stmt, "totalAssets")
        val _columnIndexOfPercent: Int = getColumnIndexOrThrow(_stmt, "percent")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _columnIndexOfDoneAtMs: Int = getColumnIndexOrThrow(_stmt, "doneAtMs")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _result: MutableList<ImportJobRow> = mutableListOf()
        // This loop copies the mapping in jobsChanged. Each copy must be edited on its own.
        while (_stmt.step()) {
          val _item: ImportJobRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpSourceName: String?
          if (_stmt.isNull(_columnIndexOfSourceName)) {
            _tmpSourceName = null
          } else {
            _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          }
          val _tmpSourceSizeBytes: Long
          _tmpSourceSizeBytes = _stmt.getLong(_columnIndexOfSourceSizeBytes)
          val _tmpSourceSha256: String?
          if (_stmt.isNull(_columnIndexOfSourceSha256)) {
            _tmpSourceSha256 = null
          } else {
            _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          }
          val _tmpTakenAtMs: Long
          _tmpTakenAtMs = _stmt.getLong(_columnIndexOfTakenAtMs)
          val _tmpDateSource: String
          _tmpDateSource = _stmt.getText(_columnIndexOfDateSource)
          val _tmpDefaultTitle: String
          _tmpDefaultTitle = _stmt.getText(_columnIndexOfDefaultTitle)
          val _tmpProbeJson: String?
          if (_stmt.isNull(_columnIndexOfProbeJson)) {
            _tmpProbeJson = null
          } else {
            _tmpProbeJson = _stmt.getText(_columnIndexOfProbeJson)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          val _tmpDurationUs: Long?
          if (_stmt.isNull(_columnIndexOfDurationUs)) {
            _tmpDurationUs = null
          } else {
            _tmpDurationUs = _stmt.getLong(_columnIndexOfDurationUs)
          }
          val _tmpInventoryJson: String?
          if (_stmt.isNull(_columnIndexOfInventoryJson)) {
            _tmpInventoryJson = null
          } else {
            _tmpInventoryJson = _stmt.getText(_columnIndexOfInventoryJson)
          }
          val _tmpOutputBytes: Long?
          if (_stmt.isNull(_columnIndexOfOutputBytes)) {
            _tmpOutputBytes = null
          } else {
            _tmpOutputBytes = _stmt.getLong(_columnIndexOfOutputBytes)
          }
          val _tmpTotalAssets: Int
          _tmpTotalAssets = _stmt.getLong(_columnIndexOfTotalAssets).toInt()
          val _tmpPercent: Int
          _tmpPercent = _stmt.getLong(_columnIndexOfPercent).toInt()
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
          val _tmpDoneAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDoneAtMs)) {
            _tmpDoneAtMs = null
          } else {
            _tmpDoneAtMs = _stmt.getLong(_columnIndexOfDoneAtMs)
          }
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpFolderId: String?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          }
          _item =
              ImportJobRow(_tmpOwner,_tmpId,_tmpRequestId,_tmpSessionId,_tmpRunId,_tmpStage,_tmpStatus,_tmpAttempt,_tmpQuality,_tmpOrigin,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpSourceSha256,_tmpTakenAtMs,_tmpDateSource,_tmpDefaultTitle,_tmpProbeJson,_tmpPlanJson,_tmpDurationUs,_tmpInventoryJson,_tmpOutputBytes,_tmpTotalAssets,_tmpPercent,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpDoneAtMs,_tmpChannelId,_tmpFolderId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the owner's jobs that are neither at stage DONE nor marked DELETE_PENDING, oldest first
   * by createdAtMs and then by id.
   */
  public override suspend fun unfinished(owner: String): List<ImportJobRow> {
    // A row is returned only when both tests pass. Examples: stage DONE with status ACTIVE fails
    // the first test; stage TRANSCODING with status DELETE_PENDING fails the second; stage
    // PACKAGING with status ACTIVE is returned. The literals must match exactly what writers
    // store.
    val _sql: String = "SELECT * FROM album_imports_v1 WHERE owner = ? AND stage != 'DONE' AND status != 'DELETE_PENDING' ORDER BY createdAtMs, id"
    // The list is a snapshot taken by one statement. A job that advance or claimDelete changes
    // afterwards is not updated in the returned list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfTakenAtMs: Int = getColumnIndexOrThrow(_stmt, "takenAtMs")
        val _columnIndexOfDateSource: Int = getColumnIndexOrThrow(_stmt, "dateSource")
        val _columnIndexOfDefaultTitle: Int = getColumnIndexOrThrow(_stmt, "defaultTitle")
        val _columnIndexOfProbeJson: Int = getColumnIndexOrThrow(_stmt, "probeJson")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _columnIndexOfDurationUs: Int = getColumnIndexOrThrow(_stmt, "durationUs")
        val _columnIndexOfInventoryJson: Int = getColumnIndexOrThrow(_stmt, "inventoryJson")
        val _columnIndexOfOutputBytes: Int = getColumnIndexOrThrow(_stmt, "outputBytes")
        val _columnIndexOfTotalAssets: Int = getColumnIndexOrThrow(_stmt, "totalAssets")
        val _columnIndexOfPercent: Int = getColumnIndexOrThrow(_stmt, "percent")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _columnIndexOfDoneAtMs: Int = getColumnIndexOrThrow(_stmt, "doneAtMs")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        // The order is ascending createdAtMs, the opposite of jobs, so the oldest unfinished job
        // comes first.
        val _result: MutableList<ImportJobRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImportJobRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpSourceName: String?
          if (_stmt.isNull(_columnIndexOfSourceName)) {
            _tmpSourceName = null
          } else {
            _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          }
          val _tmpSourceSizeBytes: Long
          _tmpSourceSizeBytes = _stmt.getLong(_columnIndexOfSourceSizeBytes)
          val _tmpSourceSha256: String?
          if (_stmt.isNull(_columnIndexOfSourceSha256)) {
            _tmpSourceSha256 = null
          } else {
            _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          }
          val _tmpTakenAtMs: Long
          _tmpTakenAtMs = _stmt.getLong(_columnIndexOfTakenAtMs)
          val _tmpDateSource: String
          _tmpDateSource = _stmt.getText(_columnIndexOfDateSource)
          val _tmpDefaultTitle: String
          _tmpDefaultTitle = _stmt.getText(_columnIndexOfDefaultTitle)
          val _tmpProbeJson: String?
          if (_stmt.isNull(_columnIndexOfProbeJson)) {
            _tmpProbeJson = null
          } else {
            _tmpProbeJson = _stmt.getText(_columnIndexOfProbeJson)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          val _tmpDurationUs: Long?
          if (_stmt.isNull(_columnIndexOfDurationUs)) {
            _tmpDurationUs = null
          } else {
            _tmpDurationUs = _stmt.getLong(_columnIndexOfDurationUs)
          }
          val _tmpInventoryJson: String?
          if (_stmt.isNull(_columnIndexOfInventoryJson)) {
            _tmpInventoryJson = null
          } else {
            _tmpInventoryJson = _stmt.getText(_columnIndexOfInventoryJson)
          }
          val _tmpOutputBytes: Long?
          if (_stmt.isNull(_columnIndexOfOutputBytes)) {
            _tmpOutputBytes = null
          } else {
            _tmpOutputBytes = _stmt.getLong(_columnIndexOfOutputBytes)
          }
          val _tmpTotalAssets: Int
          _tmpTotalAssets = _stmt.getLong(_columnIndexOfTotalAssets).toInt()
          val _tmpPercent: Int
          _tmpPercent = _stmt.getLong(_columnIndexOfPercent).toInt()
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
          val _tmpDoneAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDoneAtMs)) {
            _tmpDoneAtMs = null
          } else {
            _tmpDoneAtMs = _stmt.getLong(_columnIndexOfDoneAtMs)
          }
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpFolderId: String?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          }
          _item =
              ImportJobRow(_tmpOwner,_tmpId,_tmpRequestId,_tmpSessionId,_tmpRunId,_tmpStage,_tmpStatus,_tmpAttempt,_tmpQuality,_tmpOrigin,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpSourceSha256,_tmpTakenAtMs,_tmpDateSource,_tmpDefaultTitle,_tmpProbeJson,_tmpPlanJson,_tmpDurationUs,_tmpInventoryJson,_tmpOutputBytes,_tmpTotalAssets,_tmpPercent,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpDoneAtMs,_tmpChannelId,_tmpFolderId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the owner's jobs whose status is DELETE_PENDING, oldest first, whatever their stage.
   * These are exactly the rows that unfinished excludes by its status test.
   */
  public override suspend fun tombstones(owner: String): List<ImportJobRow> {
    // A row reaches this status through claimDelete. It can also reach it through put,
    // insertIfAbsent or advance when a caller passes that value as the status.
    val _sql: String = "SELECT * FROM album_imports_v1 WHERE owner = ? AND status = 'DELETE_PENDING' ORDER BY createdAtMs, id"
    // The result is a snapshot. A claim made after this query finishes appears only on the next
    // call.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempt: Int = getColumnIndexOrThrow(_stmt, "attempt")
        val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfTakenAtMs: Int = getColumnIndexOrThrow(_stmt, "takenAtMs")
        val _columnIndexOfDateSource: Int = getColumnIndexOrThrow(_stmt, "dateSource")
        val _columnIndexOfDefaultTitle: Int = getColumnIndexOrThrow(_stmt, "defaultTitle")
        val _columnIndexOfProbeJson: Int = getColumnIndexOrThrow(_stmt, "probeJson")
        val _columnIndexOfPlanJson: Int = getColumnIndexOrThrow(_stmt, "planJson")
        val _columnIndexOfDurationUs: Int = getColumnIndexOrThrow(_stmt, "durationUs")
        val _columnIndexOfInventoryJson: Int = getColumnIndexOrThrow(_stmt, "inventoryJson")
        val _columnIndexOfOutputBytes: Int = getColumnIndexOrThrow(_stmt, "outputBytes")
        val _columnIndexOfTotalAssets: Int = getColumnIndexOrThrow(_stmt, "totalAssets")
        val _columnIndexOfPercent: Int = getColumnIndexOrThrow(_stmt, "percent")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
        val _columnIndexOfDoneAtMs: Int = getColumnIndexOrThrow(_stmt, "doneAtMs")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _result: MutableList<ImportJobRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImportJobRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRequestId: String
          _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempt: Int
          _tmpAttempt = _stmt.getLong(_columnIndexOfAttempt).toInt()
          val _tmpQuality: String
          _tmpQuality = _stmt.getText(_columnIndexOfQuality)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpSourceName: String?
          if (_stmt.isNull(_columnIndexOfSourceName)) {
            _tmpSourceName = null
          } else {
            _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          }
          val _tmpSourceSizeBytes: Long
          _tmpSourceSizeBytes = _stmt.getLong(_columnIndexOfSourceSizeBytes)
          val _tmpSourceSha256: String?
          if (_stmt.isNull(_columnIndexOfSourceSha256)) {
            _tmpSourceSha256 = null
          } else {
            _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          }
          val _tmpTakenAtMs: Long
          _tmpTakenAtMs = _stmt.getLong(_columnIndexOfTakenAtMs)
          val _tmpDateSource: String
          _tmpDateSource = _stmt.getText(_columnIndexOfDateSource)
          val _tmpDefaultTitle: String
          _tmpDefaultTitle = _stmt.getText(_columnIndexOfDefaultTitle)
          val _tmpProbeJson: String?
          if (_stmt.isNull(_columnIndexOfProbeJson)) {
            _tmpProbeJson = null
          } else {
            _tmpProbeJson = _stmt.getText(_columnIndexOfProbeJson)
          }
          val _tmpPlanJson: String?
          if (_stmt.isNull(_columnIndexOfPlanJson)) {
            _tmpPlanJson = null
          } else {
            _tmpPlanJson = _stmt.getText(_columnIndexOfPlanJson)
          }
          val _tmpDurationUs: Long?
          if (_stmt.isNull(_columnIndexOfDurationUs)) {
            _tmpDurationUs = null
          } else {
            _tmpDurationUs = _stmt.getLong(_columnIndexOfDurationUs)
          }
          val _tmpInventoryJson: String?
          if (_stmt.isNull(_columnIndexOfInventoryJson)) {
            _tmpInventoryJson = null
          } else {
            _tmpInventoryJson = _stmt.getText(_columnIndexOfInventoryJson)
          }
          val _tmpOutputBytes: Long?
          if (_stmt.isNull(_columnIndexOfOutputBytes)) {
            _tmpOutputBytes = null
          } else {
            _tmpOutputBytes = _stmt.getLong(_columnIndexOfOutputBytes)
          }
          val _tmpTotalAssets: Int
          _tmpTotalAssets = _stmt.getLong(_columnIndexOfTotalAssets).toInt()
          val _tmpPercent: Int
          _tmpPercent = _stmt.getLong(_columnIndexOfPercent).toInt()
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
          val _tmpDoneAtMs: Long?
          if (_stmt.isNull(_columnIndexOfDoneAtMs)) {
            _tmpDoneAtMs = null
          } else {
            _tmpDoneAtMs = _stmt.getLong(_columnIndexOfDoneAtMs)
          }
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpFolderId: String?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          }
          _item =
              ImportJobRow(_tmpOwner,_tmpId,_tmpRequestId,_tmpSessionId,_tmpRunId,_tmpStage,_tmpStatus,_tmpAttempt,_tmpQuality,_tmpOrigin,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpSourceSha256,_tmpTakenAtMs,_tmpDateSource,_tmpDefaultTitle,_tmpProbeJson,_tmpPlanJson,_tmpDurationUs,_tmpInventoryJson,_tmpOutputBytes,_tmpTotalAssets,_tmpPercent,_tmpFailure,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpDoneAtMs,_tmpChannelId,_tmpFolderId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row for owner and id on a writable connection inside a transaction. A missing row
   * is not an error, and unlike the UPDATE methods below, no count of deleted rows is returned.
   */
  public override suspend fun delete(owner: String, id: String): Unit {
    val _sql: String = "DELETE FROM album_imports_v1 WHERE owner = ? AND id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // step() executes the DELETE. Its Boolean result is ignored because the statement returns
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves a job from fromStage to stage and sets status, percent and changedAtMs. This happens
   * only when the row's attempt equals attempt, its status is ACTIVE and its stage is still
   * fromStage. A count of 0 means a guard failed: the attempt changed, the stage already moved, or
   * the status left ACTIVE, for example after claimDelete.
   */
  public override suspend fun advance(
    owner: String,
    id: String,
    attempt: Int,
    fromStage: String,
    stage: String,
    status: String,
    percent: Int,
    changedAtMs: Long,
  ): Int {
    // Worked case: a row with attempt 2, stage TRANSCODING and status ACTIVE. advance(attempt 2,
    // fromStage TRANSCODING, stage PACKAGING, status ACTIVE) returns 1. Repeating the call returns
    // 0 because the stage is now PACKAGING. Setting status to anything other than ACTIVE blocks
    // every later advance and advanceProgress for the row.
    val _sql: String = "UPDATE album_imports_v1 SET stage = ?, status = ?, percent = ?, changedAtMs = ? WHERE owner = ? AND id = ? AND attempt = ? AND status = 'ACTIVE' AND stage = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The SET placeholders come first in the SQL text, so stage, status, percent and
        // changedAtMs take indexes 1 to 4 and the WHERE values take 5 to 8. Binding in the order
        // of the Kotlin parameter list would put values into the wrong columns.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, stage)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        _stmt.bindLong(_argIndex, percent.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, changedAtMs)
        _argIndex = 5
        _stmt.bindText(_argIndex, owner)
        _argIndex = 6
        _stmt.bindText(_argIndex, id)
        _argIndex = 7
        _stmt.bindLong(_argIndex, attempt.toLong())
        _argIndex = 8
        _stmt.bindText(_argIndex, fromStage)
        // step() runs the UPDATE. The guard check and the write happen in a single statement
        // inside a transaction, so nothing can run between the check and the change.
        _stmt.step()
        // getTotalChangedRows asks SQLite for changes(), the number of rows touched by the most
        // recent statement on this connection. It must therefore run right after step(), before
        // any other statement on the same connection.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates only percent and changedAtMs for a job that is still ACTIVE at the given stage and
   * attempt, leaving stage and status alone. Returns 1 when the row matched. Returns 0 when the
   * stage moved on, the attempt changed or the status left ACTIVE, so a progress report from a
   * replaced attempt changes nothing.
   */
  public override suspend fun advanceProgress(
    owner: String,
    id: String,
    attempt: Int,
    stage: String,
    percent: Int,
    changedAtMs: Long,
  ): Int {
    // percent is written as given, with no limit and no check that it increases. A later call with
    // a smaller value lowers it: percent 40 followed by a call with 35 stores 35.
    val _sql: String = "UPDATE album_imports_v1 SET percent = ?, changedAtMs = ? WHERE owner = ? AND id = ? AND attempt = ? AND status = 'ACTIVE' AND stage = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding follows the order of the SQL text: percent and changedAtMs first, then owner,
        // id, attempt and stage.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, percent.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, changedAtMs)
        _argIndex = 3
        _stmt.bindText(_argIndex, owner)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _argIndex = 5
        _stmt.bindLong(_argIndex, attempt.toLong())
        _argIndex = 6
        _stmt.bindText(_argIndex, stage)
        _stmt.step()
        // When no row matched, the result is 0 rather than an exception. Callers must read the
        // count to know whether anything changed.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks a job DELETE_PENDING unless it already is, but only while its stage is one of the five
   * stages listed. It checks neither attempt nor ACTIVE status, so it can mark a job that is still
   * running. Afterwards advance and advanceProgress stop matching the row, unfinished no longer
   * lists it and tombstones does.
   */
  public override suspend fun claimDelete(
    owner: String,
    id: String,
    changedAtMs: Long,
  ): Int {
    // Returns 1 on the first claim and 0 on a repeat, because the status test then fails. A row at
    // stage DONE, or at any stage outside the list, also gives 0. Example: stage COPYING with
    // status ACTIVE gives 1, and calling again gives 0.
    val _sql: String = "UPDATE album_imports_v1 SET status = 'DELETE_PENDING', changedAtMs = ? WHERE owner = ? AND id = ? AND status != 'DELETE_PENDING' AND stage IN ('PREPARING', 'TRANSCODING', 'PACKAGING', 'COPYING', 'REGISTERING')"
    // Each claim runs in its own write transaction. SQLite applies the writes one at a time, so of
    // two claims on the same id only the first sees a count of 1.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, changedAtMs)
        _argIndex = 2
        _stmt.bindText(_argIndex, owner)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
        // This count is the caller's only sign of whether its claim changed the row.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converters this DAO needs. The list is empty because every column is read and
   * written with the statement's text and integer calls as String, Long or Int.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
