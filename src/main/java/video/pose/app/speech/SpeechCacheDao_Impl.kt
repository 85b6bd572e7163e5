/*
 * Reads and writes the speech transcript cache in the speech_transcripts_v1 table through Room's
 * connection API, running each method's SQL inside performSuspending on the database given to the
 * constructor, so callers suspend rather than block. Both upserts share one insert adapter whose
 * INSERT OR REPLACE statement replaces any row with the same primary key. Reads prepare a
 * statement, bind arguments by position, map each result row into a SpeechCacheRow and close the
 * statement in a finally block. Deletes cover three scopes: one source, every epoch of a reader
 * except a given one, and a whole reader.
 */
package video.pose.app.speech

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate", "RemoveRedundantQualifierName", "UNUSED_VARIABLE")
public class SpeechCacheDao_Impl(
  private val `__db`: RoomDatabase
) : SpeechCacheDao() {
  /**
   * Single insert adapter shared by upsert and upsertAll, built once in init so both methods bind
   * columns the same way.
   */
  private val __insertAdapterOfSpeechCacheRow: EntityInsertAdapter<SpeechCacheRow>
  init {
    this.__insertAdapterOfSpeechCacheRow = object : EntityInsertAdapter<SpeechCacheRow>() {
      // INSERT OR REPLACE makes a row whose readerId, identityEpoch and sourceKey already exist
      // replace the stored row instead of failing on the primary key; the column order here fixes
      // the placeholder indexes that bind uses.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `speech_transcripts_v1` (`readerId`,`identityEpoch`,`sourceKey`,`sourceKind`,`sourceJson`,`status`,`text`,`version`,`updatedAtMs`,`cachedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Binds entity fields to placeholders 1 to 10 in the column order of createQuery; changing
      // one without the other would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: SpeechCacheRow) {
        statement.bindText(1, entity.readerId)
        statement.bindLong(2, entity.identityEpoch)
        statement.bindText(3, entity.sourceKey)
        statement.bindText(4, entity.sourceKind)
        statement.bindText(5, entity.sourceJson)
        statement.bindText(6, entity.status)
        // text is the only nullable field, so it needs an explicit bindNull; every other parameter
        // is non-null by its Kotlin type.
        val _tmpText: String? = entity.text
        if (_tmpText == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpText)
        }
        statement.bindLong(8, entity.version)
        statement.bindLong(9, entity.updatedAtMs)
        statement.bindLong(10, entity.cachedAtMs)
      }
    }
  }

  /**
   * Passing isReadOnly false and inTransaction true runs the write on a writable connection inside
   * a transaction.
   */
  public override suspend fun upsert(row: SpeechCacheRow): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfSpeechCacheRow.insert(_connection, row)
  }

  /**
   * All rows are written under one transaction through the same statement; an empty list writes
   * nothing, and if two rows in the list share a key, the later one replaces the earlier, so the
   * last wins.
   */
  public override suspend fun upsertAll(rows: List<SpeechCacheRow>): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfSpeechCacheRow.insert(_connection, rows)
  }

  /**
   * Returns every cached row for one reader and identity epoch; the query has no ORDER BY, so the
   * list order is unspecified, and it is empty when nothing matches.
   */
  public override suspend fun rows(readerId: String, epoch: Long): List<SpeechCacheRow> {
    val _sql: String = "SELECT * FROM speech_transcripts_v1 WHERE readerId = ? AND identityEpoch = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, readerId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, epoch)
        // Column indexes are looked up by name once, before stepping, so mapping does not depend
        // on the column order of SELECT *; a missing column throws instead of reading the wrong
        // value.
        val _columnIndexOfReaderId: Int = getColumnIndexOrThrow(_stmt, "readerId")
        val _columnIndexOfIdentityEpoch: Int = getColumnIndexOrThrow(_stmt, "identityEpoch")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceKind: Int = getColumnIndexOrThrow(_stmt, "sourceKind")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfCachedAtMs: Int = getColumnIndexOrThrow(_stmt, "cachedAtMs")
        val _result: MutableList<SpeechCacheRow> = mutableListOf()
        // Each successful step moves to the next result row; false means the rows are exhausted
        // and ends the loop.
        while (_stmt.step()) {
          val _item: SpeechCacheRow
          val _tmpReaderId: String
          _tmpReaderId = _stmt.getText(_columnIndexOfReaderId)
          val _tmpIdentityEpoch: Long
          _tmpIdentityEpoch = _stmt.getLong(_columnIndexOfIdentityEpoch)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceKind: String
          _tmpSourceKind = _stmt.getText(_columnIndexOfSourceKind)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // text is checked with isNull before getText because it is the only nullable column; the
          // others are read directly into non-null types.
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpCachedAtMs: Long
          _tmpCachedAtMs = _stmt.getLong(_columnIndexOfCachedAtMs)
          // Arguments follow SpeechCacheRow's declaration order, which matches the table's column
          // order.
          _item = SpeechCacheRow(_tmpReaderId,_tmpIdentityEpoch,_tmpSourceKey,_tmpSourceKind,_tmpSourceJson,_tmpStatus,_tmpText,_tmpVersion,_tmpUpdatedAtMs,_tmpCachedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, a column lookup or
        // mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one source by the full primary key, so at most one row can match; returns null when
   * the first step finds no row.
   */
  public override suspend fun row(
    readerId: String,
    epoch: Long,
    sourceKey: String,
  ): SpeechCacheRow? {
    val _sql: String = "SELECT * FROM speech_transcripts_v1 WHERE readerId = ? AND identityEpoch = ? AND sourceKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, readerId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, epoch)
        _argIndex = 3
        _stmt.bindText(_argIndex, sourceKey)
        val _columnIndexOfReaderId: Int = getColumnIndexOrThrow(_stmt, "readerId")
        val _columnIndexOfIdentityEpoch: Int = getColumnIndexOrThrow(_stmt, "identityEpoch")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceKind: Int = getColumnIndexOrThrow(_stmt, "sourceKind")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfCachedAtMs: Int = getColumnIndexOrThrow(_stmt, "cachedAtMs")
        val _result: SpeechCacheRow?
        if (_stmt.step()) {
          val _tmpReaderId: String
          _tmpReaderId = _stmt.getText(_columnIndexOfReaderId)
          val _tmpIdentityEpoch: Long
          _tmpIdentityEpoch = _stmt.getLong(_columnIndexOfIdentityEpoch)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceKind: String
          _tmpSourceKind = _stmt.getText(_columnIndexOfSourceKind)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpCachedAtMs: Long
          _tmpCachedAtMs = _stmt.getLong(_columnIndexOfCachedAtMs)
          _result = SpeechCacheRow(_tmpReaderId,_tmpIdentityEpoch,_tmpSourceKey,_tmpSourceKind,_tmpSourceJson,_tmpStatus,_tmpText,_tmpVersion,_tmpUpdatedAtMs,_tmpCachedAtMs)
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
   * Returns up to limit rows of a reader with status 'ready', across all epochs, newest
   * updatedAtMs first, with ties ordered by sourceKey ascending. For example, rows x at 300, b at
   * 500 and a at 500 with limit 2 give a then b.
   */
  public override suspend fun readyDescriptions(readerId: String, limit: Int): List<SpeechCacheRow> {
    val _sql: String = "SELECT * FROM speech_transcripts_v1 WHERE readerId = ? AND status = 'ready' ORDER BY updatedAtMs DESC, sourceKey LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, readerId)
        _argIndex = 2
        // The limit is bound as a plain SQLite LIMIT value, where a negative number means no
        // limit, so a negative limit returns every matching row.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfReaderId: Int = getColumnIndexOrThrow(_stmt, "readerId")
        val _columnIndexOfIdentityEpoch: Int = getColumnIndexOrThrow(_stmt, "identityEpoch")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSourceKind: Int = getColumnIndexOrThrow(_stmt, "sourceKind")
        val _columnIndexOfSourceJson: Int = getColumnIndexOrThrow(_stmt, "sourceJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfCachedAtMs: Int = getColumnIndexOrThrow(_stmt, "cachedAtMs")
        val _result: MutableList<SpeechCacheRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SpeechCacheRow
          val _tmpReaderId: String
          _tmpReaderId = _stmt.getText(_columnIndexOfReaderId)
          val _tmpIdentityEpoch: Long
          _tmpIdentityEpoch = _stmt.getLong(_columnIndexOfIdentityEpoch)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSourceKind: String
          _tmpSourceKind = _stmt.getText(_columnIndexOfSourceKind)
          val _tmpSourceJson: String
          _tmpSourceJson = _stmt.getText(_columnIndexOfSourceJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpVersion: Long
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpCachedAtMs: Long
          _tmpCachedAtMs = _stmt.getLong(_columnIndexOfCachedAtMs)
          _item = SpeechCacheRow(_tmpReaderId,_tmpIdentityEpoch,_tmpSourceKey,_tmpSourceKind,_tmpSourceJson,_tmpStatus,_tmpText,_tmpVersion,_tmpUpdatedAtMs,_tmpCachedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one source's row by full key inside a write transaction; deleting an absent key
   * changes nothing and does not fail.
   */
  public override suspend fun deleteSource(
    readerId: String,
    epoch: Long,
    sourceKey: String,
  ): Unit {
    val _sql: String = "DELETE FROM speech_transcripts_v1 WHERE readerId = ? AND identityEpoch = ? AND sourceKey = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, readerId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, epoch)
        _argIndex = 3
        _stmt.bindText(_argIndex, sourceKey)
        // A single step executes the DELETE; it returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only the reader's rows whose identityEpoch equals epoch and deletes the rest. For
   * example, with rows at epochs 3, 4 and 5 and epoch 5, the rows at 3 and 4 are removed. Other
   * readers' rows are untouched.
   */
  public override suspend fun clearOtherEpochs(readerId: String, epoch: Long): Unit {
    val _sql: String = "DELETE FROM speech_transcripts_v1 WHERE readerId = ? AND identityEpoch <> ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, readerId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, epoch)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row of the reader across all epochs and sources.
   */
  public override suspend fun clearReader(readerId: String): Unit {
    val _sql: String = "DELETE FROM speech_transcripts_v1 WHERE readerId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, readerId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that no type converters are required, since every column maps directly to String or
   * Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
