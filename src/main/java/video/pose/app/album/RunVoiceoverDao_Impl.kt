/*
 * Stores and reads voiceover rows for runs, plus one cursor row per owner, in two SQLite tables
 * through a Room database. Writes go through two insert adapters that bind every entity field by
 * position into INSERT OR REPLACE statements, and delete removes one row by its five text keys;
 * every write runs as a writable transaction through performSuspending. Every read prepares a
 * SELECT *, resolves column positions by name once, steps the result to rebuild entities field by
 * field, and closes the statement when done. The changed flow reruns its query whenever Room
 * reports the voiceover table modified, so put and delete reach its collectors, while cursor
 * writes do not.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements RunVoiceoverDao over the one RoomDatabase given to the constructor. Every method
 * borrows a connection from performSuspending or createFlow for the length of a single block and
 * prepares its statement there, so no connection or statement outlives a call, and instances carry
 * no state beyond the two insert adapters.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class RunVoiceoverDao_Impl(
  private val __db: RoomDatabase,
) : RunVoiceoverDao {
  /**
   * Insert adapter for the voiceover table. Its insert call prepares the SQL from createQuery on
   * the connection it is handed, passes the statement and entity to bind, and steps it once; put
   * is the only caller in this class.
   */
  private val __insertAdapterOfRunVoiceoverRow: EntityInsertAdapter<RunVoiceoverRow> = object : EntityInsertAdapter<RunVoiceoverRow>() {
    // INSERT OR REPLACE means that when the new row collides with a stored one on a unique or
    // primary key constraint, SQLite deletes the stored row and inserts this one whole. There is
    // no partial update: all 33 columns are rewritten from the entity, so a caller changing one
    // field must pass a row that carries the current values of all the others.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `run_voiceovers_v1` (`owner`,`riderId`,`sessionId`,`runId`,`id`,`creator`,`cameraId`,`state`,`interrupted`,`truncatedMs`,`durationMs`,`audioBytes`,`audioSha256`,`audioStem`,`timeline`,`deleted`,`seq`,`dirty`,`sentAtMs`,`retryAtMs`,`failed`,`partsDone`,`createdAtMs`,`playedAtMs`,`faceJson`,`principalAccount`,`principalVersion`,`facePartsDone`,`faceFetchedAtMs`,`faceOmitted`,`caption`,`captionRevision`,`presentationKind`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholders are numbered from 1 following the column list in createQuery, owner at 1
    // through presentationKind at 33. A column added, dropped or moved there has to be mirrored by
    // renumbering every later call here; when the types agree a mismatch raises no error and just
    // stores values under the wrong column.
    protected override fun bind(statement: SQLiteStatement, entity: RunVoiceoverRow) {
      statement.bindText(1, entity.owner)
      statement.bindText(2, entity.riderId)
      statement.bindText(3, entity.sessionId)
      statement.bindText(4, entity.runId)
      statement.bindText(5, entity.id)
      statement.bindText(6, entity.creator)
      statement.bindText(7, entity.cameraId)
      statement.bindText(8, entity.state)
      // Each nullable field gets an explicit bindNull, storing SQL NULL rather than text or zero;
      // the read paths check isNull first and map that NULL back to Kotlin null, so the round trip
      // keeps an absent value apart from any stored one.
      val _tmpInterrupted: String? = entity.interrupted
      if (_tmpInterrupted == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpInterrupted)
      }
      // A null truncatedMs becomes NULL, not 0, so a real truncation point at 0 ms and no
      // truncation at all stay distinct after a read.
      val _tmpTruncatedMs: Long? = entity.truncatedMs
      if (_tmpTruncatedMs == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpTruncatedMs)
      }
      // durationMs and audioBytes are bound as given; nothing here checks sign or range, so
      // whatever the entity carries, negative numbers included, is what gets stored.
      statement.bindLong(11, entity.durationMs)
      statement.bindLong(12, entity.audioBytes)
      statement.bindText(13, entity.audioSha256)
      statement.bindText(14, entity.audioStem)
      // timeline follows the same null handling as interrupted; any non-null text is bound
      // unchanged.
      val _tmpTimeline: String? = entity.timeline
      if (_tmpTimeline == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpTimeline)
      }
      // Booleans are encoded as integers, true as 1 and false as 0, widened to Long for bindLong.
      // The drafts and dirty queries depend on this encoding because they compare deleted, failed
      // and dirty against the literals 0 and 1.
      val _tmp: Int = if (entity.deleted) 1 else 0
      statement.bindLong(16, _tmp.toLong())
      // seq is copied from the entity; this adapter neither assigns nor increments it.
      statement.bindLong(17, entity.seq)
      // dirty uses the same 1/0 encoding; the dirty query selects only rows where this column
      // equals exactly 1.
      val _tmp_1: Int = if (entity.dirty) 1 else 0
      statement.bindLong(18, _tmp_1.toLong())
      val _tmpSentAtMs: Long? = entity.sentAtMs
      if (_tmpSentAtMs == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmpSentAtMs)
      }
      // retryAtMs is non-null and gates the dirty query: a row whose retryAtMs is 5000 becomes
      // eligible once dirty is called with a now of 5000 or more.
      statement.bindLong(20, entity.retryAtMs)
      // A stored failed of 1 keeps a row out of both the drafts and dirty queries, while row, all,
      // ofRun, changed and scopeRows still return it.
      val _tmp_2: Int = if (entity.failed) 1 else 0
      statement.bindLong(21, _tmp_2.toLong())
      // partsDone and, further down, facePartsDone are Ints widened to Long for binding; the
      // readers narrow them back with toInt(), which returns the same number for anything written
      // here.
      statement.bindLong(22, entity.partsDone.toLong())
      statement.bindLong(23, entity.createdAtMs)
      statement.bindLong(24, entity.playedAtMs)
      val _tmpFaceJson: String? = entity.faceJson
      if (_tmpFaceJson == null) {
        statement.bindNull(25)
      } else {
        statement.bindText(25, _tmpFaceJson)
      }
      val _tmpPrincipalAccount: String? = entity.principalAccount
      if (_tmpPrincipalAccount == null) {
        statement.bindNull(26)
      } else {
        statement.bindText(26, _tmpPrincipalAccount)
      }
      statement.bindLong(27, entity.principalVersion)
      statement.bindLong(28, entity.facePartsDone.toLong())
      statement.bindLong(29, entity.faceFetchedAtMs)
      val _tmp_3: Int = if (entity.faceOmitted) 1 else 0
      statement.bindLong(30, _tmp_3.toLong())
      // caption and captionRevision are both non-null; like every other column they are rewritten
      // on each put.
      statement.bindText(31, entity.caption)
      statement.bindLong(32, entity.captionRevision)
      // presentationKind fills the final placeholder, 33; a column appended to the table would
      // need placeholder 34 here and a matching entry in the column list.
      val _tmpPresentationKind: String? = entity.presentationKind
      if (_tmpPresentationKind == null) {
        statement.bindNull(33)
      } else {
        statement.bindText(33, _tmpPresentationKind)
      }
    }
  }

  /**
   * Insert adapter for run_voiceovers_cursor_v1, used only by putCursor. The REPLACE rule applies
   * here too, so seq, generation, resetAtMs and replayOwed are always written together for an
   * owner.
   */
  private val __insertAdapterOfRunVoiceoversCursorRow: EntityInsertAdapter<RunVoiceoversCursorRow> = object : EntityInsertAdapter<RunVoiceoversCursorRow>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `run_voiceovers_cursor_v1` (`owner`,`seq`,`generation`,`resetAtMs`,`replayOwed`) VALUES (?,?,?,?,?)"

    // Five placeholders in the column-list order owner, seq, generation, resetAtMs, replayOwed;
    // replayOwed is stored as 1 or 0 like the voiceover flags, and cursor reads it back as true
    // for any non-zero value.
    protected override fun bind(statement: SQLiteStatement, entity: RunVoiceoversCursorRow) {
      statement.bindText(1, entity.owner)
      statement.bindLong(2, entity.seq)
      statement.bindLong(3, entity.generation)
      statement.bindLong(4, entity.resetAtMs)
      val _tmp: Int = if (entity.replayOwed) 1 else 0
      statement.bindLong(5, _tmp.toLong())
    }
  }

  /**
   * Writes one voiceover row with isReadOnly false and inTransaction true, so the insert commits
   * in its own transaction. Once committed, Room records run_voiceovers_v1 as changed, which is
   * what wakes a collected changed flow.
   */
  public override suspend fun put(row: RunVoiceoverRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRunVoiceoverRow.insert(_connection, row)
  }

  /**
   * Same write path for the cursor table. changed watches only run_voiceovers_v1, so a cursor
   * write by itself causes no emission there.
   */
  public override suspend fun putCursor(row: RunVoiceoversCursorRow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRunVoiceoversCursorRow.insert(_connection, row)
  }

  /**
   * Returns a cold Flow: nothing runs until it is collected, after which the query runs once and
   * again each time Room reports run_voiceovers_v1 modified. Each emission is the complete
   * matching list at that moment, never a diff against the previous one.
   */
  public override fun changed(
    owner: String,
    publishedOwner: String,
    operationPrefix: String,
  ): Flow<List<RunVoiceoverRow>> {
    // A row matches if owner equals owner, equals publishedOwner, or begins with operationPrefix.
    // substr(owner,1,length(prefix)) takes as many leading characters of owner as the prefix has:
    // with prefix op- (3 characters), owner op-17 yields op- and matches, while xop-17 yields xop
    // and does not. Sorting by createdAtMs with id breaking ties keeps rows created in the same
    // millisecond in a fixed order.
    val _sql: String = "SELECT * FROM run_voiceovers_v1 WHERE owner=? OR owner=? OR substr(owner,1,length(?))=? ORDER BY createdAtMs, id"
    // inTransaction is false and the table array names only run_voiceovers_v1, so this block
    // reruns after commits to that table alone; each rerun prepares a fresh statement.
    return createFlow(__db, false, arrayOf("run_voiceovers_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding or mapping throws, so a failed
      // emission does not leave a prepared statement open on the borrowed connection.
      try {
        // Placeholders are bound in the order they appear in the SQL. operationPrefix fills two of
        // them, the length() argument and the compared value, so it is bound at 3 and again at 4.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, publishedOwner)
        _argIndex = 3
        _stmt.bindText(_argIndex, operationPrefix)
        _argIndex = 4
        _stmt.bindText(_argIndex, operationPrefix)
        // Column positions are resolved by name once per run, before any row is stepped.
        // getColumnIndexOrThrow throws when the result lacks a column, so a table missing any of
        // the 33 expected names fails here, even when no rows match.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfInterrupted: Int = getColumnIndexOrThrow(_stmt, "interrupted")
        val _columnIndexOfTruncatedMs: Int = getColumnIndexOrThrow(_stmt, "truncatedMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfTimeline: Int = getColumnIndexOrThrow(_stmt, "timeline")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfPartsDone: Int = getColumnIndexOrThrow(_stmt, "partsDone")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPlayedAtMs: Int = getColumnIndexOrThrow(_stmt, "playedAtMs")
        val _columnIndexOfFaceJson: Int = getColumnIndexOrThrow(_stmt, "faceJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfFacePartsDone: Int = getColumnIndexOrThrow(_stmt, "facePartsDone")
        val _columnIndexOfFaceFetchedAtMs: Int = getColumnIndexOrThrow(_stmt, "faceFetchedAtMs")
        val _columnIndexOfFaceOmitted: Int = getColumnIndexOrThrow(_stmt, "faceOmitted")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfCaptionRevision: Int = getColumnIndexOrThrow(_stmt, "captionRevision")
        val _columnIndexOfPresentationKind: Int = getColumnIndexOrThrow(_stmt, "presentationKind")
        // Starts empty, so a query with no matches emits an empty list rather than null.
        val _result: MutableList<RunVoiceoverRow> = mutableListOf()
        // step returns true while a row is available; the loop maps each row into a new entity and
        // appends it in the SQL sort order.
        while (_stmt.step()) {
          val _item: RunVoiceoverRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          // For each nullable column isNull is checked before reading, because SQLite returns 0
          // from an integer read of NULL; the check is what lets absent values come back as null
          // instead of as a value.
          val _tmpInterrupted: String?
          if (_stmt.isNull(_columnIndexOfInterrupted)) {
            _tmpInterrupted = null
          } else {
            _tmpInterrupted = _stmt.getText(_columnIndexOfInterrupted)
          }
          val _tmpTruncatedMs: Long?
          if (_stmt.isNull(_columnIndexOfTruncatedMs)) {
            _tmpTruncatedMs = null
          } else {
            _tmpTruncatedMs = _stmt.getLong(_columnIndexOfTruncatedMs)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpTimeline: String?
          if (_stmt.isNull(_columnIndexOfTimeline)) {
            _tmpTimeline = null
          } else {
            _tmpTimeline = _stmt.getText(_columnIndexOfTimeline)
          }
          val _tmpDeleted: Boolean
          // Boolean columns read as true for any non-zero value; rows written by put only ever
          // hold 0 or 1 here.
          _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          _tmpDirty = _stmt.getLong(_columnIndexOfDirty).toInt() != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpFailed: Boolean
          _tmpFailed = _stmt.getLong(_columnIndexOfFailed).toInt() != 0
          val _tmpPartsDone: Int
          // toInt keeps the low 32 bits of the stored Long. Values written through put started as
          // Int, so they round-trip unchanged; a larger value stored by other means would not.
          _tmpPartsDone = _stmt.getLong(_columnIndexOfPartsDone).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPlayedAtMs: Long
          _tmpPlayedAtMs = _stmt.getLong(_columnIndexOfPlayedAtMs)
          val _tmpFaceJson: String?
          if (_stmt.isNull(_columnIndexOfFaceJson)) {
            _tmpFaceJson = null
          } else {
            _tmpFaceJson = _stmt.getText(_columnIndexOfFaceJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpFacePartsDone: Int
          _tmpFacePartsDone = _stmt.getLong(_columnIndexOfFacePartsDone).toInt()
          val _tmpFaceFetchedAtMs: Long
          _tmpFaceFetchedAtMs = _stmt.getLong(_columnIndexOfFaceFetchedAtMs)
          val _tmpFaceOmitted: Boolean
          _tmpFaceOmitted = _stmt.getLong(_columnIndexOfFaceOmitted).toInt() != 0
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpCaptionRevision: Long
          _tmpCaptionRevision = _stmt.getLong(_columnIndexOfCaptionRevision)
          val _tmpPresentationKind: String?
          if (_stmt.isNull(_columnIndexOfPresentationKind)) {
            _tmpPresentationKind = null
          } else {
            _tmpPresentationKind = _stmt.getText(_columnIndexOfPresentationKind)
          }
          // Arguments are positional and follow the constructor order of RunVoiceoverRow, which
          // matches the insert column list. Two same-typed fields swapped here would still compile
          // and would silently exchange values.
          _item =
              RunVoiceoverRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCreator,_tmpCameraId,_tmpState,_tmpInterrupted,_tmpTruncatedMs,_tmpDurationMs,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioStem,_tmpTimeline,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpFailed,_tmpPartsDone,_tmpCreatedAtMs,_tmpPlayedAtMs,_tmpFaceJson,_tmpPrincipalAccount,_tmpPrincipalVersion,_tmpFacePartsDone,_tmpFaceFetchedAtMs,_tmpFaceOmitted,_tmpCaption,_tmpCaptionRevision,_tmpPresentationKind)
          _result.add(_item)
        }
        // The completed list is the value this pass of the Flow emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one voiceover by its five text keys owner, riderId, sessionId, runId and id, or null
   * when nothing matches. delete uses the same five keys, so a row found here is the one delete
   * would remove.
   */
  public override suspend fun row(
    owner: String,
    riderId: String,
    sessionId: String,
    runId: String,
    id: String,
  ): RunVoiceoverRow? {
    // All five conditions must hold and compare exactly. No filter on deleted, failed or state is
    // applied, so soft-deleted or failed rows are still returned to the caller.
    val _sql: String = "SELECT * FROM run_voiceovers_v1 WHERE owner=? AND riderId=? AND sessionId=? AND runId=? AND id=?"
    // isReadOnly true and inTransaction false: a plain read that opens no transaction of its own.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _argIndex = 5
        _stmt.bindText(_argIndex, id)
        // Column lookup happens before step, so a schema without one of these names throws even
        // when the lookup would have found no row.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfInterrupted: Int = getColumnIndexOrThrow(_stmt, "interrupted")
        val _columnIndexOfTruncatedMs: Int = getColumnIndexOrThrow(_stmt, "truncatedMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfTimeline: Int = getColumnIndexOrThrow(_stmt, "timeline")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfPartsDone: Int = getColumnIndexOrThrow(_stmt, "partsDone")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPlayedAtMs: Int = getColumnIndexOrThrow(_stmt, "playedAtMs")
        val _columnIndexOfFaceJson: Int = getColumnIndexOrThrow(_stmt, "faceJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfFacePartsDone: Int = getColumnIndexOrThrow(_stmt, "facePartsDone")
        val _columnIndexOfFaceFetchedAtMs: Int = getColumnIndexOrThrow(_stmt, "faceFetchedAtMs")
        val _columnIndexOfFaceOmitted: Int = getColumnIndexOrThrow(_stmt, "faceOmitted")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfCaptionRevision: Int = getColumnIndexOrThrow(_stmt, "captionRevision")
        val _columnIndexOfPresentationKind: Int = getColumnIndexOrThrow(_stmt, "presentationKind")
        val _result: RunVoiceoverRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          // NULL in a nullable column maps to null, exactly as in the flow reader; non-null values
          // are taken as stored.
          val _tmpInterrupted: String?
          if (_stmt.isNull(_columnIndexOfInterrupted)) {
            _tmpInterrupted = null
          } else {
            _tmpInterrupted = _stmt.getText(_columnIndexOfInterrupted)
          }
          val _tmpTruncatedMs: Long?
          if (_stmt.isNull(_columnIndexOfTruncatedMs)) {
            _tmpTruncatedMs = null
          } else {
            _tmpTruncatedMs = _stmt.getLong(_columnIndexOfTruncatedMs)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpTimeline: String?
          if (_stmt.isNull(_columnIndexOfTimeline)) {
            _tmpTimeline = null
          } else {
            _tmpTimeline = _stmt.getText(_columnIndexOfTimeline)
          }
          val _tmpDeleted: Boolean
          _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          _tmpDirty = _stmt.getLong(_columnIndexOfDirty).toInt() != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpFailed: Boolean
          _tmpFailed = _stmt.getLong(_columnIndexOfFailed).toInt() != 0
          val _tmpPartsDone: Int
          // Same Long-to-Int narrowing as in changed, for partsDone here and facePartsDone below.
          _tmpPartsDone = _stmt.getLong(_columnIndexOfPartsDone).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPlayedAtMs: Long
          _tmpPlayedAtMs = _stmt.getLong(_columnIndexOfPlayedAtMs)
          val _tmpFaceJson: String?
          if (_stmt.isNull(_columnIndexOfFaceJson)) {
            _tmpFaceJson = null
          } else {
            _tmpFaceJson = _stmt.getText(_columnIndexOfFaceJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpFacePartsDone: Int
          _tmpFacePartsDone = _stmt.getLong(_columnIndexOfFacePartsDone).toInt()
          val _tmpFaceFetchedAtMs: Long
          _tmpFaceFetchedAtMs = _stmt.getLong(_columnIndexOfFaceFetchedAtMs)
          val _tmpFaceOmitted: Boolean
          _tmpFaceOmitted = _stmt.getLong(_columnIndexOfFaceOmitted).toInt() != 0
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpCaptionRevision: Long
          _tmpCaptionRevision = _stmt.getLong(_columnIndexOfCaptionRevision)
          val _tmpPresentationKind: String?
          if (_stmt.isNull(_columnIndexOfPresentationKind)) {
            _tmpPresentationKind = null
          } else {
            _tmpPresentationKind = _stmt.getText(_columnIndexOfPresentationKind)
          }
          // Built only inside the true branch, so _result is assigned exactly once on each path
          // and can stay a val.
          _result =
              RunVoiceoverRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCreator,_tmpCameraId,_tmpState,_tmpInterrupted,_tmpTruncatedMs,_tmpDurationMs,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioStem,_tmpTimeline,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpFailed,_tmpPartsDone,_tmpCreatedAtMs,_tmpPlayedAtMs,_tmpFaceJson,_tmpPrincipalAccount,_tmpPrincipalVersion,_tmpFacePartsDone,_tmpFaceFetchedAtMs,_tmpFaceOmitted,_tmpCaption,_tmpCaptionRevision,_tmpPresentationKind)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closed in finally whether the row was found, missing, or mapping threw.
        _stmt.close()
      }
    }
  }

  /**
   * Lists one owner's rows that are still drafts and have neither failed nor been deleted.
   */
  public override suspend fun drafts(owner: String): List<RunVoiceoverRow> {
    // state must equal the text DRAFT, and failed and deleted must both be exactly 0 in storage.
    // There is no ORDER BY, so the returned order is whatever SQLite produces and may change
    // between calls.
    val _sql: String = "SELECT * FROM run_voiceovers_v1 WHERE owner=? AND state='DRAFT' AND failed=0 AND deleted=0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // owner is the only bound value; the state and flag filters are literals inside the SQL.
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfInterrupted: Int = getColumnIndexOrThrow(_stmt, "interrupted")
        val _columnIndexOfTruncatedMs: Int = getColumnIndexOrThrow(_stmt, "truncatedMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfTimeline: Int = getColumnIndexOrThrow(_stmt, "timeline")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfPartsDone: Int = getColumnIndexOrThrow(_stmt, "partsDone")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPlayedAtMs: Int = getColumnIndexOrThrow(_stmt, "playedAtMs")
        val _columnIndexOfFaceJson: Int = getColumnIndexOrThrow(_stmt, "faceJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfFacePartsDone: Int = getColumnIndexOrThrow(_stmt, "facePartsDone")
        val _columnIndexOfFaceFetchedAtMs: Int = getColumnIndexOrThrow(_stmt, "faceFetchedAtMs")
        val _columnIndexOfFaceOmitted: Int = getColumnIndexOrThrow(_stmt, "faceOmitted")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfCaptionRevision: Int = getColumnIndexOrThrow(_stmt, "captionRevision")
        val _columnIndexOfPresentationKind: Int = getColumnIndexOrThrow(_stmt, "presentationKind")
        // An owner with no qualifying drafts gets an empty list.
        val _result: MutableList<RunVoiceoverRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunVoiceoverRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          // Every row returned here holds DRAFT in state because of the WHERE clause; the value is
          // still read from the column rather than assumed.
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpInterrupted: String?
          if (_stmt.isNull(_columnIndexOfInterrupted)) {
            _tmpInterrupted = null
          } else {
            _tmpInterrupted = _stmt.getText(_columnIndexOfInterrupted)
          }
          val _tmpTruncatedMs: Long?
          if (_stmt.isNull(_columnIndexOfTruncatedMs)) {
            _tmpTruncatedMs = null
          } else {
            _tmpTruncatedMs = _stmt.getLong(_columnIndexOfTruncatedMs)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpTimeline: String?
          if (_stmt.isNull(_columnIndexOfTimeline)) {
            _tmpTimeline = null
          } else {
            _tmpTimeline = _stmt.getText(_columnIndexOfTimeline)
          }
          val _tmpDeleted: Boolean
          // deleted and failed come back false for every row of this query, given the WHERE
          // clause; dirty, by contrast, may hold either value.
          _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          _tmpDirty = _stmt.getLong(_columnIndexOfDirty).toInt() != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpFailed: Boolean
          _tmpFailed = _stmt.getLong(_columnIndexOfFailed).toInt() != 0
          val _tmpPartsDone: Int
          _tmpPartsDone = _stmt.getLong(_columnIndexOfPartsDone).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPlayedAtMs: Long
          _tmpPlayedAtMs = _stmt.getLong(_columnIndexOfPlayedAtMs)
          val _tmpFaceJson: String?
          if (_stmt.isNull(_columnIndexOfFaceJson)) {
            _tmpFaceJson = null
          } else {
            _tmpFaceJson = _stmt.getText(_columnIndexOfFaceJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpFacePartsDone: Int
          _tmpFacePartsDone = _stmt.getLong(_columnIndexOfFacePartsDone).toInt()
          val _tmpFaceFetchedAtMs: Long
          _tmpFaceFetchedAtMs = _stmt.getLong(_columnIndexOfFaceFetchedAtMs)
          val _tmpFaceOmitted: Boolean
          _tmpFaceOmitted = _stmt.getLong(_columnIndexOfFaceOmitted).toInt() != 0
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpCaptionRevision: Long
          _tmpCaptionRevision = _stmt.getLong(_columnIndexOfCaptionRevision)
          val _tmpPresentationKind: String?
          if (_stmt.isNull(_columnIndexOfPresentationKind)) {
            _tmpPresentationKind = null
          } else {
            _tmpPresentationKind = _stmt.getText(_columnIndexOfPresentationKind)
          }
          _item =
              RunVoiceoverRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCreator,_tmpCameraId,_tmpState,_tmpInterrupted,_tmpTruncatedMs,_tmpDurationMs,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioStem,_tmpTimeline,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpFailed,_tmpPartsDone,_tmpCreatedAtMs,_tmpPlayedAtMs,_tmpFaceJson,_tmpPrincipalAccount,_tmpPrincipalVersion,_tmpFacePartsDone,_tmpFaceFetchedAtMs,_tmpFaceOmitted,_tmpCaption,_tmpCaptionRevision,_tmpPresentationKind)
          _result.add(_item)
        }
        // The list is returned from the performSuspending block and becomes this suspend
        // function's result.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row stored under one exact owner, drafts, failed and deleted ones included.
   * Unlike changed and scopeRows, it does not pick up rows under publishedOwner or an operation
   * prefix.
   */
  public override suspend fun all(owner: String): List<RunVoiceoverRow> {
    // No ORDER BY, so callers must not rely on any particular row order.
    val _sql: String = "SELECT * FROM run_voiceovers_v1 WHERE owner=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfInterrupted: Int = getColumnIndexOrThrow(_stmt, "interrupted")
        val _columnIndexOfTruncatedMs: Int = getColumnIndexOrThrow(_stmt, "truncatedMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfTimeline: Int = getColumnIndexOrThrow(_stmt, "timeline")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfPartsDone: Int = getColumnIndexOrThrow(_stmt, "partsDone")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPlayedAtMs: Int = getColumnIndexOrThrow(_stmt, "playedAtMs")
        val _columnIndexOfFaceJson: Int = getColumnIndexOrThrow(_stmt, "faceJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfFacePartsDone: Int = getColumnIndexOrThrow(_stmt, "facePartsDone")
        val _columnIndexOfFaceFetchedAtMs: Int = getColumnIndexOrThrow(_stmt, "faceFetchedAtMs")
        val _columnIndexOfFaceOmitted: Int = getColumnIndexOrThrow(_stmt, "faceOmitted")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfCaptionRevision: Int = getColumnIndexOrThrow(_stmt, "captionRevision")
        val _columnIndexOfPresentationKind: Int = getColumnIndexOrThrow(_stmt, "presentationKind")
        val _result: MutableList<RunVoiceoverRow> = mutableListOf()
        // Each matching row becomes one entity; an owner with no rows yields an empty list.
        while (_stmt.step()) {
          val _item: RunVoiceoverRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpInterrupted: String?
          if (_stmt.isNull(_columnIndexOfInterrupted)) {
            _tmpInterrupted = null
          } else {
            _tmpInterrupted = _stmt.getText(_columnIndexOfInterrupted)
          }
          val _tmpTruncatedMs: Long?
          if (_stmt.isNull(_columnIndexOfTruncatedMs)) {
            _tmpTruncatedMs = null
          } else {
            _tmpTruncatedMs = _stmt.getLong(_columnIndexOfTruncatedMs)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpTimeline: String?
          if (_stmt.isNull(_columnIndexOfTimeline)) {
            _tmpTimeline = null
          } else {
            _tmpTimeline = _stmt.getText(_columnIndexOfTimeline)
          }
          val _tmpDeleted: Boolean
          // deleted is read rather than filtered, so callers see soft-deleted rows and must check
          // the flag themselves.
          _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          _tmpDirty = _stmt.getLong(_columnIndexOfDirty).toInt() != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpFailed: Boolean
          _tmpFailed = _stmt.getLong(_columnIndexOfFailed).toInt() != 0
          val _tmpPartsDone: Int
          _tmpPartsDone = _stmt.getLong(_columnIndexOfPartsDone).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPlayedAtMs: Long
          _tmpPlayedAtMs = _stmt.getLong(_columnIndexOfPlayedAtMs)
          val _tmpFaceJson: String?
          if (_stmt.isNull(_columnIndexOfFaceJson)) {
            _tmpFaceJson = null
          } else {
            _tmpFaceJson = _stmt.getText(_columnIndexOfFaceJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpFacePartsDone: Int
          _tmpFacePartsDone = _stmt.getLong(_columnIndexOfFacePartsDone).toInt()
          val _tmpFaceFetchedAtMs: Long
          _tmpFaceFetchedAtMs = _stmt.getLong(_columnIndexOfFaceFetchedAtMs)
          val _tmpFaceOmitted: Boolean
          _tmpFaceOmitted = _stmt.getLong(_columnIndexOfFaceOmitted).toInt() != 0
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpCaptionRevision: Long
          _tmpCaptionRevision = _stmt.getLong(_columnIndexOfCaptionRevision)
          val _tmpPresentationKind: String?
          if (_stmt.isNull(_columnIndexOfPresentationKind)) {
            _tmpPresentationKind = null
          } else {
            _tmpPresentationKind = _stmt.getText(_columnIndexOfPresentationKind)
          }
          _item =
              RunVoiceoverRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCreator,_tmpCameraId,_tmpState,_tmpInterrupted,_tmpTruncatedMs,_tmpDurationMs,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioStem,_tmpTimeline,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpFailed,_tmpPartsDone,_tmpCreatedAtMs,_tmpPlayedAtMs,_tmpFaceJson,_tmpPrincipalAccount,_tmpPrincipalVersion,_tmpFacePartsDone,_tmpFaceFetchedAtMs,_tmpFaceOmitted,_tmpCaption,_tmpCaptionRevision,_tmpPresentationKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a batch, at most limit rows long, of one owner's rows that are dirty, not failed, not
   * drafts, and due for a retry by now.
   */
  public override suspend fun dirty(
    owner: String,
    now: Long,
    limit: Int,
  ): List<RunVoiceoverRow> {
    // retryAtMs<=? includes a row due exactly at now: with now 10000, retryAtMs 10000 is returned
    // and 10001 is not. Ordering by createdAtMs and then riderId, sessionId, runId and id fixes
    // the order of rows created in the same millisecond, so repeated calls over unchanged data
    // return the same batch. deleted is not part of the filter, so dirty rows already flagged
    // deleted are included.
    val _sql: String = "SELECT * FROM run_voiceovers_v1 WHERE owner=? AND dirty=1 AND failed=0 AND retryAtMs<=? AND state!='DRAFT' ORDER BY createdAtMs, riderId, sessionId, runId, id LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // now is compared directly with stored retryAtMs values, so it must use the same clock and
        // scale the writers used.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        // limit is widened to Long for binding. In SQLite a LIMIT of 0 returns no rows and a
        // negative LIMIT sets no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfInterrupted: Int = getColumnIndexOrThrow(_stmt, "interrupted")
        val _columnIndexOfTruncatedMs: Int = getColumnIndexOrThrow(_stmt, "truncatedMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfTimeline: Int = getColumnIndexOrThrow(_stmt, "timeline")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfPartsDone: Int = getColumnIndexOrThrow(_stmt, "partsDone")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPlayedAtMs: Int = getColumnIndexOrThrow(_stmt, "playedAtMs")
        val _columnIndexOfFaceJson: Int = getColumnIndexOrThrow(_stmt, "faceJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfFacePartsDone: Int = getColumnIndexOrThrow(_stmt, "facePartsDone")
        val _columnIndexOfFaceFetchedAtMs: Int = getColumnIndexOrThrow(_stmt, "faceFetchedAtMs")
        val _columnIndexOfFaceOmitted: Int = getColumnIndexOrThrow(_stmt, "faceOmitted")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfCaptionRevision: Int = getColumnIndexOrThrow(_stmt, "captionRevision")
        val _columnIndexOfPresentationKind: Int = getColumnIndexOrThrow(_stmt, "presentationKind")
        val _result: MutableList<RunVoiceoverRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunVoiceoverRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          // state here is never DRAFT, because of state!='DRAFT' in the query; it may be any other
          // stored value.
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpInterrupted: String?
          if (_stmt.isNull(_columnIndexOfInterrupted)) {
            _tmpInterrupted = null
          } else {
            _tmpInterrupted = _stmt.getText(_columnIndexOfInterrupted)
          }
          val _tmpTruncatedMs: Long?
          if (_stmt.isNull(_columnIndexOfTruncatedMs)) {
            _tmpTruncatedMs = null
          } else {
            _tmpTruncatedMs = _stmt.getLong(_columnIndexOfTruncatedMs)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpTimeline: String?
          if (_stmt.isNull(_columnIndexOfTimeline)) {
            _tmpTimeline = null
          } else {
            _tmpTimeline = _stmt.getText(_columnIndexOfTimeline)
          }
          val _tmpDeleted: Boolean
          _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          // For rows of this query dirty always reads true and failed always reads false.
          _tmpDirty = _stmt.getLong(_columnIndexOfDirty).toInt() != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          // retryAtMs is at most the now passed in, for every row returned.
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpFailed: Boolean
          _tmpFailed = _stmt.getLong(_columnIndexOfFailed).toInt() != 0
          val _tmpPartsDone: Int
          _tmpPartsDone = _stmt.getLong(_columnIndexOfPartsDone).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPlayedAtMs: Long
          _tmpPlayedAtMs = _stmt.getLong(_columnIndexOfPlayedAtMs)
          val _tmpFaceJson: String?
          if (_stmt.isNull(_columnIndexOfFaceJson)) {
            _tmpFaceJson = null
          } else {
            _tmpFaceJson = _stmt.getText(_columnIndexOfFaceJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpFacePartsDone: Int
          _tmpFacePartsDone = _stmt.getLong(_columnIndexOfFacePartsDone).toInt()
          val _tmpFaceFetchedAtMs: Long
          _tmpFaceFetchedAtMs = _stmt.getLong(_columnIndexOfFaceFetchedAtMs)
          val _tmpFaceOmitted: Boolean
          _tmpFaceOmitted = _stmt.getLong(_columnIndexOfFaceOmitted).toInt() != 0
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpCaptionRevision: Long
          _tmpCaptionRevision = _stmt.getLong(_columnIndexOfCaptionRevision)
          val _tmpPresentationKind: String?
          if (_stmt.isNull(_columnIndexOfPresentationKind)) {
            _tmpPresentationKind = null
          } else {
            _tmpPresentationKind = _stmt.getText(_columnIndexOfPresentationKind)
          }
          _item =
              RunVoiceoverRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCreator,_tmpCameraId,_tmpState,_tmpInterrupted,_tmpTruncatedMs,_tmpDurationMs,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioStem,_tmpTimeline,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpFailed,_tmpPartsDone,_tmpCreatedAtMs,_tmpPlayedAtMs,_tmpFaceJson,_tmpPrincipalAccount,_tmpPrincipalVersion,_tmpFacePartsDone,_tmpFaceFetchedAtMs,_tmpFaceOmitted,_tmpCaption,_tmpCaptionRevision,_tmpPresentationKind)
          _result.add(_item)
        }
        // Rows are in the query's sort order, and the list is at most limit long when limit is
        // non-negative.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of the changed query: the same three-way owner match, run once as a suspend
   * read with no ORDER BY, so the list order is not fixed.
   */
  public override suspend fun scopeRows(
    owner: String,
    publishedOwner: String,
    operationPrefix: String,
  ): List<RunVoiceoverRow> {
    // Same owner test as changed: an exact match on owner or publishedOwner, or an owner that
    // starts with operationPrefix. If owner and publishedOwner are equal, each row still appears
    // once, since the OR is tested once per row.
    val _sql: String = "SELECT * FROM run_voiceovers_v1 WHERE owner=? OR owner=? OR substr(owner,1,length(?))=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, publishedOwner)
        _argIndex = 3
        _stmt.bindText(_argIndex, operationPrefix)
        _argIndex = 4
        // Placeholder 4 repeats operationPrefix, the value the leading substring is compared with.
        _stmt.bindText(_argIndex, operationPrefix)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfInterrupted: Int = getColumnIndexOrThrow(_stmt, "interrupted")
        val _columnIndexOfTruncatedMs: Int = getColumnIndexOrThrow(_stmt, "truncatedMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfTimeline: Int = getColumnIndexOrThrow(_stmt, "timeline")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfPartsDone: Int = getColumnIndexOrThrow(_stmt, "partsDone")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPlayedAtMs: Int = getColumnIndexOrThrow(_stmt, "playedAtMs")
        val _columnIndexOfFaceJson: Int = getColumnIndexOrThrow(_stmt, "faceJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfFacePartsDone: Int = getColumnIndexOrThrow(_stmt, "facePartsDone")
        val _columnIndexOfFaceFetchedAtMs: Int = getColumnIndexOrThrow(_stmt, "faceFetchedAtMs")
        val _columnIndexOfFaceOmitted: Int = getColumnIndexOrThrow(_stmt, "faceOmitted")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfCaptionRevision: Int = getColumnIndexOrThrow(_stmt, "captionRevision")
        val _columnIndexOfPresentationKind: Int = getColumnIndexOrThrow(_stmt, "presentationKind")
        // An empty list means no row in any of the three owner scopes.
        val _result: MutableList<RunVoiceoverRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunVoiceoverRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpInterrupted: String?
          if (_stmt.isNull(_columnIndexOfInterrupted)) {
            _tmpInterrupted = null
          } else {
            _tmpInterrupted = _stmt.getText(_columnIndexOfInterrupted)
          }
          val _tmpTruncatedMs: Long?
          if (_stmt.isNull(_columnIndexOfTruncatedMs)) {
            _tmpTruncatedMs = null
          } else {
            _tmpTruncatedMs = _stmt.getLong(_columnIndexOfTruncatedMs)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpTimeline: String?
          if (_stmt.isNull(_columnIndexOfTimeline)) {
            _tmpTimeline = null
          } else {
            _tmpTimeline = _stmt.getText(_columnIndexOfTimeline)
          }
          val _tmpDeleted: Boolean
          // No filter on deleted, failed or state, so every row in scope is returned regardless of
          // these flags.
          _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          _tmpDirty = _stmt.getLong(_columnIndexOfDirty).toInt() != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpFailed: Boolean
          _tmpFailed = _stmt.getLong(_columnIndexOfFailed).toInt() != 0
          val _tmpPartsDone: Int
          _tmpPartsDone = _stmt.getLong(_columnIndexOfPartsDone).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPlayedAtMs: Long
          _tmpPlayedAtMs = _stmt.getLong(_columnIndexOfPlayedAtMs)
          val _tmpFaceJson: String?
          if (_stmt.isNull(_columnIndexOfFaceJson)) {
            _tmpFaceJson = null
          } else {
            _tmpFaceJson = _stmt.getText(_columnIndexOfFaceJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpFacePartsDone: Int
          _tmpFacePartsDone = _stmt.getLong(_columnIndexOfFacePartsDone).toInt()
          val _tmpFaceFetchedAtMs: Long
          _tmpFaceFetchedAtMs = _stmt.getLong(_columnIndexOfFaceFetchedAtMs)
          val _tmpFaceOmitted: Boolean
          _tmpFaceOmitted = _stmt.getLong(_columnIndexOfFaceOmitted).toInt() != 0
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpCaptionRevision: Long
          _tmpCaptionRevision = _stmt.getLong(_columnIndexOfCaptionRevision)
          val _tmpPresentationKind: String?
          if (_stmt.isNull(_columnIndexOfPresentationKind)) {
            _tmpPresentationKind = null
          } else {
            _tmpPresentationKind = _stmt.getText(_columnIndexOfPresentationKind)
          }
          _item =
              RunVoiceoverRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCreator,_tmpCameraId,_tmpState,_tmpInterrupted,_tmpTruncatedMs,_tmpDurationMs,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioStem,_tmpTimeline,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpFailed,_tmpPartsDone,_tmpCreatedAtMs,_tmpPlayedAtMs,_tmpFaceJson,_tmpPrincipalAccount,_tmpPrincipalVersion,_tmpFacePartsDone,_tmpFaceFetchedAtMs,_tmpFaceOmitted,_tmpCaption,_tmpCaptionRevision,_tmpPresentationKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists all voiceovers under one owner, rider, session and run: every id that shares the first
   * four of the five keys used by row and delete.
   */
  public override suspend fun ofRun(
    owner: String,
    riderId: String,
    sessionId: String,
    runId: String,
  ): List<RunVoiceoverRow> {
    // Exact match on all four keys, with no ORDER BY and no filter on deleted, failed or state.
    val _sql: String = "SELECT * FROM run_voiceovers_v1 WHERE owner=? AND riderId=? AND sessionId=? AND runId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        // Four placeholders only; id is left unconstrained, which is what makes this return the
        // whole run.
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreator: Int = getColumnIndexOrThrow(_stmt, "creator")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfInterrupted: Int = getColumnIndexOrThrow(_stmt, "interrupted")
        val _columnIndexOfTruncatedMs: Int = getColumnIndexOrThrow(_stmt, "truncatedMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfAudioBytes: Int = getColumnIndexOrThrow(_stmt, "audioBytes")
        val _columnIndexOfAudioSha256: Int = getColumnIndexOrThrow(_stmt, "audioSha256")
        val _columnIndexOfAudioStem: Int = getColumnIndexOrThrow(_stmt, "audioStem")
        val _columnIndexOfTimeline: Int = getColumnIndexOrThrow(_stmt, "timeline")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfSentAtMs: Int = getColumnIndexOrThrow(_stmt, "sentAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfPartsDone: Int = getColumnIndexOrThrow(_stmt, "partsDone")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfPlayedAtMs: Int = getColumnIndexOrThrow(_stmt, "playedAtMs")
        val _columnIndexOfFaceJson: Int = getColumnIndexOrThrow(_stmt, "faceJson")
        val _columnIndexOfPrincipalAccount: Int = getColumnIndexOrThrow(_stmt, "principalAccount")
        val _columnIndexOfPrincipalVersion: Int = getColumnIndexOrThrow(_stmt, "principalVersion")
        val _columnIndexOfFacePartsDone: Int = getColumnIndexOrThrow(_stmt, "facePartsDone")
        val _columnIndexOfFaceFetchedAtMs: Int = getColumnIndexOrThrow(_stmt, "faceFetchedAtMs")
        val _columnIndexOfFaceOmitted: Int = getColumnIndexOrThrow(_stmt, "faceOmitted")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfCaptionRevision: Int = getColumnIndexOrThrow(_stmt, "captionRevision")
        val _columnIndexOfPresentationKind: Int = getColumnIndexOrThrow(_stmt, "presentationKind")
        // A run with no voiceovers yields an empty list, not null.
        val _result: MutableList<RunVoiceoverRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RunVoiceoverRow
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreator: String
          _tmpCreator = _stmt.getText(_columnIndexOfCreator)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpInterrupted: String?
          if (_stmt.isNull(_columnIndexOfInterrupted)) {
            _tmpInterrupted = null
          } else {
            _tmpInterrupted = _stmt.getText(_columnIndexOfInterrupted)
          }
          val _tmpTruncatedMs: Long?
          if (_stmt.isNull(_columnIndexOfTruncatedMs)) {
            _tmpTruncatedMs = null
          } else {
            _tmpTruncatedMs = _stmt.getLong(_columnIndexOfTruncatedMs)
          }
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpAudioBytes: Long
          _tmpAudioBytes = _stmt.getLong(_columnIndexOfAudioBytes)
          val _tmpAudioSha256: String
          _tmpAudioSha256 = _stmt.getText(_columnIndexOfAudioSha256)
          val _tmpAudioStem: String
          _tmpAudioStem = _stmt.getText(_columnIndexOfAudioStem)
          val _tmpTimeline: String?
          if (_stmt.isNull(_columnIndexOfTimeline)) {
            _tmpTimeline = null
          } else {
            _tmpTimeline = _stmt.getText(_columnIndexOfTimeline)
          }
          val _tmpDeleted: Boolean
          _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpDirty: Boolean
          _tmpDirty = _stmt.getLong(_columnIndexOfDirty).toInt() != 0
          val _tmpSentAtMs: Long?
          if (_stmt.isNull(_columnIndexOfSentAtMs)) {
            _tmpSentAtMs = null
          } else {
            _tmpSentAtMs = _stmt.getLong(_columnIndexOfSentAtMs)
          }
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpFailed: Boolean
          _tmpFailed = _stmt.getLong(_columnIndexOfFailed).toInt() != 0
          val _tmpPartsDone: Int
          _tmpPartsDone = _stmt.getLong(_columnIndexOfPartsDone).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpPlayedAtMs: Long
          _tmpPlayedAtMs = _stmt.getLong(_columnIndexOfPlayedAtMs)
          val _tmpFaceJson: String?
          if (_stmt.isNull(_columnIndexOfFaceJson)) {
            _tmpFaceJson = null
          } else {
            _tmpFaceJson = _stmt.getText(_columnIndexOfFaceJson)
          }
          val _tmpPrincipalAccount: String?
          if (_stmt.isNull(_columnIndexOfPrincipalAccount)) {
            _tmpPrincipalAccount = null
          } else {
            _tmpPrincipalAccount = _stmt.getText(_columnIndexOfPrincipalAccount)
          }
          val _tmpPrincipalVersion: Long
          _tmpPrincipalVersion = _stmt.getLong(_columnIndexOfPrincipalVersion)
          val _tmpFacePartsDone: Int
          _tmpFacePartsDone = _stmt.getLong(_columnIndexOfFacePartsDone).toInt()
          val _tmpFaceFetchedAtMs: Long
          _tmpFaceFetchedAtMs = _stmt.getLong(_columnIndexOfFaceFetchedAtMs)
          val _tmpFaceOmitted: Boolean
          _tmpFaceOmitted = _stmt.getLong(_columnIndexOfFaceOmitted).toInt() != 0
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpCaptionRevision: Long
          _tmpCaptionRevision = _stmt.getLong(_columnIndexOfCaptionRevision)
          val _tmpPresentationKind: String?
          if (_stmt.isNull(_columnIndexOfPresentationKind)) {
            _tmpPresentationKind = null
          } else {
            _tmpPresentationKind = _stmt.getText(_columnIndexOfPresentationKind)
          }
          // The entity is built in the same positional order used by every other reader here; a
          // change to RunVoiceoverRow's constructor must be applied to all seven mapping blocks.
          _item =
              RunVoiceoverRow(_tmpOwner,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpId,_tmpCreator,_tmpCameraId,_tmpState,_tmpInterrupted,_tmpTruncatedMs,_tmpDurationMs,_tmpAudioBytes,_tmpAudioSha256,_tmpAudioStem,_tmpTimeline,_tmpDeleted,_tmpSeq,_tmpDirty,_tmpSentAtMs,_tmpRetryAtMs,_tmpFailed,_tmpPartsDone,_tmpCreatedAtMs,_tmpPlayedAtMs,_tmpFaceJson,_tmpPrincipalAccount,_tmpPrincipalVersion,_tmpFacePartsDone,_tmpFaceFetchedAtMs,_tmpFaceOmitted,_tmpCaption,_tmpCaptionRevision,_tmpPresentationKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the cursor row for an owner from run_voiceovers_cursor_v1, or null when putCursor has
   * not yet stored one.
   */
  public override suspend fun cursor(owner: String): RunVoiceoversCursorRow? {
    // Matches owner exactly; only the first result row is read.
    val _sql: String = "SELECT * FROM run_voiceovers_cursor_v1 WHERE owner=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // Five column lookups matching the cursor insert's column list; a missing column throws
        // before any row is read.
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfResetAtMs: Int = getColumnIndexOrThrow(_stmt, "resetAtMs")
        val _columnIndexOfReplayOwed: Int = getColumnIndexOrThrow(_stmt, "replayOwed")
        val _result: RunVoiceoversCursorRow?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpResetAtMs: Long
          _tmpResetAtMs = _stmt.getLong(_columnIndexOfResetAtMs)
          val _tmpReplayOwed: Boolean
          // replayOwed reads true for any non-zero stored value; putCursor writes only 1 or 0.
          _tmpReplayOwed = _stmt.getLong(_columnIndexOfReplayOwed).toInt() != 0
          // Positional order is owner, seq, generation, resetAtMs, replayOwed, the same as the
          // cursor insert.
          _result =
              RunVoiceoversCursorRow(_tmpOwner,_tmpSeq,_tmpGeneration,_tmpResetAtMs,_tmpReplayOwed)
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
   * Removes the voiceover matching all five keys. It runs as a writable transaction, so on commit
   * Room marks run_voiceovers_v1 changed and an active changed flow re-queries without the row.
   */
  public override suspend fun delete(
    owner: String,
    riderId: String,
    sessionId: String,
    runId: String,
    id: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM run_voiceovers_v1 WHERE owner=? AND riderId=? AND sessionId=? AND runId=? AND id=?"
    // use closes the statement whether step completes or throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Keys are bound in the order of the WHERE clause, owner first and id last; all five must
      // match for the row to be removed.
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindText(_argIndex, riderId)
      _argIndex = 3
      _stmt.bindText(_argIndex, sessionId)
      _argIndex = 4
      _stmt.bindText(_argIndex, runId)
      _argIndex = 5
      _stmt.bindText(_argIndex, id)
      // step runs the DELETE once. The affected row count is not read, so deleting a row that does
      // not exist completes normally and leaves the table unchanged.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty: every field in both tables is bound and read as text or integer, with booleans
     * encoded inline as 1 or 0, so this DAO needs no type converter classes.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
