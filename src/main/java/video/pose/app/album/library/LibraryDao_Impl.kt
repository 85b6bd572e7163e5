/*
 * Implements LibraryDao on a RoomDatabase across five tables: an operation log, folders, folder
 * members, demo items and a per-scope cursor. Inserts go through EntityInsertAdapter objects built
 * once in init. Updates and deletes use prepared statements. Every write runs through
 * performSuspending as a write transaction, and one-shot reads run read-only without a
 * transaction. Observable reads are built with createFlow, which runs the query and runs it again
 * whenever its named table changes, so a write through this class to that table makes the matching
 * Flow emit a fresh list. Operation rows start pending with a NULL ackUpTo, are stamped by ack,
 * and are removed by settleAcked or dropOp; applyPage is the one method that wraps other work in a
 * single explicit transaction.
 */
package video.pose.app.album.library

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class LibraryDao_Impl(
  __db: RoomDatabase,
) : LibraryDao {
  /**
   * Database handle that every method hands to performSuspending, performInTransactionSuspending
   * or createFlow; it is assigned in init from the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Adapter for the operation log. Its INSERT OR IGNORE leaves an existing conflicting row
   * untouched, unlike the OR REPLACE adapters below, which overwrite it.
   */
  private val __insertAdapterOfLibraryOpRow: EntityInsertAdapter<LibraryOpRow>

  private val __insertAdapterOfLibraryFolderRow: EntityInsertAdapter<LibraryFolderRow>

  private val __insertAdapterOfLibraryMemberRow: EntityInsertAdapter<LibraryMemberRow>

  private val __insertAdapterOfDemoItemRow: EntityInsertAdapter<DemoItemRow>

  private val __insertAdapterOfLibraryCursorRow: EntityInsertAdapter<LibraryCursorRow>

  /**
   * Each adapter pairs a fixed INSERT statement with a bind function that fills the placeholders
   * by 1-based position in the column list. Adding or reordering a column means changing both the
   * SQL and every later bind index.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfLibraryOpRow = object : EntityInsertAdapter<LibraryOpRow>() {
      // nullif(?, 0) turns a seq of 0 into NULL before it reaches the column, so a caller can pass
      // 0 for a row with no seq of its own; any other value is stored as given.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `library_ops_v1` (`seq`,`scope`,`opId`,`accountId`,`payloadJson`,`createdAtMs`,`ackUpTo`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibraryOpRow) {
        statement.bindLong(1, entity.seq)
        statement.bindText(2, entity.scope)
        statement.bindText(3, entity.opId)
        statement.bindText(4, entity.accountId)
        statement.bindText(5, entity.payloadJson)
        statement.bindLong(6, entity.createdAtMs)
        // A null ackUpTo is bound as SQL NULL, and that NULL is what pending, unsent, pendingCount
        // and scopesWithUnsent select on.
        val _tmpAckUpTo: Long? = entity.ackUpTo
        if (_tmpAckUpTo == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpAckUpTo)
        }
      }
    }
    this.__insertAdapterOfLibraryFolderRow = object :
        EntityInsertAdapter<LibraryFolderRow>() {
      // OR REPLACE means that on a uniqueness conflict the old row is deleted and this one is
      // inserted, so putting a folder again overwrites its name, parent and updatedAt.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `library_folders_v1` (`scope`,`id`,`parentId`,`name`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibraryFolderRow) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.id)
        // parentId may be null and is then stored as SQL NULL; folders reads it back with isNull,
        // so the null survives the round trip.
        val _tmpParentId: String? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpParentId)
        }
        statement.bindText(4, entity.name)
        statement.bindLong(5, entity.updatedAt)
      }
    }
    this.__insertAdapterOfLibraryMemberRow = object :
        EntityInsertAdapter<LibraryMemberRow>() {
      // All three member columns are bound as text. Replacing a row with an identical one leaves
      // the table content unchanged, so repeating putMembers with the same rows changes no data.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `library_members_v1` (`scope`,`folderId`,`ref`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibraryMemberRow) {
        statement.bindText(1, entity.scope)
        statement.bindText(2, entity.folderId)
        statement.bindText(3, entity.ref)
      }
    }
    // Thirteen placeholders are bound in the order of the column list; sourceUrl and trashedAt are
    // the only nullable ones.
    this.__insertAdapterOfDemoItemRow = object : EntityInsertAdapter<DemoItemRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `demo_items_v1` (`id`,`title`,`uploaderId`,`uploaderName`,`sourceUrl`,`durationUs`,`bytes`,`cameraId`,`streamId`,`version`,`createdAtMs`,`trashedAt`,`audio`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DemoItemRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.uploaderId)
        statement.bindText(4, entity.uploaderName)
        val _tmpSourceUrl: String? = entity.sourceUrl
        if (_tmpSourceUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceUrl)
        }
        statement.bindLong(6, entity.durationUs)
        statement.bindLong(7, entity.bytes)
        statement.bindText(8, entity.cameraId)
        statement.bindText(9, entity.streamId)
        statement.bindLong(10, entity.version)
        statement.bindLong(11, entity.createdAtMs)
        val _tmpTrashedAt: Long? = entity.trashedAt
        if (_tmpTrashedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpTrashedAt)
        }
        // The boolean is stored as an integer, with true as 1 and false as 0; demoItems and
        // demoItem read any nonzero value back as true.
        val _tmp: Int = if (entity.audio) 1 else 0
        statement.bindLong(13, _tmp.toLong())
      }
    }
    // cursor reads only the first row for a scope, so putCursor is how a scope's upTo and
    // pulledAtMs are changed; OR REPLACE overwrites the row on a key conflict.
    this.__insertAdapterOfLibraryCursorRow = object :
        EntityInsertAdapter<LibraryCursorRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `library_cursor_v1` (`scope`,`upTo`,`pulledAtMs`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibraryCursorRow) {
        statement.bindText(1, entity.scope)
        statement.bindLong(2, entity.upTo)
        statement.bindLong(3, entity.pulledAtMs)
      }
    }
  }

  /**
   * Runs in a write transaction and returns the id the adapter reports for the row. Because the
   * statement is INSERT OR IGNORE, a conflicting row is skipped instead of overwritten or raising
   * an error.
   */
  public override suspend fun insertOp(row: LibraryOpRow): Long = performSuspending(__db, false,
      true) { _connection ->
    return@performSuspending __insertAdapterOfLibraryOpRow.insertAndReturnId(_connection, row)
  }

  /**
   * Inserts the whole list inside one transaction, so an exception on any row rolls back the rows
   * written before it. An empty list writes nothing.
   */
  public override suspend fun putFolders(rows: List<LibraryFolderRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLibraryFolderRow.insert(_connection, rows)
  }

  /**
   * Same single-transaction batch behaviour as putFolders, applied to membership rows.
   */
  public override suspend fun putMembers(rows: List<LibraryMemberRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLibraryMemberRow.insert(_connection, rows)
  }

  /**
   * Batch upsert of items. Each write to demo_items_v1 makes any demoItems Flow run its query
   * again.
   */
  public override suspend fun putItems(rows: List<DemoItemRow>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfDemoItemRow.insert(_connection, rows)
  }

  /**
   * Writes one cursor row; afterwards every pulled Flow runs again, because it watches
   * library_cursor_v1.
   */
  public override suspend fun putCursor(row: LibraryCursorRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfLibraryCursorRow.insert(_connection, row)
  }

  /**
   * Runs the interface's own applyPage inside performInTransactionSuspending, so its work commits
   * as one unit, or is rolled back as a whole if it throws.
   */
  public override suspend fun applyPage(page: LibraryPage, nowMs: Long): Unit =
      performInTransactionSuspending(__db) {
    // super@LibraryDao_Impl calls the default body declared on LibraryDao rather than this
    // override, which avoids recursing back into the transaction wrapper.
    super@LibraryDao_Impl.applyPage(page, nowMs)
  }

  /**
   * Emits every folder of one scope, in no set order. It emits a new list after each change to
   * library_folders_v1, including changes to other scopes, because invalidation is tracked per
   * table.
   */
  public override fun folders(scope: String): Flow<List<LibraryFolderRow>> {
    val _sql: String = "SELECT * FROM library_folders_v1 WHERE scope = ?"
    return createFlow(__db, false, arrayOf("library_folders_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        // Column positions are looked up once per run, before stepping. A missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<LibraryFolderRow> = mutableListOf()
        // Each step yields one row, and the loop ends when step returns false, so a scope with no
        // folders produces an empty list, not null.
        while (_stmt.step()) {
          val _item: LibraryFolderRow
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpParentId: String?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = LibraryFolderRow(_tmpScope,_tmpId,_tmpParentId,_tmpName,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Works like folders, but for the membership rows of one scope; it emits again on any change to
   * library_members_v1.
   */
  public override fun members(scope: String): Flow<List<LibraryMemberRow>> {
    val _sql: String = "SELECT * FROM library_members_v1 WHERE scope = ?"
    return createFlow(__db, false, arrayOf("library_members_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfRef: Int = getColumnIndexOrThrow(_stmt, "ref")
        val _result: MutableList<LibraryMemberRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LibraryMemberRow
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpFolderId: String
          _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
          val _tmpRef: String
          _tmpRef = _stmt.getText(_columnIndexOfRef)
          _item = LibraryMemberRow(_tmpScope,_tmpFolderId,_tmpRef)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all items without filtering on trashedAt, so trashed items appear alongside the rest and
   * callers must filter them out themselves.
   */
  public override fun demoItems(): Flow<List<DemoItemRow>> {
    val _sql: String = "SELECT * FROM demo_items_v1"
    return createFlow(__db, false, arrayOf("demo_items_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUploaderId: Int = getColumnIndexOrThrow(_stmt, "uploaderId")
        val _columnIndexOfUploaderName: Int = getColumnIndexOrThrow(_stmt, "uploaderName")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfDurationUs: Int = getColumnIndexOrThrow(_stmt, "durationUs")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfTrashedAt: Int = getColumnIndexOrThrow(_stmt, "trashedAt")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _result: MutableList<DemoItemRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DemoItemRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUploaderId: String
          _tmpUploaderId = _stmt.getText(_columnIndexOfUploaderId)
          val _tmpUploaderName: String
          _tmpUploaderName = _stmt.getText(_columnIndexOfUploaderName)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpDurationUs: Long
          _tmpDurationUs = _stmt.getLong(_columnIndexOfDurationUs)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpTrashedAt: Long?
          if (_stmt.isNull(_columnIndexOfTrashedAt)) {
            _tmpTrashedAt = null
          } else {
            _tmpTrashedAt = _stmt.getLong(_columnIndexOfTrashedAt)
          }
          val _tmp: Int
          // audio is read as a long and tested against zero, the reverse of the 1/0 mapping in the
          // insert adapter: a stored 1 or 5 gives true, and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfAudio).toInt()
          val _tmpAudio: Boolean
          _tmpAudio = _tmp != 0
          _item =
              DemoItemRow(_tmpId,_tmpTitle,_tmpUploaderId,_tmpUploaderName,_tmpSourceUrl,_tmpDurationUs,_tmpBytes,_tmpCameraId,_tmpStreamId,_tmpVersion,_tmpCreatedAtMs,_tmpTrashedAt,_tmpAudio)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot, read-only lookup by id. It returns the matching row, or null when none exists.
   */
  public override suspend fun demoItem(id: String): DemoItemRow? {
    val _sql: String = "SELECT * FROM demo_items_v1 WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUploaderId: Int = getColumnIndexOrThrow(_stmt, "uploaderId")
        val _columnIndexOfUploaderName: Int = getColumnIndexOrThrow(_stmt, "uploaderName")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfDurationUs: Int = getColumnIndexOrThrow(_stmt, "durationUs")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfTrashedAt: Int = getColumnIndexOrThrow(_stmt, "trashedAt")
        val _columnIndexOfAudio: Int = getColumnIndexOrThrow(_stmt, "audio")
        val _result: DemoItemRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUploaderId: String
          _tmpUploaderId = _stmt.getText(_columnIndexOfUploaderId)
          val _tmpUploaderName: String
          _tmpUploaderName = _stmt.getText(_columnIndexOfUploaderName)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpDurationUs: Long
          _tmpDurationUs = _stmt.getLong(_columnIndexOfDurationUs)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpTrashedAt: Long?
          if (_stmt.isNull(_columnIndexOfTrashedAt)) {
            _tmpTrashedAt = null
          } else {
            _tmpTrashedAt = _stmt.getLong(_columnIndexOfTrashedAt)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAudio).toInt()
          val _tmpAudio: Boolean
          _tmpAudio = _tmp != 0
          _result =
              DemoItemRow(_tmpId,_tmpTitle,_tmpUploaderId,_tmpUploaderName,_tmpSourceUrl,_tmpDurationUs,_tmpBytes,_tmpCameraId,_tmpStreamId,_tmpVersion,_tmpCreatedAtMs,_tmpTrashedAt,_tmpAudio)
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
   * Emits the unacknowledged ops of every scope and account, ordered by seq so the oldest comes
   * first. Calling ack or dropOp on a row removes it from the next emission.
   */
  public override fun pending(): Flow<List<LibraryOpRow>> {
    val _sql: String = "SELECT * FROM library_ops_v1 WHERE ackUpTo IS NULL ORDER BY seq"
    return createFlow(__db, false, arrayOf("library_ops_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfOpId: Int = getColumnIndexOrThrow(_stmt, "opId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfAckUpTo: Int = getColumnIndexOrThrow(_stmt, "ackUpTo")
        val _result: MutableList<LibraryOpRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LibraryOpRow
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpOpId: String
          _tmpOpId = _stmt.getText(_columnIndexOfOpId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpAckUpTo: Long?
          if (_stmt.isNull(_columnIndexOfAckUpTo)) {
            _tmpAckUpTo = null
          } else {
            _tmpAckUpTo = _stmt.getLong(_columnIndexOfAckUpTo)
          }
          _item =
              LibraryOpRow(_tmpSeq,_tmpScope,_tmpOpId,_tmpAccountId,_tmpPayloadJson,_tmpCreatedAtMs,_tmpAckUpTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts one account's unacknowledged ops across all scopes.
   */
  public override suspend fun pendingCount(accountId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM library_ops_v1 WHERE ackUpTo IS NULL AND accountId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _result: Int
        // COUNT(*) always returns one row, so the 0 fallback only guards a step that reports no
        // row.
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
   * Unlike pending, this includes acknowledged ops. It filters by scope only and spans all
   * accounts.
   */
  public override fun ops(scope: String): Flow<List<LibraryOpRow>> {
    val _sql: String = "SELECT * FROM library_ops_v1 WHERE scope = ? ORDER BY seq"
    return createFlow(__db, false, arrayOf("library_ops_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfOpId: Int = getColumnIndexOrThrow(_stmt, "opId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfAckUpTo: Int = getColumnIndexOrThrow(_stmt, "ackUpTo")
        val _result: MutableList<LibraryOpRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LibraryOpRow
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpOpId: String
          _tmpOpId = _stmt.getText(_columnIndexOfOpId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpAckUpTo: Long?
          if (_stmt.isNull(_columnIndexOfAckUpTo)) {
            _tmpAckUpTo = null
          } else {
            _tmpAckUpTo = _stmt.getLong(_columnIndexOfAckUpTo)
          }
          _item =
              LibraryOpRow(_tmpSeq,_tmpScope,_tmpOpId,_tmpAccountId,_tmpPayloadJson,_tmpCreatedAtMs,_tmpAckUpTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot batch of the oldest unacknowledged ops for one scope and account. Example: with seqs
   * 3, 5 and 9 pending and a limit of 2, it returns 3 and 5; 9 comes back only once 3 and 5 are
   * acknowledged or dropped.
   */
  public override suspend fun unsent(
    scope: String,
    accountId: String,
    limit: Int,
  ): List<LibraryOpRow> {
    val _sql: String =
        "SELECT * FROM library_ops_v1 WHERE scope = ? AND ackUpTo IS NULL AND accountId = ? ORDER BY seq LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 3
        // limit is bound as a long. SQLite treats a negative LIMIT as no limit and a LIMIT of 0 as
        // an empty result.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfOpId: Int = getColumnIndexOrThrow(_stmt, "opId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfAckUpTo: Int = getColumnIndexOrThrow(_stmt, "ackUpTo")
        val _result: MutableList<LibraryOpRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LibraryOpRow
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpOpId: String
          _tmpOpId = _stmt.getText(_columnIndexOfOpId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpAckUpTo: Long?
          if (_stmt.isNull(_columnIndexOfAckUpTo)) {
            _tmpAckUpTo = null
          } else {
            _tmpAckUpTo = _stmt.getLong(_columnIndexOfAckUpTo)
          }
          _item =
              LibraryOpRow(_tmpSeq,_tmpScope,_tmpOpId,_tmpAccountId,_tmpPayloadJson,_tmpCreatedAtMs,_tmpAckUpTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * DISTINCT lists each scope once, in no guaranteed order, because the query has no ORDER BY.
   */
  public override suspend fun scopesWithUnsent(accountId: String): List<String> {
    val _sql: String = "SELECT DISTINCT scope FROM library_ops_v1 WHERE ackUpTo IS NULL AND accountId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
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
   * Returns the scopes holding at least one acknowledged op for this account, in no guaranteed
   * order; these are the scopes where settleAcked can find rows to delete.
   */
  public override suspend fun scopesWithAcknowledged(accountId: String): List<String> {
    val _sql: String = "SELECT DISTINCT scope FROM library_ops_v1 WHERE ackUpTo IS NOT NULL AND accountId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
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
   * One-shot, read-only count that returns 0 for a scope with no folders.
   */
  public override suspend fun folderCount(scope: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM library_folders_v1 WHERE scope = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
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
   * Counts the member rows of a scope across all of its folders, or 0 when there are none.
   */
  public override suspend fun memberCount(scope: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM library_members_v1 WHERE scope = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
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
   * Returns the first cursor row for the scope, or null when none exists.
   */
  public override suspend fun cursor(scope: String): LibraryCursorRow? {
    val _sql: String = "SELECT * FROM library_cursor_v1 WHERE scope = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfUpTo: Int = getColumnIndexOrThrow(_stmt, "upTo")
        val _columnIndexOfPulledAtMs: Int = getColumnIndexOrThrow(_stmt, "pulledAtMs")
        val _result: LibraryCursorRow?
        if (_stmt.step()) {
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpUpTo: Long
          _tmpUpTo = _stmt.getLong(_columnIndexOfUpTo)
          val _tmpPulledAtMs: Long
          _tmpPulledAtMs = _stmt.getLong(_columnIndexOfPulledAtMs)
          _result = LibraryCursorRow(_tmpScope,_tmpUpTo,_tmpPulledAtMs)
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
   * Emits true once a cursor row exists for the scope and false before that. It is re-evaluated on
   * any change to library_cursor_v1, so putCursor switches it to true.
   */
  public override fun pulled(scope: String): Flow<Boolean> {
    // COUNT(*) > 0 yields 1 or 0, which is read as an int and compared with zero.
    val _sql: String = "SELECT COUNT(*) > 0 FROM library_cursor_v1 WHERE scope = ?"
    return createFlow(__db, false, arrayOf("library_cursor_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        val _result: Boolean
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
   * Stamps ackUpTo on a still-pending op and returns the number of changed rows. The IS NULL guard
   * makes this a one-time change: acking the same op twice returns 1 and then 0 and keeps the
   * first upTo, and an unknown opId returns 0.
   */
  public override suspend fun ack(opId: String, upTo: Long): Int {
    val _sql: String = "UPDATE library_ops_v1 SET ackUpTo = ? WHERE opId = ? AND ackUpTo IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, upTo)
        _argIndex = 2
        _stmt.bindText(_argIndex, opId)
        _stmt.step()
        // getTotalChangedRows reads the change count of the statement just stepped on this
        // connection, so it has to follow step, with no other write in between.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes an op whether or not it was acknowledged, and returns the number of rows removed; that
   * is 0 when no op has this id.
   */
  public override suspend fun dropOp(opId: String): Int {
    val _sql: String = "DELETE FROM library_ops_v1 WHERE opId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, opId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes a scope's acknowledged ops whose ackUpTo is at most upTo; pending rows have a NULL
   * ackUpTo and never match. Example: with rows at ackUpTo 7, 10, 12 and NULL, and upTo 10, the
   * first two are deleted and 2 is returned.
   */
  public override suspend fun settleAcked(scope: String, upTo: Long): Int {
    val _sql: String =
        "DELETE FROM library_ops_v1 WHERE scope = ? AND ackUpTo IS NOT NULL AND ackUpTo <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, scope)
        _argIndex = 2
        _stmt.bindLong(_argIndex, upTo)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the folder row. Its members stay until deleteMembersOf is called with the same
   * scope and folder id, and folders whose parentId points here are left untouched.
   */
  public override suspend fun deleteFolder(scope: String, id: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM library_folders_v1 WHERE scope = ? AND id = ?"
    // use closes the statement when the block ends, the same job the try/finally does in the query
    // methods.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Deletes one membership matched on all three columns. A call that matches no row is not an
   * error, and nothing is returned either way.
   */
  public override suspend fun deleteMember(
    scope: String,
    folderId: String,
    ref: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM library_members_v1 WHERE scope = ? AND folderId = ? AND ref = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, folderId)
      _argIndex = 3
      _stmt.bindText(_argIndex, ref)
      _stmt.step()
    }
  }

  /**
   * Removes every member of one folder within a scope and leaves the folder row in place.
   */
  public override suspend fun deleteMembersOf(scope: String, folderId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM library_members_v1 WHERE scope = ? AND folderId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _argIndex = 2
      _stmt.bindText(_argIndex, folderId)
      _stmt.step()
    }
  }

  /**
   * Empties one scope's folders while other scopes keep theirs. The scope's members are removed
   * separately, by clearMembers.
   */
  public override suspend fun clearFolders(scope: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM library_folders_v1 WHERE scope = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _stmt.step()
    }
  }

  /**
   * Removes every membership row of one scope, across all of its folders.
   */
  public override suspend fun clearMembers(scope: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM library_members_v1 WHERE scope = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, scope)
      _stmt.step()
    }
  }

  /**
   * Deletes every demo item with no filter, after which demoItems emits an empty list.
   */
  public override suspend fun clearItems(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM demo_items_v1"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes one item by id; a later putItems with the same id inserts it again.
   */
  public override suspend fun deleteItem(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM demo_items_v1 WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * No type converters are needed, because the nullable and boolean columns are mapped inline in
   * the bind and read code above.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
