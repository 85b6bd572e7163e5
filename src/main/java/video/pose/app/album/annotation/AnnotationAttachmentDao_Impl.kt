/*
 * Stores, fetches, pages through and deletes annotation attachment draft rows in the
 * annotation_attachment_drafts_v1 SQLite table, on behalf of AnnotationAttachmentDao. Writes go
 * through one shared insert adapter whose bind step maps each of the 24 entity fields to a
 * numbered placeholder. Each read prepares its own statement, binds the caller's arguments, looks
 * up column positions by name and turns each result row back into an AnnotationAttachmentDraftRow.
 * Every statement runs inside a Room performSuspending block on the one RoomDatabase given at
 * construction, and is closed in a finally block. Reads are marked read-only, while put and
 * deleteUnsaved run in a write transaction.
 */
package video.pose.app.album.annotation

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Every query filters on owner, so one owner's drafts are never returned or deleted by a call made
 * for a different owner string. The Boolean interrupted is stored as the integer 1 or 0. Nullable
 * fields are written and read as SQL NULL rather than as empty text.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class AnnotationAttachmentDao_Impl(
  private val __db: RoomDatabase,
) : AnnotationAttachmentDao {
  /**
   * Built once per DAO instance and reused by every put call. Room calls createQuery for the SQL
   * text and then bind to fill the placeholders for the entity being inserted.
   */
  private val __insertAdapterOfAnnotationAttachmentDraftRow:
      EntityInsertAdapter<AnnotationAttachmentDraftRow> = object :
      EntityInsertAdapter<AnnotationAttachmentDraftRow>() {
    // INSERT OR REPLACE means a new row that clashes with an existing row on a unique key removes
    // the old row and stores the new one, so put acts as an upsert. The column list order must
    // match the placeholder indexes used in bind, which run from 1 to 24.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `annotation_attachment_drafts_v1` (`owner`,`draftId`,`accountId`,`bindingVersion`,`riderId`,`sessionId`,`runId`,`cameraId`,`streamId`,`sourcePtsUs`,`text`,`drawing`,`cueText`,`cueId`,`createdAtMs`,`state`,`takeId`,`stem`,`bytes`,`sha256`,`durationMs`,`preSkipSamples`,`interrupted`,`failure`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholder indexes follow the column list in createQuery exactly. Reordering either one
    // without the other would store values under the wrong columns. Non-null String and Long
    // fields are bound directly, and only the five nullable fields (drawing, cueText, takeId,
    // stem, failure) are checked for null.
    protected override fun bind(statement: SQLiteStatement, entity: AnnotationAttachmentDraftRow) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.draftId)
        statement.bindText(3, entity.accountId)
        // bindingVersion is already a Long, so it is bound as is, with no conversion.
        statement.bindLong(4, entity.bindingVersion)
        statement.bindText(5, entity.riderId)
        statement.bindText(6, entity.sessionId)
        statement.bindText(7, entity.runId)
        statement.bindText(8, entity.cameraId)
        statement.bindText(9, entity.streamId)
        statement.bindLong(10, entity.sourcePtsUs)
        statement.bindText(11, entity.text)
        // drawing is optional. A null value becomes SQL NULL, which the readers below turn back
        // into Kotlin null through isNull.
        val _tmpDrawing: String? = entity.drawing
        if (_tmpDrawing == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpDrawing)
        }
        // cueText follows the same null-to-NULL rule as drawing, so a missing cue text survives a
        // round trip as null and not as an empty string.
        val _tmpCueText: String? = entity.cueText
        if (_tmpCueText == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpCueText)
        }
        statement.bindText(14, entity.cueId)
        statement.bindLong(15, entity.createdAtMs)
        statement.bindText(16, entity.state)
        // takeId and stem (below) can both be absent, and each is stored as NULL independently of
        // the other.
        val _tmpTakeId: String? = entity.takeId
        if (_tmpTakeId == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpTakeId)
        }
        val _tmpStem: String? = entity.stem
        if (_tmpStem == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpStem)
        }
        // bytes and durationMs are Long fields and are bound directly, so no narrowing happens on
        // the way in.
        statement.bindLong(19, entity.bytes)
        statement.bindText(20, entity.sha256)
        statement.bindLong(21, entity.durationMs)
        // preSkipSamples is an Int in the entity but is widened to Long for binding. The readers
        // narrow it back with toInt.
        statement.bindLong(22, entity.preSkipSamples.toLong())
        // The Boolean is encoded as 1 for true and 0 for false. The readers decode it as "nonzero
        // means true", so any stored nonzero value reads back as true.
        val _tmp: Int = if (entity.interrupted) 1 else 0
        statement.bindLong(23, _tmp.toLong())
        // failure is nullable; a row with no failure keeps NULL in this column.
        val _tmpFailure: String? = entity.failure
        if (_tmpFailure == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpFailure)
        }
      }
  }

  /**
   * Runs the insert adapter in a writable transaction, so the whole upsert either commits or is
   * rolled back. It returns nothing, so callers cannot learn whether an old row was replaced.
   */
  public suspend override fun put(row: AnnotationAttachmentDraftRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAnnotationAttachmentDraftRow.insert(_connection, row)
  }

  /**
   * Returns the single draft that matches both owner and draftId, or null when none matches. Only
   * the first result row is read, so if more than one row ever matched, only the first one SQLite
   * returns would be seen.
   */
  public suspend override fun row(owner: String, id: String): AnnotationAttachmentDraftRow? {
    val _sql: String = "SELECT * FROM annotation_attachment_drafts_v1 WHERE owner=? AND draftId=?"
    // The flags passed here are read-only and no transaction, which suits a plain SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The placeholders are bound in the order they appear in the SQL: owner first, then id.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // SELECT * does not fix column order in the code, so each position is looked up by name.
        // getColumnIndexOrThrow throws if a named column is missing, so a table without one of
        // these 24 columns fails here before any row is read.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfDraftId: Int = getColumnIndexOrThrow(_stmt, "draftId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfDrawing: Int = getColumnIndexOrThrow(_stmt, "drawing")
        val _columnIndexOfCueText: Int = getColumnIndexOrThrow(_stmt, "cueText")
        val _columnIndexOfCueId: Int = getColumnIndexOrThrow(_stmt, "cueId")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfTakeId: Int = getColumnIndexOrThrow(_stmt, "takeId")
        val _columnIndexOfStem: Int = getColumnIndexOrThrow(_stmt, "stem")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPreSkipSamples: Int = getColumnIndexOrThrow(_stmt, "preSkipSamples")
        val _columnIndexOfInterrupted: Int = getColumnIndexOrThrow(_stmt, "interrupted")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        // The result is assigned on exactly one branch. It is a mapped row when step finds a
        // match, and null when step returns false on an empty result.
        val _result: AnnotationAttachmentDraftRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpDraftId: String
          _tmpDraftId = _stmt.getText(_columnIndexOfDraftId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSourcePtsUs: Long
          _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          // Nullable columns are checked with isNull before getText. Non-null columns call getText
          // directly, so they depend on the table never holding NULL there.
          val _tmpDrawing: String?
          if (_stmt.isNull(_columnIndexOfDrawing)) {
            _tmpDrawing = null
          } else {
            _tmpDrawing = _stmt.getText(_columnIndexOfDrawing)
          }
          val _tmpCueText: String?
          if (_stmt.isNull(_columnIndexOfCueText)) {
            _tmpCueText = null
          } else {
            _tmpCueText = _stmt.getText(_columnIndexOfCueText)
          }
          val _tmpCueId: String
          _tmpCueId = _stmt.getText(_columnIndexOfCueId)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpTakeId: String?
          if (_stmt.isNull(_columnIndexOfTakeId)) {
            _tmpTakeId = null
          } else {
            _tmpTakeId = _stmt.getText(_columnIndexOfTakeId)
          }
          val _tmpStem: String?
          if (_stmt.isNull(_columnIndexOfStem)) {
            _tmpStem = null
          } else {
            _tmpStem = _stmt.getText(_columnIndexOfStem)
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpPreSkipSamples: Int
          // preSkipSamples is read as Long and narrowed to Int to match the entity field type.
          _tmpPreSkipSamples = _stmt.getLong(_columnIndexOfPreSkipSamples).toInt()
          val _tmpInterrupted: Boolean
          val _tmp: Int
          // interrupted is decoded by comparing with zero. For example, a stored 1 gives true and
          // a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfInterrupted).toInt()
          _tmpInterrupted = _tmp != 0
          val _tmpFailure: String?
          if (_stmt.isNull(_columnIndexOfFailure)) {
            _tmpFailure = null
          } else {
            _tmpFailure = _stmt.getText(_columnIndexOfFailure)
          }
          // Arguments are passed by position, so their order has to match the
          // AnnotationAttachmentDraftRow constructor parameter order.
          _result = AnnotationAttachmentDraftRow(_tmpOwner,_tmpDraftId,_tmpAccountId,_tmpBindingVersion,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpText,_tmpDrawing,_tmpCueText,_tmpCueId,_tmpCreatedAtMs,_tmpState,_tmpTakeId,_tmpStem,_tmpBytes,_tmpSha256,_tmpDurationMs,_tmpPreSkipSamples,_tmpInterrupted,_tmpFailure)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when binding, a column lookup
        // or a getter throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every draft for one owner, or an empty list when the owner has none. Nothing limits
   * how many rows are returned.
   */
  public suspend override fun rows(owner: String): List<AnnotationAttachmentDraftRow> {
    // Rows are ordered by createdAtMs, and draftId breaks ties. For example, two drafts both
    // created at 1000 ms come back in draftId text order, so repeated calls return the same order.
    val _sql: String = "SELECT * FROM annotation_attachment_drafts_v1 WHERE owner=? ORDER BY createdAtMs,draftId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // Column positions are resolved once, before the loop, and reused for every row.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfDraftId: Int = getColumnIndexOrThrow(_stmt, "draftId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfDrawing: Int = getColumnIndexOrThrow(_stmt, "drawing")
        val _columnIndexOfCueText: Int = getColumnIndexOrThrow(_stmt, "cueText")
        val _columnIndexOfCueId: Int = getColumnIndexOrThrow(_stmt, "cueId")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfTakeId: Int = getColumnIndexOrThrow(_stmt, "takeId")
        val _columnIndexOfStem: Int = getColumnIndexOrThrow(_stmt, "stem")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPreSkipSamples: Int = getColumnIndexOrThrow(_stmt, "preSkipSamples")
        val _columnIndexOfInterrupted: Int = getColumnIndexOrThrow(_stmt, "interrupted")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        // The list is returned empty when no row matches; the method never returns null.
        val _result: MutableList<AnnotationAttachmentDraftRow> = mutableListOf()
        // step advances one row per pass and returns false after the last row, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: AnnotationAttachmentDraftRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpDraftId: String
          _tmpDraftId = _stmt.getText(_columnIndexOfDraftId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSourcePtsUs: Long
          _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpDrawing: String?
          if (_stmt.isNull(_columnIndexOfDrawing)) {
            _tmpDrawing = null
          } else {
            _tmpDrawing = _stmt.getText(_columnIndexOfDrawing)
          }
          val _tmpCueText: String?
          if (_stmt.isNull(_columnIndexOfCueText)) {
            _tmpCueText = null
          } else {
            _tmpCueText = _stmt.getText(_columnIndexOfCueText)
          }
          val _tmpCueId: String
          _tmpCueId = _stmt.getText(_columnIndexOfCueId)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpTakeId: String?
          if (_stmt.isNull(_columnIndexOfTakeId)) {
            _tmpTakeId = null
          } else {
            _tmpTakeId = _stmt.getText(_columnIndexOfTakeId)
          }
          val _tmpStem: String?
          if (_stmt.isNull(_columnIndexOfStem)) {
            _tmpStem = null
          } else {
            _tmpStem = _stmt.getText(_columnIndexOfStem)
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpPreSkipSamples: Int
          _tmpPreSkipSamples = _stmt.getLong(_columnIndexOfPreSkipSamples).toInt()
          val _tmpInterrupted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInterrupted).toInt()
          _tmpInterrupted = _tmp != 0
          val _tmpFailure: String?
          if (_stmt.isNull(_columnIndexOfFailure)) {
            _tmpFailure = null
          } else {
            _tmpFailure = _stmt.getText(_columnIndexOfFailure)
          }
          _item = AnnotationAttachmentDraftRow(_tmpOwner,_tmpDraftId,_tmpAccountId,_tmpBindingVersion,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpText,_tmpDrawing,_tmpCueText,_tmpCueId,_tmpCreatedAtMs,_tmpState,_tmpTakeId,_tmpStem,_tmpBytes,_tmpSha256,_tmpDurationMs,_tmpPreSkipSamples,_tmpInterrupted,_tmpFailure)
          // Rows are appended in the order the ORDER BY clause yields them.
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even if mapping a row throws partway through the loop, in which
        // case the rows collected so far are discarded.
        _stmt.close()
      }
    }
  }

  /**
   * Pages through one owner's drafts in draftId order with keyset paging. Pass null for
   * afterDraftId to get the first page, then pass the draftId of the last row of each page to get
   * the next one. An empty page means no drafts remain.
   */
  public suspend override fun backupPage(
    owner: String,
    afterDraftId: String?,
    limit: Int,
  ): List<AnnotationAttachmentDraftRow> {
    // The cursor test (? IS NULL OR draftId>?) uses two placeholders for the same value. NULL
    // selects from the start, and otherwise only draftIds that sort strictly after the cursor are
    // returned. The limit is clamped to the range 1 through 256. For example, 0 gives 1, 50 gives
    // 50 and 1000 gives 256, so a page never returns more than 256 rows.
    val _sql: String = "SELECT * FROM annotation_attachment_drafts_v1 WHERE owner=? AND (? IS NULL OR draftId>?) ORDER BY draftId LIMIT MIN(MAX(?,1),256)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // afterDraftId fills placeholder 2, which is the IS NULL test.
        if (afterDraftId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, afterDraftId)
        }
        _argIndex = 3
        // The same value is bound again to placeholder 3, the draftId comparison. Both
        // placeholders must get the same value for the cursor test to be consistent.
        if (afterDraftId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, afterDraftId)
        }
        _argIndex = 4
        // The caller's raw limit is bound unchanged, and the clamping happens in SQL. A negative
        // value such as -5 therefore still yields a page of at most 1 row.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfDraftId: Int = getColumnIndexOrThrow(_stmt, "draftId")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfDrawing: Int = getColumnIndexOrThrow(_stmt, "drawing")
        val _columnIndexOfCueText: Int = getColumnIndexOrThrow(_stmt, "cueText")
        val _columnIndexOfCueId: Int = getColumnIndexOrThrow(_stmt, "cueId")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfTakeId: Int = getColumnIndexOrThrow(_stmt, "takeId")
        val _columnIndexOfStem: Int = getColumnIndexOrThrow(_stmt, "stem")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfPreSkipSamples: Int = getColumnIndexOrThrow(_stmt, "preSkipSamples")
        val _columnIndexOfInterrupted: Int = getColumnIndexOrThrow(_stmt, "interrupted")
        val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
        // Because draftId is the only sort key, the next page starts right after the last draftId
        // seen. Rows inserted behind the cursor during paging are not picked up by later pages.
        val _result: MutableList<AnnotationAttachmentDraftRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AnnotationAttachmentDraftRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpDraftId: String
          _tmpDraftId = _stmt.getText(_columnIndexOfDraftId)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSourcePtsUs: Long
          _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpDrawing: String?
          if (_stmt.isNull(_columnIndexOfDrawing)) {
            _tmpDrawing = null
          } else {
            _tmpDrawing = _stmt.getText(_columnIndexOfDrawing)
          }
          val _tmpCueText: String?
          if (_stmt.isNull(_columnIndexOfCueText)) {
            _tmpCueText = null
          } else {
            _tmpCueText = _stmt.getText(_columnIndexOfCueText)
          }
          val _tmpCueId: String
          _tmpCueId = _stmt.getText(_columnIndexOfCueId)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpTakeId: String?
          if (_stmt.isNull(_columnIndexOfTakeId)) {
            _tmpTakeId = null
          } else {
            _tmpTakeId = _stmt.getText(_columnIndexOfTakeId)
          }
          val _tmpStem: String?
          if (_stmt.isNull(_columnIndexOfStem)) {
            _tmpStem = null
          } else {
            _tmpStem = _stmt.getText(_columnIndexOfStem)
          }
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpPreSkipSamples: Int
          _tmpPreSkipSamples = _stmt.getLong(_columnIndexOfPreSkipSamples).toInt()
          val _tmpInterrupted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInterrupted).toInt()
          _tmpInterrupted = _tmp != 0
          val _tmpFailure: String?
          if (_stmt.isNull(_columnIndexOfFailure)) {
            _tmpFailure = null
          } else {
            _tmpFailure = _stmt.getText(_columnIndexOfFailure)
          }
          _item = AnnotationAttachmentDraftRow(_tmpOwner,_tmpDraftId,_tmpAccountId,_tmpBindingVersion,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpText,_tmpDrawing,_tmpCueText,_tmpCueId,_tmpCreatedAtMs,_tmpState,_tmpTakeId,_tmpStem,_tmpBytes,_tmpSha256,_tmpDurationMs,_tmpPreSkipSamples,_tmpInterrupted,_tmpFailure)
          // Each mapped row is added in ascending draftId order, so the last element's draftId is
          // the cursor for the next call.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one draft for the owner only when its state is not the text SAVED, and returns the
   * number of rows removed. The result is 0 when nothing matches or the row's state is SAVED.
   */
  public suspend override fun deleteUnsaved(owner: String, id: String): Int {
    // The state check sits in the WHERE clause itself, so the test and the delete happen in one
    // statement rather than a separate read followed by a delete.
    val _sql: String =
        "DELETE FROM annotation_attachment_drafts_v1 WHERE owner=? AND draftId=? AND state!='SAVED'"
    // The flags mark this as a write and run it inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // One step is enough to execute a DELETE, because it produces no result rows to iterate.
        _stmt.step()
        // The count of rows changed by the most recent statement on this connection is read right
        // after step, before any other statement can run on it.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that no type converters are needed, which fits the code above: every field maps
   * directly to text, integer or NULL.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
