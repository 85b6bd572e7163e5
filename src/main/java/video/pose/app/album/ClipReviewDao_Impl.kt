/*
 * Stores and reads per-owner clip reviews, timestamped marks and note-editor records in three
 * SQLite tables through Room. Writers either bind an entity's fields into an insert statement or
 * bind key strings into a delete or update, and each write runs inside a write transaction.
 * One-shot readers run read-only and map each result row into a row object by column name. The
 * methods ending in Changed return flows that rerun their query whenever Room reports a change to
 * the one table they watch. Every SQL statement with a WHERE clause filters on owner, and all
 * three tables carry owner, sessionId and runId columns, which most statements use together as the
 * key.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "ConstPropertyName", "DuplicatedCode", "MemberVisibilityCanBePrivate",
    "MoreVisibilityThanNecessary", "RedundantVisibilityModifier", "RemoveRedundantBackticks",
    "REDUNDANT_PROJECTION", "RedundantUnitExpression", "RedundantUnitReturnType",
    "RemoveEmptyClassBody")
/**
 * Takes the database handle at construction and builds all four insert adapters once in init, so
 * every insert reuses the same SQL text and binding order. The class keeps no other state; each
 * call prepares its own statement and closes it before returning.
 */
public class ClipReviewDao_Impl(
    __db: RoomDatabase,
) : ClipReviewDao {
    /**
     * Database whose connections every method borrows through performSuspending or createFlow; no
     * statement outlives the block that prepared it.
     */
    private val __db: RoomDatabase

    /**
     * Review insert adapter using REPLACE, so putting a review whose key already exists overwrites
     * the stored row instead of failing.
     */
    private val __insertAdapterOfClipReviewRow: EntityInsertAdapter<ClipReviewRow>

    /**
     * Mark insert adapter using IGNORE, used only by addMark; a row that conflicts with an
     * existing one is dropped and the stored mark is left as it was.
     */
    private val __insertAdapterOfClipReviewMarkRow: EntityInsertAdapter<ClipReviewMarkRow>

    /**
     * Mark insert adapter with the same columns and binding as the IGNORE one, differing only in
     * using REPLACE; it is used only by putMark, so picking addMark or putMark decides whether an
     * existing mark survives a second write.
     */
    private val __insertAdapterOfClipReviewMarkRow_1: EntityInsertAdapter<ClipReviewMarkRow>

    /**
     * Note-editor insert adapter using REPLACE, used only by putNoteEditor.
     */
    private val __insertAdapterOfClipNoteEditorRow: EntityInsertAdapter<ClipNoteEditorRow>
    init {
        this.__db = __db
        this.__insertAdapterOfClipReviewRow = object : EntityInsertAdapter<ClipReviewRow>() {
            // Under SQLite's REPLACE, a row that breaks a unique or primary key constraint is
            // deleted before the new row is inserted, so the result holds only the values bound
            // below.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `clip_reviews_v1` (`owner`,`sessionId`,`runId`,`favorite`,`note`,`action`) VALUES (?,?,?,?,?,?)"

            // Bind positions 1 to 6 follow the column list in createQuery; changing the order on
            // one side without the other would write values into the wrong columns.
            protected override fun bind(statement: SQLiteStatement, entity: ClipReviewRow) {
                statement.bindText(1, entity.owner)
                statement.bindText(2, entity.sessionId)
                statement.bindText(3, entity.runId)
                // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers
                // below turn any nonzero value back into true, so 1 reads as true and 0 as false.
                val _tmp: Int = if (entity.favorite) 1 else 0
                statement.bindLong(4, _tmp.toLong())
                statement.bindText(5, entity.note)
                statement.bindText(6, entity.action)
            }
        }
        this.__insertAdapterOfClipReviewMarkRow = object : EntityInsertAdapter<ClipReviewMarkRow>() {
            // With IGNORE, an insert that would break a unique or primary key constraint is
            // skipped without an error and the existing row's text and other fields stay
            // unchanged.
            protected override fun createQuery(): String = "INSERT OR IGNORE INTO `clip_review_marks_v1` (`owner`,`sessionId`,`runId`,`id`,`cameraId`,`streamId`,`sourcePtsUs`,`text`) VALUES (?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: ClipReviewMarkRow) {
                statement.bindText(1, entity.owner)
                statement.bindText(2, entity.sessionId)
                statement.bindText(3, entity.runId)
                statement.bindText(4, entity.id)
                statement.bindText(5, entity.cameraId)
                statement.bindText(6, entity.streamId)
                // The presentation time is bound as a 64-bit integer; marksChanged and marksOfRun
                // sort on this column first.
                statement.bindLong(7, entity.sourcePtsUs)
                statement.bindText(8, entity.text)
            }
        }
        this.__insertAdapterOfClipReviewMarkRow_1 = object : EntityInsertAdapter<ClipReviewMarkRow>() {
            // Same column list as the IGNORE adapter above; only the conflict action differs.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `clip_review_marks_v1` (`owner`,`sessionId`,`runId`,`id`,`cameraId`,`streamId`,`sourcePtsUs`,`text`) VALUES (?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: ClipReviewMarkRow) {
                statement.bindText(1, entity.owner)
                statement.bindText(2, entity.sessionId)
                statement.bindText(3, entity.runId)
                statement.bindText(4, entity.id)
                statement.bindText(5, entity.cameraId)
                statement.bindText(6, entity.streamId)
                statement.bindLong(7, entity.sourcePtsUs)
                statement.bindText(8, entity.text)
            }
        }
        this.__insertAdapterOfClipNoteEditorRow = object : EntityInsertAdapter<ClipNoteEditorRow>() {
            // With REPLACE, recording an editor again for a key that already exists replaces the
            // stored row, including its atMs value.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `clip_note_editors_v1` (`owner`,`sessionId`,`runId`,`deviceId`,`atMs`) VALUES (?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: ClipNoteEditorRow) {
                statement.bindText(1, entity.owner)
                statement.bindText(2, entity.sessionId)
                statement.bindText(3, entity.runId)
                statement.bindText(4, entity.deviceId)
                // atMs is stored as a 64-bit integer.
                statement.bindLong(5, entity.atMs)
            }
        }
    }

    /**
     * Runs the insert on a writable connection inside a transaction (read-only false,
     * in-transaction true), creating the review or overwriting the one with the same key.
     */
    public override suspend fun putReview(row: ClipReviewRow): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfClipReviewRow.insert(_connection, row)
    }

    /**
     * Returns the id that the adapter's insertAndReturnId reports; because the adapter uses
     * IGNORE, a call that conflicts with a stored mark does not change that mark.
     */
    public override suspend fun addMark(row: ClipReviewMarkRow): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfClipReviewMarkRow.insertAndReturnId(_connection, row)
        // The id comes back as a Long straight from the adapter, with no further mapping.
        _result
    }

    /**
     * Unlike addMark, overwrites a stored mark that has the same key, which makes it the call for
     * replacing a mark's fields wholesale.
     */
    public override suspend fun putMark(row: ClipReviewMarkRow): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfClipReviewMarkRow_1.insert(_connection, row)
    }

    /**
     * Inserts or replaces the editor record for its key inside a write transaction.
     */
    public override suspend fun putNoteEditor(row: ClipNoteEditorRow): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfClipNoteEditorRow.insert(_connection, row)
    }

    /**
     * Not suspending: it only builds the flow. The query first runs when the flow is collected and
     * runs again each time Room invalidates clip_reviews_v1. Invalidation is tracked per table, so
     * a write for another owner also triggers a fresh query and emission.
     */
    public override fun reviewsChanged(owner: String): Flow<List<ClipReviewRow>> {
        val _sql: String = "SELECT * FROM clip_reviews_v1 WHERE owner = ?"
        // The false argument means the query is not wrapped in a transaction; the array names the
        // only table whose changes rerun this block.
        return createFlow(__db, false, arrayOf("clip_reviews_v1")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, owner)
                // Column positions are looked up by name once per run, before any row is read, and
                // the lookup throws if the table no longer has that column, so a renamed column
                // fails here rather than returning shifted values.
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
                val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
                val _result: MutableList<ClipReviewRow> = mutableListOf()
                // step returns false once the rows run out; when no row matches the owner the loop
                // never runs and an empty list is emitted.
                while (_stmt.step()) {
                    val _item: ClipReviewRow
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpSessionId: String
                    _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
                    val _tmpRunId: String
                    _tmpRunId = _stmt.getText(_columnIndexOfRunId)
                    val _tmpFavorite: Boolean
                    val _tmp: Int
                    // Reads the stored integer and treats any nonzero value as true, matching the
                    // 1 or 0 that the insert adapter binds.
                    _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
                    _tmpFavorite = _tmp != 0
                    val _tmpNote: String
                    _tmpNote = _stmt.getText(_columnIndexOfNote)
                    val _tmpAction: String
                    _tmpAction = _stmt.getText(_columnIndexOfAction)
                    _item = ClipReviewRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpFavorite,_tmpNote,_tmpAction)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally releases the statement even when a column lookup or row
                // mapping throws.
                _stmt.close()
            }
        }
    }

    public override fun marksChanged(owner: String): Flow<List<ClipReviewMarkRow>> {
        // Orders by sourcePtsUs, then by id for equal times; marks at 2000 and at 1500 come out as
        // 1500 first, and two marks both at 1500 with ids a and b come out a before b.
        val _sql: String = "SELECT * FROM clip_review_marks_v1 WHERE owner = ? ORDER BY sourcePtsUs, id"
        // Only clip_review_marks_v1 is watched, so changes to reviews or note editors do not rerun
        // this query.
        return createFlow(__db, false, arrayOf("clip_review_marks_v1")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, owner)
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
                val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
                val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _result: MutableList<ClipReviewMarkRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ClipReviewMarkRow
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpSessionId: String
                    _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
                    val _tmpRunId: String
                    _tmpRunId = _stmt.getText(_columnIndexOfRunId)
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpCameraId: String
                    _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
                    val _tmpStreamId: String
                    _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
                    val _tmpSourcePtsUs: Long
                    _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
                    val _tmpText: String
                    _tmpText = _stmt.getText(_columnIndexOfText)
                    _item = ClipReviewMarkRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpId,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpText)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Builds a flow of every note-editor row for the owner, rerun on each change to
     * clip_note_editors_v1; the query has no ORDER BY, so it does not fix the list order.
     */
    public override fun noteEditorsChanged(owner: String): Flow<List<ClipNoteEditorRow>> {
        val _sql: String = "SELECT * FROM clip_note_editors_v1 WHERE owner = ?"
        return createFlow(__db, false, arrayOf("clip_note_editors_v1")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // The owner is the only parameter, bound at position 1.
                _stmt.bindText(_argIndex, owner)
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
                val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
                val _columnIndexOfAtMs: Int = getColumnIndexOrThrow(_stmt, "atMs")
                val _result: MutableList<ClipNoteEditorRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ClipNoteEditorRow
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpSessionId: String
                    _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
                    val _tmpRunId: String
                    _tmpRunId = _stmt.getText(_columnIndexOfRunId)
                    val _tmpDeviceId: String
                    _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
                    val _tmpAtMs: Long
                    // atMs is read back as the same 64-bit integer that the insert adapter bound.
                    _tmpAtMs = _stmt.getLong(_columnIndexOfAtMs)
                    _item = ClipNoteEditorRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpDeviceId,_tmpAtMs)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * One-shot lookup of a single review by owner, sessionId and runId, run read-only and outside
     * a transaction.
     */
    public override suspend fun review(
        owner: String,
        sessionId: String,
        runId: String,
    ): ClipReviewRow? {
        val _sql: String = "SELECT * FROM clip_reviews_v1 WHERE owner = ? AND sessionId = ? AND runId = ?"
        // The true and false arguments mean a read-only connection without a transaction, unlike
        // the writers, which pass false and true.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Parameters are bound in the order their placeholders appear in the WHERE clause:
                // owner at 1, sessionId at 2, runId at 3.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionId)
                _argIndex = 3
                _stmt.bindText(_argIndex, runId)
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
                val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
                val _result: ClipReviewRow?
                if (_stmt.step()) {
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpSessionId: String
                    _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
                    val _tmpRunId: String
                    _tmpRunId = _stmt.getText(_columnIndexOfRunId)
                    val _tmpFavorite: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
                    _tmpFavorite = _tmp != 0
                    val _tmpNote: String
                    _tmpNote = _stmt.getText(_columnIndexOfNote)
                    val _tmpAction: String
                    _tmpAction = _stmt.getText(_columnIndexOfAction)
                    _result = ClipReviewRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpFavorite,_tmpNote,_tmpAction)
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
     * Same query and mapping as reviewsChanged, but it reads once and returns the list instead of
     * watching the table.
     */
    public override suspend fun reviews(owner: String): List<ClipReviewRow> {
        val _sql: String = "SELECT * FROM clip_reviews_v1 WHERE owner = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, owner)
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
                val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
                val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
                val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
                val _result: MutableList<ClipReviewRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ClipReviewRow
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpSessionId: String
                    _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
                    val _tmpRunId: String
                    _tmpRunId = _stmt.getText(_columnIndexOfRunId)
                    val _tmpFavorite: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
                    _tmpFavorite = _tmp != 0
                    val _tmpNote: String
                    _tmpNote = _stmt.getText(_columnIndexOfNote)
                    val _tmpAction: String
                    _tmpAction = _stmt.getText(_columnIndexOfAction)
                    _item = ClipReviewRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpFavorite,_tmpNote,_tmpAction)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Unlike marksChanged and marksOfRun, this query has no ORDER BY, so the order of the returned
     * marks is not fixed by the query.
     */
    public override suspend fun marks(owner: String): List<ClipReviewMarkRow> {
        val _sql: String = "SELECT * FROM clip_review_marks_v1 WHERE owner = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, owner)
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
                val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
                val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _result: MutableList<ClipReviewMarkRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ClipReviewMarkRow
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpSessionId: String
                    _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
                    val _tmpRunId: String
                    _tmpRunId = _stmt.getText(_columnIndexOfRunId)
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpCameraId: String
                    _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
                    val _tmpStreamId: String
                    _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
                    val _tmpSourcePtsUs: Long
                    _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
                    val _tmpText: String
                    _tmpText = _stmt.getText(_columnIndexOfText)
                    _item = ClipReviewMarkRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpId,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpText)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns one run's marks sorted by sourcePtsUs and then by id, the same order marksChanged
     * uses, but read once; an unknown run gives an empty list.
     */
    public override suspend fun marksOfRun(
        owner: String,
        sessionId: String,
        runId: String,
    ): List<ClipReviewMarkRow> {
        val _sql: String = "SELECT * FROM clip_review_marks_v1 WHERE owner = ? AND sessionId = ? AND runId = ? ORDER BY sourcePtsUs, id"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionId)
                _argIndex = 3
                _stmt.bindText(_argIndex, runId)
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
                val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
                val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
                val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
                val _result: MutableList<ClipReviewMarkRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ClipReviewMarkRow
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpSessionId: String
                    _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
                    val _tmpRunId: String
                    _tmpRunId = _stmt.getText(_columnIndexOfRunId)
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpCameraId: String
                    _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
                    val _tmpStreamId: String
                    _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
                    val _tmpSourcePtsUs: Long
                    _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
                    val _tmpText: String
                    _tmpText = _stmt.getText(_columnIndexOfText)
                    _item = ClipReviewMarkRow(_tmpOwner,_tmpSessionId,_tmpRunId,_tmpId,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpText)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes only the review row; marks and note-editor rows for the same run stay until
     * deleteMarks and deleteNoteEditor are called, and because each call runs its own transaction,
     * calling the three in turn is not atomic.
     */
    public override suspend fun deleteReview(
        owner: String,
        sessionId: String,
        runId: String,
    ) {
        val _sql: String = "DELETE FROM clip_reviews_v1 WHERE owner = ? AND sessionId = ? AND runId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionId)
                _argIndex = 3
                _stmt.bindText(_argIndex, runId)
                // A single step runs the DELETE; when no row matches, nothing changes and no error
                // is raised.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Replaces the text of one mark identified by all four key strings, leaving its time, camera
     * and stream fields untouched.
     */
    public override suspend fun saveMarkText(
        owner: String,
        sessionId: String,
        runId: String,
        id: String,
        text: String,
    ) {
        // Unlike an insert through putMark, this UPDATE never creates a row; if the mark does not
        // exist, nothing is written.
        val _sql: String = "UPDATE clip_review_marks_v1 SET text = ? WHERE owner = ? AND sessionId = ? AND runId = ? AND id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // text is bound at position 1 because the SET placeholder comes before the four
                // WHERE placeholders; the key strings then fill positions 2 to 5 in WHERE-clause
                // order.
                _stmt.bindText(_argIndex, text)
                _argIndex = 2
                _stmt.bindText(_argIndex, owner)
                _argIndex = 3
                _stmt.bindText(_argIndex, sessionId)
                _argIndex = 4
                _stmt.bindText(_argIndex, runId)
                _argIndex = 5
                _stmt.bindText(_argIndex, id)
                // When the four keys match no row, the update affects nothing and returns
                // normally.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the single mark matching owner, sessionId, runId and id, inside a write transaction.
     */
    public override suspend fun deleteMark(
        owner: String,
        sessionId: String,
        runId: String,
        id: String,
    ) {
        val _sql: String = "DELETE FROM clip_review_marks_v1 WHERE owner = ? AND sessionId = ? AND runId = ? AND id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionId)
                _argIndex = 3
                _stmt.bindText(_argIndex, runId)
                _argIndex = 4
                _stmt.bindText(_argIndex, id)
                // No error is raised when the mark is already gone.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes every mark of one run in one statement, so a run with ten marks loses all ten in one
     * transaction.
     */
    public override suspend fun deleteMarks(
        owner: String,
        sessionId: String,
        runId: String,
    ) {
        val _sql: String = "DELETE FROM clip_review_marks_v1 WHERE owner = ? AND sessionId = ? AND runId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionId)
                _argIndex = 3
                _stmt.bindText(_argIndex, runId)
                // Marks of other runs or other owners are not touched, because all three key
                // strings must match.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the note-editor record for one run; reviews and marks of that run are left as they
     * are.
     */
    public override suspend fun deleteNoteEditor(
        owner: String,
        sessionId: String,
        runId: String,
    ) {
        val _sql: String = "DELETE FROM clip_note_editors_v1 WHERE owner = ? AND sessionId = ? AND runId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionId)
                _argIndex = 3
                _stmt.bindText(_argIndex, runId)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Returns an empty list because no value here needs a type converter; the only non-string
         * field, favorite, is converted to and from an integer inline.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
