/*
 * Stores backup archive rows and their entry rows in two SQLite tables through Room, and reads
 * them back as row objects. Three adapters hold the write SQL and bind each row field to a
 * numbered placeholder. The write methods hand rows to these adapters on a writable connection.
 * The read methods prepare a SELECT, find column positions by name, then step through the results
 * and rebuild each row field by field. Booleans are stored as 0/1 integers and nullable strings as
 * SQL NULL, and the reads undo both conversions; the database handle __db is the only state the
 * methods share.
 */
package video.pose.app.backup

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class BackupArchiveDao_Impl(
  private val __db: RoomDatabase,
) : BackupArchiveDao() {
  /**
   * Writes one archive row. Because of INSERT OR ABORT, a row that breaks a table constraint, such
   * as a duplicate key, makes the statement throw instead of replacing the stored row.
   */
  private val __insertAdapterOfBackupArchiveRow: EntityInsertAdapter<BackupArchiveRow> = object :
      EntityInsertAdapter<BackupArchiveRow>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `backup_archives_v1` (`archiveId`,`format`,`formatVersion`,`capturedAtMs`,`importedAtMs`,`mediaIncluded`,`entries`,`files`,`totalBytes`,`remoteOnly`,`pendingBytes`,`manifestSha256`,`contentSha256`,`originArchiveId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholders are 1-based and must follow the column order in createQuery exactly; reordering
    // one without the other would put values in the wrong columns. Int fields such as
    // formatVersion, entries, files and remoteOnly are widened to Long because SQLite binds
    // integers as 64-bit.
    protected override fun bind(statement: SQLiteStatement, entity: BackupArchiveRow) {
      statement.bindText(1, entity.archiveId)
      statement.bindText(2, entity.format)
      statement.bindLong(3, entity.formatVersion.toLong())
      statement.bindLong(4, entity.capturedAtMs)
      statement.bindLong(5, entity.importedAtMs)
      // true is stored as 1 and false as 0; the readers treat any nonzero value as true.
      val _tmp: Int = if (entity.mediaIncluded) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      statement.bindLong(7, entity.entries.toLong())
      statement.bindLong(8, entity.files.toLong())
      statement.bindLong(9, entity.totalBytes)
      statement.bindLong(10, entity.remoteOnly.toLong())
      statement.bindLong(11, entity.pendingBytes)
      statement.bindText(12, entity.manifestSha256)
      statement.bindText(13, entity.contentSha256)
      // A null originArchiveId is bound as SQL NULL rather than as text, so the readers can tell
      // it apart with isNull.
      val _tmpOriginArchiveId: String? = entity.originArchiveId
      if (_tmpOriginArchiveId == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpOriginArchiveId)
      }
    }
  }

  /**
   * Writes one entry row with the same abort-on-constraint rule as the archive adapter.
   */
  private val __insertAdapterOfBackupEntryRow: EntityInsertAdapter<BackupEntryRow> = object :
      EntityInsertAdapter<BackupEntryRow>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `backup_entries_v1` (`archiveId`,`entryId`,`type`,`logicalId`,`path`,`bytes`,`sha256`,`media`,`availability`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: BackupEntryRow) {
      statement.bindText(1, entity.archiveId)
      statement.bindText(2, entity.entryId)
      statement.bindText(3, entity.type)
      statement.bindText(4, entity.logicalId)
      // path is the only nullable entry field, so it alone gets a NULL branch.
      val _tmpPath: String? = entity.path
      if (_tmpPath == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpPath)
      }
      statement.bindLong(6, entity.bytes)
      statement.bindText(7, entity.sha256)
      val _tmp: Int = if (entity.media) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      statement.bindText(9, entity.availability)
    }
  }

  /**
   * Rewrites an existing entry row matched by its archiveId and entryId pair. The SET list also
   * rewrites those two key columns with the same values they are matched on. An entity with no
   * matching row changes nothing and raises no error.
   */
  private val __updateAdapterOfBackupEntryRow: EntityDeleteOrUpdateAdapter<BackupEntryRow> = object
      : EntityDeleteOrUpdateAdapter<BackupEntryRow>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `backup_entries_v1` SET `archiveId` = ?,`entryId` = ?,`type` = ?,`logicalId` = ?,`path` = ?,`bytes` = ?,`sha256` = ?,`media` = ?,`availability` = ? WHERE `archiveId` = ? AND `entryId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: BackupEntryRow) {
      statement.bindText(1, entity.archiveId)
      statement.bindText(2, entity.entryId)
      statement.bindText(3, entity.type)
      statement.bindText(4, entity.logicalId)
      val _tmpPath: String? = entity.path
      if (_tmpPath == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpPath)
      }
      statement.bindLong(6, entity.bytes)
      statement.bindText(7, entity.sha256)
      val _tmp: Int = if (entity.media) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      statement.bindText(9, entity.availability)
      // Placeholders 10 and 11 repeat the key for the WHERE clause, so they must be bound from the
      // same entity as placeholders 1 and 2.
      statement.bindText(10, entity.archiveId)
      statement.bindText(11, entity.entryId)
    }
  }

  /**
   * The flags ask for a writable connection (not read-only) and for the work to run inside a
   * transaction.
   */
  public override suspend fun insertArchive(row: BackupArchiveRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfBackupArchiveRow.insert(_connection, row)
  }

  /**
   * All rows go in within one transaction. If any row aborts, the exception ends the transaction
   * and the rows inserted before it are rolled back too. An empty list writes nothing.
   */
  public override suspend fun insertEntries(rows: List<BackupEntryRow>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfBackupEntryRow.insert(_connection, rows)
  }

  /**
   * Each row is updated in turn inside one transaction. Rows whose key matches nothing are skipped
   * silently, so a caller cannot tell from this method whether every row was found.
   */
  public override suspend fun updateEntries(rows: List<BackupEntryRow>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfBackupEntryRow.handleMultiple(_connection, rows)
  }

  /**
   * Runs the superclass body inside one transaction. Whatever it writes is committed together, or
   * rolled back together if it throws. Writes it makes through this DAO's other methods join this
   * outer transaction.
   */
  public override suspend fun commitContainer(
    archives: List<BackupArchiveRow>,
    inserts: List<BackupEntryRow>,
    fills: List<BackupEntryRow>,
  ): Unit = performInTransactionSuspending(__db) {
    super@BackupArchiveDao_Impl.commitContainer(archives, inserts, fills)
  }

  /**
   * Returns the archive row with the given id, or null when none matches. The flags request a
   * read-only connection with no transaction.
   */
  public override suspend fun archive(archiveId: String): BackupArchiveRow? {
    val _sql: String = "SELECT * FROM backup_archives_v1 WHERE archiveId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, archiveId)
        // Columns are looked up by name because the query uses SELECT *. getColumnIndexOrThrow
        // fails fast if the table lacks a column that BackupArchiveRow needs.
        val _columnIndexOfArchiveId: Int = getColumnIndexOrThrow(_stmt, "archiveId")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfFormatVersion: Int = getColumnIndexOrThrow(_stmt, "formatVersion")
        val _columnIndexOfCapturedAtMs: Int = getColumnIndexOrThrow(_stmt, "capturedAtMs")
        val _columnIndexOfImportedAtMs: Int = getColumnIndexOrThrow(_stmt, "importedAtMs")
        val _columnIndexOfMediaIncluded: Int = getColumnIndexOrThrow(_stmt, "mediaIncluded")
        val _columnIndexOfEntries: Int = getColumnIndexOrThrow(_stmt, "entries")
        val _columnIndexOfFiles: Int = getColumnIndexOrThrow(_stmt, "files")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfRemoteOnly: Int = getColumnIndexOrThrow(_stmt, "remoteOnly")
        val _columnIndexOfPendingBytes: Int = getColumnIndexOrThrow(_stmt, "pendingBytes")
        val _columnIndexOfManifestSha256: Int = getColumnIndexOrThrow(_stmt, "manifestSha256")
        val _columnIndexOfContentSha256: Int = getColumnIndexOrThrow(_stmt, "contentSha256")
        val _columnIndexOfOriginArchiveId: Int = getColumnIndexOrThrow(_stmt, "originArchiveId")
        val _result: BackupArchiveRow?
        if (_stmt.step()) {
          val _tmpArchiveId: String
          _tmpArchiveId = _stmt.getText(_columnIndexOfArchiveId)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpFormatVersion: Int
          // The stored value is a 64-bit integer, and toInt keeps only its low 32 bits. For
          // example, 4294967297 would read back as 1.
          _tmpFormatVersion = _stmt.getLong(_columnIndexOfFormatVersion).toInt()
          val _tmpCapturedAtMs: Long
          _tmpCapturedAtMs = _stmt.getLong(_columnIndexOfCapturedAtMs)
          val _tmpImportedAtMs: Long
          _tmpImportedAtMs = _stmt.getLong(_columnIndexOfImportedAtMs)
          val _tmpMediaIncluded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMediaIncluded).toInt()
          // Any nonzero value maps to true, so a stored 2 reads as true, matching the 1/0 written
          // by the insert adapter.
          _tmpMediaIncluded = _tmp != 0
          val _tmpEntries: Int
          _tmpEntries = _stmt.getLong(_columnIndexOfEntries).toInt()
          val _tmpFiles: Int
          _tmpFiles = _stmt.getLong(_columnIndexOfFiles).toInt()
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpRemoteOnly: Int
          _tmpRemoteOnly = _stmt.getLong(_columnIndexOfRemoteOnly).toInt()
          val _tmpPendingBytes: Long
          _tmpPendingBytes = _stmt.getLong(_columnIndexOfPendingBytes)
          val _tmpManifestSha256: String
          _tmpManifestSha256 = _stmt.getText(_columnIndexOfManifestSha256)
          val _tmpContentSha256: String
          _tmpContentSha256 = _stmt.getText(_columnIndexOfContentSha256)
          val _tmpOriginArchiveId: String?
          if (_stmt.isNull(_columnIndexOfOriginArchiveId)) {
            _tmpOriginArchiveId = null
          } else {
            _tmpOriginArchiveId = _stmt.getText(_columnIndexOfOriginArchiveId)
          }
          _result = BackupArchiveRow(
            archiveId = _tmpArchiveId,
            format = _tmpFormat,
            formatVersion = _tmpFormatVersion,
            capturedAtMs = _tmpCapturedAtMs,
            importedAtMs = _tmpImportedAtMs,
            mediaIncluded = _tmpMediaIncluded,
            entries = _tmpEntries,
            files = _tmpFiles,
            totalBytes = _tmpTotalBytes,
            remoteOnly = _tmpRemoteOnly,
            pendingBytes = _tmpPendingBytes,
            manifestSha256 = _tmpManifestSha256,
            contentSha256 = _tmpContentSha256,
            originArchiveId = _tmpOriginArchiveId,
          )
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a
        // read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Lists every archive, newest import first, with ties broken by ascending archiveId. For
   * example, rows a at 500, c at 900 and b at 900 come back as b, c, a. An empty table gives an
   * empty list.
   */
  public override suspend fun archives(): List<BackupArchiveRow> {
    val _sql: String =
        "SELECT * FROM backup_archives_v1 ORDER BY importedAtMs DESC, archiveId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfArchiveId: Int = getColumnIndexOrThrow(_stmt, "archiveId")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfFormatVersion: Int = getColumnIndexOrThrow(_stmt, "formatVersion")
        val _columnIndexOfCapturedAtMs: Int = getColumnIndexOrThrow(_stmt, "capturedAtMs")
        val _columnIndexOfImportedAtMs: Int = getColumnIndexOrThrow(_stmt, "importedAtMs")
        val _columnIndexOfMediaIncluded: Int = getColumnIndexOrThrow(_stmt, "mediaIncluded")
        val _columnIndexOfEntries: Int = getColumnIndexOrThrow(_stmt, "entries")
        val _columnIndexOfFiles: Int = getColumnIndexOrThrow(_stmt, "files")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfRemoteOnly: Int = getColumnIndexOrThrow(_stmt, "remoteOnly")
        val _columnIndexOfPendingBytes: Int = getColumnIndexOrThrow(_stmt, "pendingBytes")
        val _columnIndexOfManifestSha256: Int = getColumnIndexOrThrow(_stmt, "manifestSha256")
        val _columnIndexOfContentSha256: Int = getColumnIndexOrThrow(_stmt, "contentSha256")
        val _columnIndexOfOriginArchiveId: Int = getColumnIndexOrThrow(_stmt, "originArchiveId")
        val _result: MutableList<BackupArchiveRow> = mutableListOf()
        // Each step moves to the next result row. The loop ends when step returns false, after the
        // last row, or at once if there are no rows.
        while (_stmt.step()) {
          val _item: BackupArchiveRow
          val _tmpArchiveId: String
          _tmpArchiveId = _stmt.getText(_columnIndexOfArchiveId)
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpFormatVersion: Int
          // As in archive, this narrows a 64-bit stored value to Int by keeping its low 32 bits.
          _tmpFormatVersion = _stmt.getLong(_columnIndexOfFormatVersion).toInt()
          val _tmpCapturedAtMs: Long
          _tmpCapturedAtMs = _stmt.getLong(_columnIndexOfCapturedAtMs)
          val _tmpImportedAtMs: Long
          _tmpImportedAtMs = _stmt.getLong(_columnIndexOfImportedAtMs)
          val _tmpMediaIncluded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMediaIncluded).toInt()
          _tmpMediaIncluded = _tmp != 0
          val _tmpEntries: Int
          _tmpEntries = _stmt.getLong(_columnIndexOfEntries).toInt()
          val _tmpFiles: Int
          _tmpFiles = _stmt.getLong(_columnIndexOfFiles).toInt()
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpRemoteOnly: Int
          _tmpRemoteOnly = _stmt.getLong(_columnIndexOfRemoteOnly).toInt()
          val _tmpPendingBytes: Long
          _tmpPendingBytes = _stmt.getLong(_columnIndexOfPendingBytes)
          val _tmpManifestSha256: String
          _tmpManifestSha256 = _stmt.getText(_columnIndexOfManifestSha256)
          val _tmpContentSha256: String
          _tmpContentSha256 = _stmt.getText(_columnIndexOfContentSha256)
          val _tmpOriginArchiveId: String?
          if (_stmt.isNull(_columnIndexOfOriginArchiveId)) {
            _tmpOriginArchiveId = null
          } else {
            _tmpOriginArchiveId = _stmt.getText(_columnIndexOfOriginArchiveId)
          }
          _item = BackupArchiveRow(
            archiveId = _tmpArchiveId,
            format = _tmpFormat,
            formatVersion = _tmpFormatVersion,
            capturedAtMs = _tmpCapturedAtMs,
            importedAtMs = _tmpImportedAtMs,
            mediaIncluded = _tmpMediaIncluded,
            entries = _tmpEntries,
            files = _tmpFiles,
            totalBytes = _tmpTotalBytes,
            remoteOnly = _tmpRemoteOnly,
            pendingBytes = _tmpPendingBytes,
            manifestSha256 = _tmpManifestSha256,
            contentSha256 = _tmpContentSha256,
            originArchiveId = _tmpOriginArchiveId,
          )
          // Rows are appended in query order, so the list keeps the ORDER BY sequence.
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the entries of one archive, ordered by entryId as text. Under SQLite's default binary
   * collation, "10" sorts before "9". An archive with no entries, or an unknown archiveId, gives
   * an empty list.
   */
  public override suspend fun entries(archiveId: String): List<BackupEntryRow> {
    val _sql: String =
        "SELECT * FROM backup_entries_v1 WHERE archiveId = ? ORDER BY entryId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder in the WHERE clause is bound from archiveId before any step,
        // since binding applies to the whole query.
        _stmt.bindText(_argIndex, archiveId)
        val _columnIndexOfArchiveId: Int = getColumnIndexOrThrow(_stmt, "archiveId")
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entryId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfLogicalId: Int = getColumnIndexOrThrow(_stmt, "logicalId")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfMedia: Int = getColumnIndexOrThrow(_stmt, "media")
        val _columnIndexOfAvailability: Int = getColumnIndexOrThrow(_stmt, "availability")
        val _result: MutableList<BackupEntryRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: BackupEntryRow
          val _tmpArchiveId: String
          _tmpArchiveId = _stmt.getText(_columnIndexOfArchiveId)
          val _tmpEntryId: String
          _tmpEntryId = _stmt.getText(_columnIndexOfEntryId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpLogicalId: String
          _tmpLogicalId = _stmt.getText(_columnIndexOfLogicalId)
          val _tmpPath: String?
          if (_stmt.isNull(_columnIndexOfPath)) {
            _tmpPath = null
          } else {
            _tmpPath = _stmt.getText(_columnIndexOfPath)
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpMedia: Boolean
          val _tmp: Int
          // media is decoded the same way as mediaIncluded: 0 is false and any other value is
          // true.
          _tmp = _stmt.getLong(_columnIndexOfMedia).toInt()
          _tmpMedia = _tmp != 0
          val _tmpAvailability: String
          _tmpAvailability = _stmt.getText(_columnIndexOfAvailability)
          _item = BackupEntryRow(
            archiveId = _tmpArchiveId,
            entryId = _tmpEntryId,
            type = _tmpType,
            logicalId = _tmpLogicalId,
            path = _tmpPath,
            bytes = _tmpBytes,
            sha256 = _tmpSha256,
            media = _tmpMedia,
            availability = _tmpAvailability,
          )
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        // Closed in finally for the same reason as in archive, so an exception during the loop
        // does not leave the statement open.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every row field maps straight onto an SQLite text or integer
     * column, with Booleans handled inline.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
