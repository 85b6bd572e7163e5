/*
 * Reads and writes seven SQLite tables of thread data (items, cards, seen marks, read cutoffs,
 * ops, cursors and dirty marks) through one RoomDatabase. Each insert method passes its row to a
 * per-table insert adapter built once at construction. Each update or delete binds its keys to a
 * fixed SQL string, and all of these writes run on a writable connection inside a transaction.
 * One-shot lookups run read-only without a transaction, while Flow queries re-run whenever their
 * single watched table changes. Row mapping finds columns by name, uses isNull for nullable fields
 * and decodes flags with a nonzero test. Every query filters on ns except metasAnyNs.
 */
package video.pose.app.album.threads

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Topic-thread DAO 的 Room 内部实现。
 *
 * 响应式查询返回 [Flow]；其余函数是 `suspend fun`。
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class VideoThreadDao_Impl(
  __db: RoomDatabase,
) : VideoThreadDao {
  /**
   * The one database handle behind every method. Each suspend call passes it to performSuspending
   * to get a connection. Each Flow passes it to createFlow, so writes on this database mark the
   * watched tables as changed and the Flow queries again. It is a val assigned once in init, so it
   * cannot be replaced after construction.
   */
  private val __db: RoomDatabase

  /**
   * Writes item rows for putItem. The adapter is built once and reused on every call, and it
   * receives the connection on each insert. Whether inserting a row with an existing key replaces
   * it, ignores it or fails is decided inside the adapter class, not here. Check that class before
   * relying on putItem to overwrite an existing item.
   */
  private val __insertAdapterOfVideoThreadItemRow: EntityInsertAdapter<VideoThreadItemRow>

  /**
   * Writes card rows for putCard. Because cardsOf filters on hidden=0, the hidden value in the
   * written row decides whether the card shows up in that Flow. If the adapter overwrites on
   * conflict, writing a row with hidden false is the only path in this class back from the state
   * hideCard sets.
   */
  private val __insertAdapterOfVideoThreadCardRow: EntityInsertAdapter<VideoThreadCardRow>

  /**
   * Writes seen rows for addSeen. It is the only adapter here used through insertAndReturnId, so
   * it is the one whose row id reaches a caller. Rows written through it are later listed by
   * seenOf, seenNow and unsyncedSeen, flagged by seenSynced, and removed only by the two drop
   * methods once synced.
   */
  private val __insertAdapterOfVideoThreadSeenRow: EntityInsertAdapter<VideoThreadSeenRow>

  /**
   * Writes read-cutoff rows for putCutoff. cutoff reads one back by ns, channelId and generation,
   * and cutoffs lists every one in a namespace. No method in this class deletes cutoff rows.
   */
  private val __insertAdapterOfVideoThreadCutoffRow: EntityInsertAdapter<VideoThreadCutoffRow>

  /**
   * Writes operation rows for putOp. The localOrder each row carries decides its position in
   * openOpsOf and sendable, which both sort by it. maxOrder reports the highest localOrder
   * currently stored in a namespace, and deleteOp is the only way shown here to remove a row.
   */
  private val __insertAdapterOfVideoThreadOpRow: EntityInsertAdapter<VideoThreadOpRow>

  /**
   * Writes cursor rows for putCursor. cursor reads one back by ns and stream. No Flow watches this
   * table and no method here deletes from it.
   */
  private val __insertAdapterOfVideoThreadCursorRow: EntityInsertAdapter<VideoThreadCursorRow>

  /**
   * Writes dirty rows for markDirty. Their markedAtMs value matters twice: dirty returns the
   * oldest marks first, and clearDirty deletes only marks at or before a given time.
   */
  private val __insertAdapterOfVideoThreadDirtyRow: EntityInsertAdapter<VideoThreadDirtyRow>
  /**
   * Assigns the database handle and builds all seven adapters before any method can run, so no
   * method ever sees an unset field. The adapters take no constructor arguments, because each
   * insert call passes them the connection to use.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfVideoThreadItemRow = VideoThreadItemInsertAdapter()
    this.__insertAdapterOfVideoThreadCardRow = VideoThreadCardInsertAdapter()
    this.__insertAdapterOfVideoThreadSeenRow = VideoThreadSeenInsertAdapter()
    this.__insertAdapterOfVideoThreadCutoffRow = VideoThreadCutoffInsertAdapter()
    this.__insertAdapterOfVideoThreadOpRow = VideoThreadOpInsertAdapter()
    this.__insertAdapterOfVideoThreadCursorRow = VideoThreadCursorInsertAdapter()
    this.__insertAdapterOfVideoThreadDirtyRow = VideoThreadDirtyInsertAdapter()
  }

  /**
   * Inserts one item row on a writable connection (false means not read-only) inside a transaction
   * (true). The row and the table change that wakes itemsOf collectors commit together. If the
   * adapter throws, the transaction does not commit and the exception reaches the caller
   * unchanged.
   */
  public override suspend fun putItem(row: VideoThreadItemRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfVideoThreadItemRow.insert(_connection, row)
  }

  /**
   * Inserts one card row the same way as putItem. cardsOf and cardByKeyFlow both watch the card
   * table, so each successful call makes every active one of them query again, even when the
   * written card matches none of their keys.
   */
  public override suspend fun putCard(row: VideoThreadCardRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfVideoThreadCardRow.insert(_connection, row)
  }

  /**
   * Inserts one seen row and returns the Long that insertAndReturnId reports, which Room takes
   * from the inserted row's rowid. The value comes back from inside the transaction block, so the
   * caller receives it only after the write has committed.
   */
  public override suspend fun addSeen(row: VideoThreadSeenRow): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfVideoThreadSeenRow.insertAndReturnId(_connection, row)
    // The block's last expression is its result, and performSuspending hands this id back to
    // addSeen's caller unchanged.
    _result
  }

  /**
   * Inserts one read-cutoff row in its own write transaction. Collectors of cutoffs query again
   * afterwards because that Flow watches the cutoff table. The one-shot cutoff lookup sees the new
   * row on its next call.
   */
  public override suspend fun putCutoff(row: VideoThreadCutoffRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfVideoThreadCutoffRow.insert(_connection, row)
  }

  /**
   * Inserts one operation row. openOpsOf watches the whole ops table, so each call re-runs every
   * active openOpsOf query, whatever rider, session or run the new row belongs to. sendable and op
   * are one-shot and see it on their next call.
   */
  public override suspend fun putOp(row: VideoThreadOpRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfVideoThreadOpRow.insert(_connection, row)
  }

  /**
   * Inserts one cursor row. No Flow in this class watches the cursor table, so a later call to
   * cursor is the only way here to read the new value.
   */
  public override suspend fun putCursor(row: VideoThreadCursorRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfVideoThreadCursorRow.insert(_connection, row)
  }

  /**
   * Inserts one dirty row. Like cursors, dirty marks have no Flow here. They are read in batches
   * by dirty and removed by clearDirty.
   */
  public override suspend fun markDirty(row: VideoThreadDirtyRow): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfVideoThreadDirtyRow.insert(_connection, row)
  }

  /**
   * Streams every item row of one rider, session and run, and queries again whenever the item
   * table changes. Rows with deleted set are not filtered out. The list includes them, so any
   * caller that hides deleted items must check the deleted field itself.
   */
  public override fun itemsOf(
    ns: String,
    riderId: String,
    sessionId: String,
    runId: String,
  ): Flow<List<VideoThreadItemRow>> {
    // Sorts by ordinal ascending, so stored ordinals 3, 1, 2 come back as 1, 2, 3. Rows that share
    // an ordinal have no tie-breaker, so their relative order is whatever SQLite produces.
    val _sql: String =
        "SELECT * FROM video_thread_items_v1 WHERE ns=? AND riderId=? AND sessionId=? AND runId=? ORDER BY ordinal"
    // false means the query runs without a transaction, and the array names the only table whose
    // changes re-run this block. Writes to cards, ops or any other table cause no new emission.
    // Each re-run prepares, reads and closes a fresh statement.
    return createFlow(__db, false, arrayOf("video_thread_items_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try starts right after prepare, so the finally close releases the statement on every
      // path, including a bind failure or a missing column reported by getColumnIndexOrThrow.
      try {
        // Placeholders count from 1 in the order they appear in the SQL, so the binds must follow
        // ns, riderId, sessionId, runId. Swapping two would query for the wrong keys without any
        // error.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        // Column positions are looked up by name once per run, not once per row, so the mapping
        // does not depend on the column order SELECT * returns. If any of these 30 names is
        // missing from the table, this throws before any row is read and the Flow fails.
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfPublicationSeq: Int = getColumnIndexOrThrow(_stmt, "publicationSeq")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSourceSeq: Int = getColumnIndexOrThrow(_stmt, "sourceSeq")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfAuthorAccount: Int = getColumnIndexOrThrow(_stmt, "authorAccount")
        val _columnIndexOfReplyKind: Int = getColumnIndexOrThrow(_stmt, "replyKind")
        val _columnIndexOfReplyId: Int = getColumnIndexOrThrow(_stmt, "replyId")
        val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
        val _columnIndexOfRecordingType: Int = getColumnIndexOrThrow(_stmt, "recordingType")
        val _columnIndexOfAnchorScope: Int = getColumnIndexOrThrow(_stmt, "anchorScope")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfEndCameraId: Int = getColumnIndexOrThrow(_stmt, "endCameraId")
        val _columnIndexOfEndStreamId: Int = getColumnIndexOrThrow(_stmt, "endStreamId")
        val _columnIndexOfEndPtsUs: Int = getColumnIndexOrThrow(_stmt, "endPtsUs")
        val _columnIndexOfAuthorDevice: Int = getColumnIndexOrThrow(_stmt, "authorDevice")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        // Starts empty, so a run with no matching rows emits an empty list, never null.
        val _result: MutableList<VideoThreadItemRow> = mutableListOf()
        // step moves to the next result row and returns false after the last one. Each pass builds
        // one row object and appends it, which keeps the ORDER BY order in the list.
        while (_stmt.step()) {
          val _item: VideoThreadItemRow
          val _tmpNs: String
          // Fields with non-null Kotlin types, such as ns and threadId, are read with getText
          // directly and get no isNull check. Only the fields declared nullable below are checked.
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpPublicationSeq: Long?
          if (_stmt.isNull(_columnIndexOfPublicationSeq)) {
            _tmpPublicationSeq = null
          } else {
            _tmpPublicationSeq = _stmt.getLong(_columnIndexOfPublicationSeq)
          }
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // deleted is stored as an integer and decoded as not-zero after toInt. A stored 0 gives
          // false, 1 gives true, and 2 would also give true.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSourceSeq: Long
          _tmpSourceSeq = _stmt.getLong(_columnIndexOfSourceSeq)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpAuthorAccount: String?
          if (_stmt.isNull(_columnIndexOfAuthorAccount)) {
            _tmpAuthorAccount = null
          } else {
            _tmpAuthorAccount = _stmt.getText(_columnIndexOfAuthorAccount)
          }
          val _tmpReplyKind: String?
          if (_stmt.isNull(_columnIndexOfReplyKind)) {
            _tmpReplyKind = null
          } else {
            _tmpReplyKind = _stmt.getText(_columnIndexOfReplyKind)
          }
          val _tmpReplyId: String?
          if (_stmt.isNull(_columnIndexOfReplyId)) {
            _tmpReplyId = null
          } else {
            _tmpReplyId = _stmt.getText(_columnIndexOfReplyId)
          }
          // mentionsJson is returned exactly as the stored text. Nothing here parses or checks it,
          // so whoever decodes the row sees whatever was written.
          val _tmpMentionsJson: String
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
          val _tmpRecordingType: String?
          if (_stmt.isNull(_columnIndexOfRecordingType)) {
            _tmpRecordingType = null
          } else {
            _tmpRecordingType = _stmt.getText(_columnIndexOfRecordingType)
          }
          val _tmpAnchorScope: String
          _tmpAnchorScope = _stmt.getText(_columnIndexOfAnchorScope)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          // The start position (cameraId, streamId, sourcePtsUs) is read as non-null. Each end
          // field below is nullable on its own, and the mapper does not require the three to be
          // all null or all set. A row with endPtsUs but no endCameraId maps exactly as stored.
          val _tmpSourcePtsUs: Long
          _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          val _tmpEndCameraId: String?
          if (_stmt.isNull(_columnIndexOfEndCameraId)) {
            _tmpEndCameraId = null
          } else {
            _tmpEndCameraId = _stmt.getText(_columnIndexOfEndCameraId)
          }
          val _tmpEndStreamId: String?
          if (_stmt.isNull(_columnIndexOfEndStreamId)) {
            _tmpEndStreamId = null
          } else {
            _tmpEndStreamId = _stmt.getText(_columnIndexOfEndStreamId)
          }
          val _tmpEndPtsUs: Long?
          if (_stmt.isNull(_columnIndexOfEndPtsUs)) {
            _tmpEndPtsUs = null
          } else {
            _tmpEndPtsUs = _stmt.getLong(_columnIndexOfEndPtsUs)
          }
          val _tmpAuthorDevice: String?
          if (_stmt.isNull(_columnIndexOfAuthorDevice)) {
            _tmpAuthorDevice = null
          } else {
            _tmpAuthorDevice = _stmt.getText(_columnIndexOfAuthorDevice)
          }
          val _tmpAuthorName: String?
          if (_stmt.isNull(_columnIndexOfAuthorName)) {
            _tmpAuthorName = null
          } else {
            _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          }
          val _tmpCreatedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAtMs)) {
            _tmpCreatedAtMs = null
          } else {
            _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          // The arguments are positional and must stay in the order of VideoThreadItemRow's
          // constructor parameters. itemsOf, item and itemByKey each repeat this mapping, so
          // adding or reordering a column means changing all three the same way.
          _item =
              VideoThreadItemRow(_tmpNs,_tmpThreadId,_tmpKind,_tmpSourceId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpOrdinal,_tmpPublicationSeq,_tmpOrigin,_tmpDeleted,_tmpRevision,_tmpSourceSeq,_tmpSection,_tmpAuthorAccount,_tmpReplyKind,_tmpReplyId,_tmpMentionsJson,_tmpRecordingType,_tmpAnchorScope,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpEndCameraId,_tmpEndStreamId,_tmpEndPtsUs,_tmpAuthorDevice,_tmpAuthorName,_tmpCreatedAtMs,_tmpDurationMs)
          _result.add(_item)
        }
        // This list is what the Flow emits for this run. The next table change builds a new list
        // instead of changing this one.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches at most one item by ns, threadId, kind and sourceId, and returns null when none
   * matches. It reads once and does not follow later changes. Use itemsOf to observe items.
   */
  public override suspend fun item(
    ns: String,
    threadId: String,
    kind: String,
    sourceId: String,
  ): VideoThreadItemRow? {
    // There is no ORDER BY or LIMIT. If more than one row shares these four values, the row
    // returned is the first one SQLite steps to.
    val _sql: String =
        "SELECT * FROM video_thread_items_v1 WHERE ns=? AND threadId=? AND kind=? AND sourceId=?"
    // true means a read-only connection and false means no transaction. The single SELECT needs
    // neither write access nor a surrounding transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, threadId)
        _argIndex = 3
        _stmt.bindText(_argIndex, kind)
        _argIndex = 4
        _stmt.bindText(_argIndex, sourceId)
        // Lookups run again on every call. If any of the 30 item columns is missing, item throws
        // here rather than returning null, even when no row would match.
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfPublicationSeq: Int = getColumnIndexOrThrow(_stmt, "publicationSeq")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSourceSeq: Int = getColumnIndexOrThrow(_stmt, "sourceSeq")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfAuthorAccount: Int = getColumnIndexOrThrow(_stmt, "authorAccount")
        val _columnIndexOfReplyKind: Int = getColumnIndexOrThrow(_stmt, "replyKind")
        val _columnIndexOfReplyId: Int = getColumnIndexOrThrow(_stmt, "replyId")
        val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
        val _columnIndexOfRecordingType: Int = getColumnIndexOrThrow(_stmt, "recordingType")
        val _columnIndexOfAnchorScope: Int = getColumnIndexOrThrow(_stmt, "anchorScope")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfEndCameraId: Int = getColumnIndexOrThrow(_stmt, "endCameraId")
        val _columnIndexOfEndStreamId: Int = getColumnIndexOrThrow(_stmt, "endStreamId")
        val _columnIndexOfEndPtsUs: Int = getColumnIndexOrThrow(_stmt, "endPtsUs")
        val _columnIndexOfAuthorDevice: Int = getColumnIndexOrThrow(_stmt, "authorDevice")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        // Declared without a value, so each branch below must assign it exactly once. The compiler
        // checks that both the found and the not-found paths set it.
        val _result: VideoThreadItemRow?
        if (_stmt.step()) {
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpPublicationSeq: Long?
          if (_stmt.isNull(_columnIndexOfPublicationSeq)) {
            _tmpPublicationSeq = null
          } else {
            _tmpPublicationSeq = _stmt.getLong(_columnIndexOfPublicationSeq)
          }
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSourceSeq: Long
          _tmpSourceSeq = _stmt.getLong(_columnIndexOfSourceSeq)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpAuthorAccount: String?
          if (_stmt.isNull(_columnIndexOfAuthorAccount)) {
            _tmpAuthorAccount = null
          } else {
            _tmpAuthorAccount = _stmt.getText(_columnIndexOfAuthorAccount)
          }
          val _tmpReplyKind: String?
          if (_stmt.isNull(_columnIndexOfReplyKind)) {
            _tmpReplyKind = null
          } else {
            _tmpReplyKind = _stmt.getText(_columnIndexOfReplyKind)
          }
          val _tmpReplyId: String?
          if (_stmt.isNull(_columnIndexOfReplyId)) {
            _tmpReplyId = null
          } else {
            _tmpReplyId = _stmt.getText(_columnIndexOfReplyId)
          }
          val _tmpMentionsJson: String
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
          val _tmpRecordingType: String?
          if (_stmt.isNull(_columnIndexOfRecordingType)) {
            _tmpRecordingType = null
          } else {
            _tmpRecordingType = _stmt.getText(_columnIndexOfRecordingType)
          }
          val _tmpAnchorScope: String
          _tmpAnchorScope = _stmt.getText(_columnIndexOfAnchorScope)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSourcePtsUs: Long
          _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          val _tmpEndCameraId: String?
          if (_stmt.isNull(_columnIndexOfEndCameraId)) {
            _tmpEndCameraId = null
          } else {
            _tmpEndCameraId = _stmt.getText(_columnIndexOfEndCameraId)
          }
          val _tmpEndStreamId: String?
          if (_stmt.isNull(_columnIndexOfEndStreamId)) {
            _tmpEndStreamId = null
          } else {
            _tmpEndStreamId = _stmt.getText(_columnIndexOfEndStreamId)
          }
          val _tmpEndPtsUs: Long?
          if (_stmt.isNull(_columnIndexOfEndPtsUs)) {
            _tmpEndPtsUs = null
          } else {
            _tmpEndPtsUs = _stmt.getLong(_columnIndexOfEndPtsUs)
          }
          val _tmpAuthorDevice: String?
          if (_stmt.isNull(_columnIndexOfAuthorDevice)) {
            _tmpAuthorDevice = null
          } else {
            _tmpAuthorDevice = _stmt.getText(_columnIndexOfAuthorDevice)
          }
          val _tmpAuthorName: String?
          if (_stmt.isNull(_columnIndexOfAuthorName)) {
            _tmpAuthorName = null
          } else {
            _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          }
          val _tmpCreatedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAtMs)) {
            _tmpCreatedAtMs = null
          } else {
            _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          // Same constructor call as in itemsOf and itemByKey. Keep the three identical when
          // columns change.
          _result =
              VideoThreadItemRow(_tmpNs,_tmpThreadId,_tmpKind,_tmpSourceId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpOrdinal,_tmpPublicationSeq,_tmpOrigin,_tmpDeleted,_tmpRevision,_tmpSourceSeq,_tmpSection,_tmpAuthorAccount,_tmpReplyKind,_tmpReplyId,_tmpMentionsJson,_tmpRecordingType,_tmpAnchorScope,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpEndCameraId,_tmpEndStreamId,_tmpEndPtsUs,_tmpAuthorDevice,_tmpAuthorName,_tmpCreatedAtMs,_tmpDurationMs)
        } else {
          // No matching row, so the caller receives null and no exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same single-item lookup as item, but keyed by rider, session and run instead of threadId, so a
   * caller holding those keys needs no threadId. kind and sourceId are required here as well, and
   * the result is null when nothing matches.
   */
  public override suspend fun itemByKey(
    ns: String,
    riderId: String,
    sessionId: String,
    runId: String,
    kind: String,
    sourceId: String,
  ): VideoThreadItemRow? {
    // Six placeholders, bound in the order ns, riderId, sessionId, runId, kind, sourceId. With no
    // ORDER BY, only the first row stepped is used when several match.
    val _sql: String =
        "SELECT * FROM video_thread_items_v1 WHERE ns=? AND riderId=? AND sessionId=? AND runId=? AND kind=? AND sourceId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _argIndex = 5
        _stmt.bindText(_argIndex, kind)
        _argIndex = 6
        _stmt.bindText(_argIndex, sourceId)
        // These lookups run before step, so a missing column throws even when the result would be
        // empty.
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(_stmt, "ordinal")
        val _columnIndexOfPublicationSeq: Int = getColumnIndexOrThrow(_stmt, "publicationSeq")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSourceSeq: Int = getColumnIndexOrThrow(_stmt, "sourceSeq")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfAuthorAccount: Int = getColumnIndexOrThrow(_stmt, "authorAccount")
        val _columnIndexOfReplyKind: Int = getColumnIndexOrThrow(_stmt, "replyKind")
        val _columnIndexOfReplyId: Int = getColumnIndexOrThrow(_stmt, "replyId")
        val _columnIndexOfMentionsJson: Int = getColumnIndexOrThrow(_stmt, "mentionsJson")
        val _columnIndexOfRecordingType: Int = getColumnIndexOrThrow(_stmt, "recordingType")
        val _columnIndexOfAnchorScope: Int = getColumnIndexOrThrow(_stmt, "anchorScope")
        val _columnIndexOfCameraId: Int = getColumnIndexOrThrow(_stmt, "cameraId")
        val _columnIndexOfStreamId: Int = getColumnIndexOrThrow(_stmt, "streamId")
        val _columnIndexOfSourcePtsUs: Int = getColumnIndexOrThrow(_stmt, "sourcePtsUs")
        val _columnIndexOfEndCameraId: Int = getColumnIndexOrThrow(_stmt, "endCameraId")
        val _columnIndexOfEndStreamId: Int = getColumnIndexOrThrow(_stmt, "endStreamId")
        val _columnIndexOfEndPtsUs: Int = getColumnIndexOrThrow(_stmt, "endPtsUs")
        val _columnIndexOfAuthorDevice: Int = getColumnIndexOrThrow(_stmt, "authorDevice")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: VideoThreadItemRow?
        if (_stmt.step()) {
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpOrdinal: Long
          _tmpOrdinal = _stmt.getLong(_columnIndexOfOrdinal)
          val _tmpPublicationSeq: Long?
          if (_stmt.isNull(_columnIndexOfPublicationSeq)) {
            _tmpPublicationSeq = null
          } else {
            _tmpPublicationSeq = _stmt.getLong(_columnIndexOfPublicationSeq)
          }
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSourceSeq: Long
          _tmpSourceSeq = _stmt.getLong(_columnIndexOfSourceSeq)
          val _tmpSection: String
          _tmpSection = _stmt.getText(_columnIndexOfSection)
          val _tmpAuthorAccount: String?
          if (_stmt.isNull(_columnIndexOfAuthorAccount)) {
            _tmpAuthorAccount = null
          } else {
            _tmpAuthorAccount = _stmt.getText(_columnIndexOfAuthorAccount)
          }
          val _tmpReplyKind: String?
          if (_stmt.isNull(_columnIndexOfReplyKind)) {
            _tmpReplyKind = null
          } else {
            _tmpReplyKind = _stmt.getText(_columnIndexOfReplyKind)
          }
          val _tmpReplyId: String?
          if (_stmt.isNull(_columnIndexOfReplyId)) {
            _tmpReplyId = null
          } else {
            _tmpReplyId = _stmt.getText(_columnIndexOfReplyId)
          }
          val _tmpMentionsJson: String
          _tmpMentionsJson = _stmt.getText(_columnIndexOfMentionsJson)
          val _tmpRecordingType: String?
          if (_stmt.isNull(_columnIndexOfRecordingType)) {
            _tmpRecordingType = null
          } else {
            _tmpRecordingType = _stmt.getText(_columnIndexOfRecordingType)
          }
          val _tmpAnchorScope: String
          _tmpAnchorScope = _stmt.getText(_columnIndexOfAnchorScope)
          val _tmpCameraId: String
          _tmpCameraId = _stmt.getText(_columnIndexOfCameraId)
          val _tmpStreamId: String
          _tmpStreamId = _stmt.getText(_columnIndexOfStreamId)
          val _tmpSourcePtsUs: Long
          _tmpSourcePtsUs = _stmt.getLong(_columnIndexOfSourcePtsUs)
          val _tmpEndCameraId: String?
          if (_stmt.isNull(_columnIndexOfEndCameraId)) {
            _tmpEndCameraId = null
          } else {
            _tmpEndCameraId = _stmt.getText(_columnIndexOfEndCameraId)
          }
          val _tmpEndStreamId: String?
          if (_stmt.isNull(_columnIndexOfEndStreamId)) {
            _tmpEndStreamId = null
          } else {
            _tmpEndStreamId = _stmt.getText(_columnIndexOfEndStreamId)
          }
          val _tmpEndPtsUs: Long?
          if (_stmt.isNull(_columnIndexOfEndPtsUs)) {
            _tmpEndPtsUs = null
          } else {
            _tmpEndPtsUs = _stmt.getLong(_columnIndexOfEndPtsUs)
          }
          val _tmpAuthorDevice: String?
          if (_stmt.isNull(_columnIndexOfAuthorDevice)) {
            _tmpAuthorDevice = null
          } else {
            _tmpAuthorDevice = _stmt.getText(_columnIndexOfAuthorDevice)
          }
          val _tmpAuthorName: String?
          if (_stmt.isNull(_columnIndexOfAuthorName)) {
            _tmpAuthorName = null
          } else {
            _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          }
          val _tmpCreatedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAtMs)) {
            _tmpCreatedAtMs = null
          } else {
            _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          }
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          // Same positional mapping as the other two item readers. The argument order must match
          // VideoThreadItemRow's constructor.
          _result =
              VideoThreadItemRow(_tmpNs,_tmpThreadId,_tmpKind,_tmpSourceId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpOrdinal,_tmpPublicationSeq,_tmpOrigin,_tmpDeleted,_tmpRevision,_tmpSourceSeq,_tmpSection,_tmpAuthorAccount,_tmpReplyKind,_tmpReplyId,_tmpMentionsJson,_tmpRecordingType,_tmpAnchorScope,_tmpCameraId,_tmpStreamId,_tmpSourcePtsUs,_tmpEndCameraId,_tmpEndStreamId,_tmpEndPtsUs,_tmpAuthorDevice,_tmpAuthorName,_tmpCreatedAtMs,_tmpDurationMs)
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
   * Streams the visible cards of one channel and generation, and queries again on any change to
   * the card table. The list is empty, not null, when none match.
   */
  public override fun cardsOf(
    ns: String,
    channelId: String,
    generation: Long,
  ): Flow<List<VideoThreadCardRow>> {
    // hidden=0 leaves out cards that hideCard marked. ORDER BY activitySeq lists the rest from
    // lowest to highest, so stored 40, 12, 25 come back as 12, 25, 40. Cards whose channelId or
    // generation is NULL never match, because comparing NULL with a bound value is never true in
    // SQL.
    val _sql: String =
        "SELECT * FROM video_thread_cards_v1 WHERE ns=? AND channelId=? AND generation=? AND hidden=0 ORDER BY activitySeq"
    // Watches only the card table. Item or seen writes for the same channel do not re-emit.
    return createFlow(__db, false, arrayOf("video_thread_cards_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 3
        // generation is bound with bindLong as an integer, while ns and channelId are bound as
        // text.
        _stmt.bindLong(_argIndex, generation)
        // 18 card columns are looked up by name. A missing one fails the Flow before any row is
        // read.
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfFirstPublicationSeq: Int = getColumnIndexOrThrow(_stmt,
            "firstPublicationSeq")
        val _columnIndexOfActivitySeq: Int = getColumnIndexOrThrow(_stmt, "activitySeq")
        val _columnIndexOfLiveCount: Int = getColumnIndexOrThrow(_stmt, "liveCount")
        val _columnIndexOfRecordingCount: Int = getColumnIndexOrThrow(_stmt, "recordingCount")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfOpenKind: Int = getColumnIndexOrThrow(_stmt, "openKind")
        val _columnIndexOfOpenId: Int = getColumnIndexOrThrow(_stmt, "openId")
        val _columnIndexOfLatestKind: Int = getColumnIndexOrThrow(_stmt, "latestKind")
        val _columnIndexOfLatestId: Int = getColumnIndexOrThrow(_stmt, "latestId")
        // hidden is still fetched and mapped even though the WHERE clause fixes it at 0, so every
        // card this Flow emits has hidden false.
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _result: MutableList<VideoThreadCardRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoThreadCardRow
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          // channelId and generation are nullable in the row type, but this query filters on both,
          // so they are never null in cardsOf results. card and cardByKey can return rows where
          // they are null.
          val _tmpGeneration: Long?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          }
          val _tmpFirstPublicationSeq: Long?
          if (_stmt.isNull(_columnIndexOfFirstPublicationSeq)) {
            _tmpFirstPublicationSeq = null
          } else {
            _tmpFirstPublicationSeq = _stmt.getLong(_columnIndexOfFirstPublicationSeq)
          }
          val _tmpActivitySeq: Long
          _tmpActivitySeq = _stmt.getLong(_columnIndexOfActivitySeq)
          val _tmpLiveCount: Int
          // Counts are stored as 64-bit integers and narrowed to Int with toInt, which keeps only
          // the low 32 bits.
          _tmpLiveCount = _stmt.getLong(_columnIndexOfLiveCount).toInt()
          val _tmpRecordingCount: Int
          _tmpRecordingCount = _stmt.getLong(_columnIndexOfRecordingCount).toInt()
          // unreadCount keeps NULL as null instead of 0, so no count and zero unread stay apart.
          // liveCount and recordingCount have no null case and are read directly.
          val _tmpUnreadCount: Int?
          if (_stmt.isNull(_columnIndexOfUnreadCount)) {
            _tmpUnreadCount = null
          } else {
            _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          }
          val _tmpOpenKind: String?
          if (_stmt.isNull(_columnIndexOfOpenKind)) {
            _tmpOpenKind = null
          } else {
            _tmpOpenKind = _stmt.getText(_columnIndexOfOpenKind)
          }
          val _tmpOpenId: String?
          if (_stmt.isNull(_columnIndexOfOpenId)) {
            _tmpOpenId = null
          } else {
            _tmpOpenId = _stmt.getText(_columnIndexOfOpenId)
          }
          val _tmpLatestKind: String?
          if (_stmt.isNull(_columnIndexOfLatestKind)) {
            _tmpLatestKind = null
          } else {
            _tmpLatestKind = _stmt.getText(_columnIndexOfLatestKind)
          }
          val _tmpLatestId: String?
          if (_stmt.isNull(_columnIndexOfLatestId)) {
            _tmpLatestId = null
          } else {
            _tmpLatestId = _stmt.getText(_columnIndexOfLatestId)
          }
          val _tmpHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp != 0
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // Positional arguments must match VideoThreadCardRow's constructor order. cardsOf, card,
          // cardByKey and cardByKeyFlow all repeat this mapping.
          _item =
              VideoThreadCardRow(_tmpNs,_tmpThreadId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpChannelId,_tmpGeneration,_tmpFirstPublicationSeq,_tmpActivitySeq,_tmpLiveCount,_tmpRecordingCount,_tmpUnreadCount,_tmpOpenKind,_tmpOpenId,_tmpLatestKind,_tmpLatestId,_tmpHidden,_tmpTitle)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one card by ns and threadId, once and read-only. Unlike cardsOf it has no hidden
   * filter, so a card hidden by hideCard is still returned, with hidden true.
   */
  public override suspend fun card(ns: String, threadId: String): VideoThreadCardRow? {
    val _sql: String = "SELECT * FROM video_thread_cards_v1 WHERE ns=? AND threadId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, threadId)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfFirstPublicationSeq: Int = getColumnIndexOrThrow(_stmt,
            "firstPublicationSeq")
        val _columnIndexOfActivitySeq: Int = getColumnIndexOrThrow(_stmt, "activitySeq")
        val _columnIndexOfLiveCount: Int = getColumnIndexOrThrow(_stmt, "liveCount")
        val _columnIndexOfRecordingCount: Int = getColumnIndexOrThrow(_stmt, "recordingCount")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfOpenKind: Int = getColumnIndexOrThrow(_stmt, "openKind")
        val _columnIndexOfOpenId: Int = getColumnIndexOrThrow(_stmt, "openId")
        val _columnIndexOfLatestKind: Int = getColumnIndexOrThrow(_stmt, "latestKind")
        val _columnIndexOfLatestId: Int = getColumnIndexOrThrow(_stmt, "latestId")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _result: VideoThreadCardRow?
        if (_stmt.step()) {
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpGeneration: Long?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          }
          val _tmpFirstPublicationSeq: Long?
          if (_stmt.isNull(_columnIndexOfFirstPublicationSeq)) {
            _tmpFirstPublicationSeq = null
          } else {
            _tmpFirstPublicationSeq = _stmt.getLong(_columnIndexOfFirstPublicationSeq)
          }
          // activitySeq is required, while firstPublicationSeq above keeps NULL as null.
          val _tmpActivitySeq: Long
          _tmpActivitySeq = _stmt.getLong(_columnIndexOfActivitySeq)
          val _tmpLiveCount: Int
          _tmpLiveCount = _stmt.getLong(_columnIndexOfLiveCount).toInt()
          val _tmpRecordingCount: Int
          _tmpRecordingCount = _stmt.getLong(_columnIndexOfRecordingCount).toInt()
          val _tmpUnreadCount: Int?
          if (_stmt.isNull(_columnIndexOfUnreadCount)) {
            _tmpUnreadCount = null
          } else {
            _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          }
          val _tmpOpenKind: String?
          if (_stmt.isNull(_columnIndexOfOpenKind)) {
            _tmpOpenKind = null
          } else {
            _tmpOpenKind = _stmt.getText(_columnIndexOfOpenKind)
          }
          val _tmpOpenId: String?
          if (_stmt.isNull(_columnIndexOfOpenId)) {
            _tmpOpenId = null
          } else {
            _tmpOpenId = _stmt.getText(_columnIndexOfOpenId)
          }
          val _tmpLatestKind: String?
          if (_stmt.isNull(_columnIndexOfLatestKind)) {
            _tmpLatestKind = null
          } else {
            _tmpLatestKind = _stmt.getText(_columnIndexOfLatestKind)
          }
          val _tmpLatestId: String?
          if (_stmt.isNull(_columnIndexOfLatestId)) {
            _tmpLatestId = null
          } else {
            _tmpLatestId = _stmt.getText(_columnIndexOfLatestId)
          }
          val _tmpHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          // A nonzero stored hidden value, such as the 1 that hideCard writes, maps to true here.
          _tmpHidden = _tmp != 0
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          _result =
              VideoThreadCardRow(_tmpNs,_tmpThreadId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpChannelId,_tmpGeneration,_tmpFirstPublicationSeq,_tmpActivitySeq,_tmpLiveCount,_tmpRecordingCount,_tmpUnreadCount,_tmpOpenKind,_tmpOpenId,_tmpLatestKind,_tmpLatestId,_tmpHidden,_tmpTitle)
        } else {
          // No card with this ns and threadId, so the result is null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one card by ns, rider, session and run, once and read-only. Hidden cards are included,
   * and null comes back when none matches.
   */
  public override suspend fun cardByKey(
    ns: String,
    riderId: String,
    sessionId: String,
    runId: String,
  ): VideoThreadCardRow? {
    val _sql: String =
        "SELECT * FROM video_thread_cards_v1 WHERE ns=? AND riderId=? AND sessionId=? AND runId=?"
    // Read-only connection with no transaction, the same as the other single lookups.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfFirstPublicationSeq: Int = getColumnIndexOrThrow(_stmt,
            "firstPublicationSeq")
        val _columnIndexOfActivitySeq: Int = getColumnIndexOrThrow(_stmt, "activitySeq")
        val _columnIndexOfLiveCount: Int = getColumnIndexOrThrow(_stmt, "liveCount")
        val _columnIndexOfRecordingCount: Int = getColumnIndexOrThrow(_stmt, "recordingCount")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfOpenKind: Int = getColumnIndexOrThrow(_stmt, "openKind")
        val _columnIndexOfOpenId: Int = getColumnIndexOrThrow(_stmt, "openId")
        val _columnIndexOfLatestKind: Int = getColumnIndexOrThrow(_stmt, "latestKind")
        val _columnIndexOfLatestId: Int = getColumnIndexOrThrow(_stmt, "latestId")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _result: VideoThreadCardRow?
        if (_stmt.step()) {
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpGeneration: Long?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          }
          val _tmpFirstPublicationSeq: Long?
          if (_stmt.isNull(_columnIndexOfFirstPublicationSeq)) {
            _tmpFirstPublicationSeq = null
          } else {
            _tmpFirstPublicationSeq = _stmt.getLong(_columnIndexOfFirstPublicationSeq)
          }
          val _tmpActivitySeq: Long
          _tmpActivitySeq = _stmt.getLong(_columnIndexOfActivitySeq)
          val _tmpLiveCount: Int
          _tmpLiveCount = _stmt.getLong(_columnIndexOfLiveCount).toInt()
          val _tmpRecordingCount: Int
          _tmpRecordingCount = _stmt.getLong(_columnIndexOfRecordingCount).toInt()
          val _tmpUnreadCount: Int?
          if (_stmt.isNull(_columnIndexOfUnreadCount)) {
            _tmpUnreadCount = null
          } else {
            _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          }
          val _tmpOpenKind: String?
          if (_stmt.isNull(_columnIndexOfOpenKind)) {
            _tmpOpenKind = null
          } else {
            _tmpOpenKind = _stmt.getText(_columnIndexOfOpenKind)
          }
          val _tmpOpenId: String?
          if (_stmt.isNull(_columnIndexOfOpenId)) {
            _tmpOpenId = null
          } else {
            _tmpOpenId = _stmt.getText(_columnIndexOfOpenId)
          }
          val _tmpLatestKind: String?
          if (_stmt.isNull(_columnIndexOfLatestKind)) {
            _tmpLatestKind = null
          } else {
            _tmpLatestKind = _stmt.getText(_columnIndexOfLatestKind)
          }
          val _tmpLatestId: String?
          if (_stmt.isNull(_columnIndexOfLatestId)) {
            _tmpLatestId = null
          } else {
            _tmpLatestId = _stmt.getText(_columnIndexOfLatestId)
          }
          val _tmpHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp != 0
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          _result =
              VideoThreadCardRow(_tmpNs,_tmpThreadId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpChannelId,_tmpGeneration,_tmpFirstPublicationSeq,_tmpActivitySeq,_tmpLiveCount,_tmpRecordingCount,_tmpUnreadCount,_tmpOpenKind,_tmpOpenId,_tmpLatestKind,_tmpLatestId,_tmpHidden,_tmpTitle)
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
   * The observable form of cardByKey, with the same SQL and mapping. It emits null while no card
   * matches and the mapped card once one exists. It re-runs on every write to the card table,
   * including writes to other cards, so a collector can receive an equal value more than once.
   */
  public override fun cardByKeyFlow(
    ns: String,
    riderId: String,
    sessionId: String,
    runId: String,
  ): Flow<VideoThreadCardRow?> {
    val _sql: String =
        "SELECT * FROM video_thread_cards_v1 WHERE ns=? AND riderId=? AND sessionId=? AND runId=?"
    // Watches only the card table, so item or op changes for the same run do not re-emit.
    return createFlow(__db, false, arrayOf("video_thread_cards_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfFirstPublicationSeq: Int = getColumnIndexOrThrow(_stmt,
            "firstPublicationSeq")
        val _columnIndexOfActivitySeq: Int = getColumnIndexOrThrow(_stmt, "activitySeq")
        val _columnIndexOfLiveCount: Int = getColumnIndexOrThrow(_stmt, "liveCount")
        val _columnIndexOfRecordingCount: Int = getColumnIndexOrThrow(_stmt, "recordingCount")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfOpenKind: Int = getColumnIndexOrThrow(_stmt, "openKind")
        val _columnIndexOfOpenId: Int = getColumnIndexOrThrow(_stmt, "openId")
        val _columnIndexOfLatestKind: Int = getColumnIndexOrThrow(_stmt, "latestKind")
        val _columnIndexOfLatestId: Int = getColumnIndexOrThrow(_stmt, "latestId")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        // Declared inside each run of the block, so every emission is built from scratch.
        val _result: VideoThreadCardRow?
        if (_stmt.step()) {
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpChannelId: String?
          if (_stmt.isNull(_columnIndexOfChannelId)) {
            _tmpChannelId = null
          } else {
            _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          }
          val _tmpGeneration: Long?
          if (_stmt.isNull(_columnIndexOfGeneration)) {
            _tmpGeneration = null
          } else {
            _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          }
          val _tmpFirstPublicationSeq: Long?
          if (_stmt.isNull(_columnIndexOfFirstPublicationSeq)) {
            _tmpFirstPublicationSeq = null
          } else {
            _tmpFirstPublicationSeq = _stmt.getLong(_columnIndexOfFirstPublicationSeq)
          }
          val _tmpActivitySeq: Long
          _tmpActivitySeq = _stmt.getLong(_columnIndexOfActivitySeq)
          val _tmpLiveCount: Int
          _tmpLiveCount = _stmt.getLong(_columnIndexOfLiveCount).toInt()
          val _tmpRecordingCount: Int
          _tmpRecordingCount = _stmt.getLong(_columnIndexOfRecordingCount).toInt()
          val _tmpUnreadCount: Int?
          if (_stmt.isNull(_columnIndexOfUnreadCount)) {
            _tmpUnreadCount = null
          } else {
            _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          }
          val _tmpOpenKind: String?
          if (_stmt.isNull(_columnIndexOfOpenKind)) {
            _tmpOpenKind = null
          } else {
            _tmpOpenKind = _stmt.getText(_columnIndexOfOpenKind)
          }
          val _tmpOpenId: String?
          if (_stmt.isNull(_columnIndexOfOpenId)) {
            _tmpOpenId = null
          } else {
            _tmpOpenId = _stmt.getText(_columnIndexOfOpenId)
          }
          val _tmpLatestKind: String?
          if (_stmt.isNull(_columnIndexOfLatestKind)) {
            _tmpLatestKind = null
          } else {
            _tmpLatestKind = _stmt.getText(_columnIndexOfLatestKind)
          }
          val _tmpLatestId: String?
          if (_stmt.isNull(_columnIndexOfLatestId)) {
            _tmpLatestId = null
          } else {
            _tmpLatestId = _stmt.getText(_columnIndexOfLatestId)
          }
          val _tmpHidden: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp != 0
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          _result =
              VideoThreadCardRow(_tmpNs,_tmpThreadId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpChannelId,_tmpGeneration,_tmpFirstPublicationSeq,_tmpActivitySeq,_tmpLiveCount,_tmpRecordingCount,_tmpUnreadCount,_tmpOpenKind,_tmpOpenId,_tmpLatestKind,_tmpLatestId,_tmpHidden,_tmpTitle)
        } else {
          // When the card is absent, or has been removed by dropCards, the Flow emits null and
          // keeps running.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams every seen row of one thread, synced or not. With no ORDER BY the query fixes no list
   * order, so callers that need an order must sort.
   */
  public override fun seenOf(ns: String, threadId: String): Flow<List<VideoThreadSeenRow>> {
    val _sql: String = "SELECT * FROM video_thread_seen_v1 WHERE ns=? AND threadId=?"
    // Watches the seen table, so addSeen, seenSynced and both drop methods each cause a new query.
    return createFlow(__db, false, arrayOf("video_thread_seen_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, threadId)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        // synced is read as an integer, where 0 gives false. A row stays false until seenSynced
        // sets it to 1.
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _columnIndexOfSeenAtMs: Int = getColumnIndexOrThrow(_stmt, "seenAtMs")
        val _result: MutableList<VideoThreadSeenRow> = mutableListOf()
        // Each row builds one VideoThreadSeenRow from its eight columns. An empty result emits an
        // empty list.
        while (_stmt.step()) {
          val _item: VideoThreadSeenRow
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          val _tmpSeenAtMs: Long
          _tmpSeenAtMs = _stmt.getLong(_columnIndexOfSeenAtMs)
          _item =
              VideoThreadSeenRow(_tmpNs,_tmpThreadId,_tmpKind,_tmpSourceId,_tmpChannelId,_tmpGeneration,_tmpSynced,_tmpSeenAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of seenOf, with the same SQL and mapping. It reads once on a read-only
   * connection and returns an empty list when the thread has no seen rows.
   */
  public override suspend fun seenNow(ns: String, threadId: String): List<VideoThreadSeenRow> {
    val _sql: String = "SELECT * FROM video_thread_seen_v1 WHERE ns=? AND threadId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, threadId)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _columnIndexOfSeenAtMs: Int = getColumnIndexOrThrow(_stmt, "seenAtMs")
        val _result: MutableList<VideoThreadSeenRow> = mutableListOf()
        // Same loop as seenOf, but the list is returned once instead of emitted.
        while (_stmt.step()) {
          val _item: VideoThreadSeenRow
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          val _tmpSeenAtMs: Long
          _tmpSeenAtMs = _stmt.getLong(_columnIndexOfSeenAtMs)
          _item =
              VideoThreadSeenRow(_tmpNs,_tmpThreadId,_tmpKind,_tmpSourceId,_tmpChannelId,_tmpGeneration,_tmpSynced,_tmpSeenAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit seen rows in ns that seenSynced has not flagged, oldest seenAtMs first.
   * With limit 2 and unsynced rows at 30, 10 and 20, it returns 10 then 20. SQLite treats a
   * negative LIMIT as no limit and LIMIT 0 as no rows.
   */
  public override suspend fun unsyncedSeen(ns: String, limit: Int): List<VideoThreadSeenRow> {
    val _sql: String =
        "SELECT * FROM video_thread_seen_v1 WHERE ns=? AND synced=0 ORDER BY seenAtMs LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        // limit is widened to Long for bindLong. LIMIT is the second placeholder, after ns.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _columnIndexOfSeenAtMs: Int = getColumnIndexOrThrow(_stmt, "seenAtMs")
        val _result: MutableList<VideoThreadSeenRow> = mutableListOf()
        // Every row read here has synced false, because the WHERE clause allows only 0.
        while (_stmt.step()) {
          val _item: VideoThreadSeenRow
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          val _tmpSeenAtMs: Long
          _tmpSeenAtMs = _stmt.getLong(_columnIndexOfSeenAtMs)
          _item =
              VideoThreadSeenRow(_tmpNs,_tmpThreadId,_tmpKind,_tmpSourceId,_tmpChannelId,_tmpGeneration,_tmpSynced,_tmpSeenAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the cutoff row for one ns, channel and generation, or null if none has been stored.
   */
  public override suspend fun cutoff(
    ns: String,
    channelId: String,
    generation: Long,
  ): VideoThreadCutoffRow? {
    val _sql: String =
        "SELECT * FROM video_thread_read_cutoffs_v1 WHERE ns=? AND channelId=? AND generation=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, channelId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, generation)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        // allReadSeq and admissionSeq are read as non-null Longs with no isNull check.
        val _columnIndexOfAllReadSeq: Int = getColumnIndexOrThrow(_stmt, "allReadSeq")
        val _columnIndexOfAdmissionSeq: Int = getColumnIndexOrThrow(_stmt, "admissionSeq")
        val _result: VideoThreadCutoffRow?
        if (_stmt.step()) {
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpAllReadSeq: Long
          _tmpAllReadSeq = _stmt.getLong(_columnIndexOfAllReadSeq)
          val _tmpAdmissionSeq: Long
          _tmpAdmissionSeq = _stmt.getLong(_columnIndexOfAdmissionSeq)
          _result =
              VideoThreadCutoffRow(_tmpNs,_tmpChannelId,_tmpGeneration,_tmpAllReadSeq,_tmpAdmissionSeq)
        } else {
          // No cutoff stored for this channel and generation.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams every cutoff in ns across all channels and generations, in no order set by the query.
   * It queries again whenever the cutoff table changes.
   */
  public override fun cutoffs(ns: String): Flow<List<VideoThreadCutoffRow>> {
    val _sql: String = "SELECT * FROM video_thread_read_cutoffs_v1 WHERE ns=?"
    return createFlow(__db, false, arrayOf("video_thread_read_cutoffs_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ns)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfAllReadSeq: Int = getColumnIndexOrThrow(_stmt, "allReadSeq")
        val _columnIndexOfAdmissionSeq: Int = getColumnIndexOrThrow(_stmt, "admissionSeq")
        val _result: MutableList<VideoThreadCutoffRow> = mutableListOf()
        // One row object per cutoff. An empty namespace emits an empty list.
        while (_stmt.step()) {
          val _item: VideoThreadCutoffRow
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpChannelId: String
          _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpAllReadSeq: Long
          _tmpAllReadSeq = _stmt.getLong(_columnIndexOfAllReadSeq)
          val _tmpAdmissionSeq: Long
          _tmpAdmissionSeq = _stmt.getLong(_columnIndexOfAdmissionSeq)
          _item =
              VideoThreadCutoffRow(_tmpNs,_tmpChannelId,_tmpGeneration,_tmpAllReadSeq,_tmpAdmissionSeq)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one operation by ns and operationId, or null when that id is absent.
   */
  public override suspend fun op(ns: String, operationId: String): VideoThreadOpRow? {
    val _sql: String = "SELECT * FROM video_thread_ops_v1 WHERE ns=? AND operationId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, operationId)
        // 20 operation columns are looked up by name. The same set is repeated in every op reader
        // below.
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfRefKind: Int = getColumnIndexOrThrow(_stmt, "refKind")
        val _columnIndexOfRefId: Int = getColumnIndexOrThrow(_stmt, "refId")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfScopeGroup: Int = getColumnIndexOrThrow(_stmt, "scopeGroup")
        val _columnIndexOfScopeGeneration: Int = getColumnIndexOrThrow(_stmt, "scopeGeneration")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: VideoThreadOpRow?
        if (_stmt.step()) {
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          // refKind, refId and threadId are nullable in operation rows, so an op can be stored
          // without them.
          val _tmpRefKind: String?
          if (_stmt.isNull(_columnIndexOfRefKind)) {
            _tmpRefKind = null
          } else {
            _tmpRefKind = _stmt.getText(_columnIndexOfRefKind)
          }
          val _tmpRefId: String?
          if (_stmt.isNull(_columnIndexOfRefId)) {
            _tmpRefId = null
          } else {
            _tmpRefId = _stmt.getText(_columnIndexOfRefId)
          }
          val _tmpThreadId: String?
          if (_stmt.isNull(_columnIndexOfThreadId)) {
            _tmpThreadId = null
          } else {
            _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          }
          // body and status are required text. body is returned unparsed.
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // error stays null when the column is NULL. No method in this class sets or clears it.
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          // bindingVersion, localOrder, createdAtMs, retryAtMs and attempts are required numbers.
          // attempts is narrowed to Int with toInt.
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpScopeGroup: String?
          if (_stmt.isNull(_columnIndexOfScopeGroup)) {
            _tmpScopeGroup = null
          } else {
            _tmpScopeGroup = _stmt.getText(_columnIndexOfScopeGroup)
          }
          // scopeGeneration keeps NULL as null, so a missing value is not read as generation 0.
          val _tmpScopeGeneration: Long?
          if (_stmt.isNull(_columnIndexOfScopeGeneration)) {
            _tmpScopeGeneration = null
          } else {
            _tmpScopeGeneration = _stmt.getLong(_columnIndexOfScopeGeneration)
          }
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _result =
              VideoThreadOpRow(_tmpNs,_tmpOperationId,_tmpType,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpRefKind,_tmpRefId,_tmpThreadId,_tmpBody,_tmpStatus,_tmpError,_tmpAccountId,_tmpBindingVersion,_tmpScopeGroup,_tmpScopeGeneration,_tmpLocalOrder,_tmpCreatedAtMs,_tmpRetryAtMs,_tmpAttempts)
        } else {
          // No op with this id in ns.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds one operation by type, rider, session and run plus an exact refKind and refId. The
   * parameters are non-null and SQL equality never matches NULL, so ops stored with a NULL refKind
   * or refId cannot be found here.
   */
  public override suspend fun opFor(
    ns: String,
    type: String,
    riderId: String,
    sessionId: String,
    runId: String,
    refKind: String,
    refId: String,
  ): VideoThreadOpRow? {
    // Seven placeholders bound in SQL order. With no ORDER BY, the first row stepped is returned
    // when several ops match.
    val _sql: String =
        "SELECT * FROM video_thread_ops_v1 WHERE ns=? AND type=? AND riderId=? AND sessionId=? AND runId=? AND refKind=? AND refId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        _argIndex = 3
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 4
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 5
        _stmt.bindText(_argIndex, runId)
        _argIndex = 6
        _stmt.bindText(_argIndex, refKind)
        _argIndex = 7
        _stmt.bindText(_argIndex, refId)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfRefKind: Int = getColumnIndexOrThrow(_stmt, "refKind")
        val _columnIndexOfRefId: Int = getColumnIndexOrThrow(_stmt, "refId")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfScopeGroup: Int = getColumnIndexOrThrow(_stmt, "scopeGroup")
        val _columnIndexOfScopeGeneration: Int = getColumnIndexOrThrow(_stmt, "scopeGeneration")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: VideoThreadOpRow?
        if (_stmt.step()) {
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpRefKind: String?
          if (_stmt.isNull(_columnIndexOfRefKind)) {
            _tmpRefKind = null
          } else {
            _tmpRefKind = _stmt.getText(_columnIndexOfRefKind)
          }
          val _tmpRefId: String?
          if (_stmt.isNull(_columnIndexOfRefId)) {
            _tmpRefId = null
          } else {
            _tmpRefId = _stmt.getText(_columnIndexOfRefId)
          }
          val _tmpThreadId: String?
          if (_stmt.isNull(_columnIndexOfThreadId)) {
            _tmpThreadId = null
          } else {
            _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          }
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpScopeGroup: String?
          if (_stmt.isNull(_columnIndexOfScopeGroup)) {
            _tmpScopeGroup = null
          } else {
            _tmpScopeGroup = _stmt.getText(_columnIndexOfScopeGroup)
          }
          val _tmpScopeGeneration: Long?
          if (_stmt.isNull(_columnIndexOfScopeGeneration)) {
            _tmpScopeGeneration = null
          } else {
            _tmpScopeGeneration = _stmt.getLong(_columnIndexOfScopeGeneration)
          }
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _result =
              VideoThreadOpRow(_tmpNs,_tmpOperationId,_tmpType,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpRefKind,_tmpRefId,_tmpThreadId,_tmpBody,_tmpStatus,_tmpError,_tmpAccountId,_tmpBindingVersion,_tmpScopeGroup,_tmpScopeGeneration,_tmpLocalOrder,_tmpCreatedAtMs,_tmpRetryAtMs,_tmpAttempts)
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
   * Like opFor but with no refKind condition, so ops that differ only in refKind all match. LIMIT
   * 1 keeps one row, and with no ORDER BY the query does not fix which.
   */
  public override suspend fun metaFor(
    ns: String,
    type: String,
    riderId: String,
    sessionId: String,
    runId: String,
    refId: String,
  ): VideoThreadOpRow? {
    val _sql: String =
        "SELECT * FROM video_thread_ops_v1 WHERE ns=? AND type=? AND riderId=? AND sessionId=? AND runId=? AND refId=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        _argIndex = 3
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 4
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 5
        _stmt.bindText(_argIndex, runId)
        _argIndex = 6
        _stmt.bindText(_argIndex, refId)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfRefKind: Int = getColumnIndexOrThrow(_stmt, "refKind")
        val _columnIndexOfRefId: Int = getColumnIndexOrThrow(_stmt, "refId")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfScopeGroup: Int = getColumnIndexOrThrow(_stmt, "scopeGroup")
        val _columnIndexOfScopeGeneration: Int = getColumnIndexOrThrow(_stmt, "scopeGeneration")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: VideoThreadOpRow?
        if (_stmt.step()) {
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpRefKind: String?
          if (_stmt.isNull(_columnIndexOfRefKind)) {
            _tmpRefKind = null
          } else {
            _tmpRefKind = _stmt.getText(_columnIndexOfRefKind)
          }
          val _tmpRefId: String?
          if (_stmt.isNull(_columnIndexOfRefId)) {
            _tmpRefId = null
          } else {
            _tmpRefId = _stmt.getText(_columnIndexOfRefId)
          }
          val _tmpThreadId: String?
          if (_stmt.isNull(_columnIndexOfThreadId)) {
            _tmpThreadId = null
          } else {
            _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          }
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpScopeGroup: String?
          if (_stmt.isNull(_columnIndexOfScopeGroup)) {
            _tmpScopeGroup = null
          } else {
            _tmpScopeGroup = _stmt.getText(_columnIndexOfScopeGroup)
          }
          val _tmpScopeGeneration: Long?
          if (_stmt.isNull(_columnIndexOfScopeGeneration)) {
            _tmpScopeGeneration = null
          } else {
            _tmpScopeGeneration = _stmt.getLong(_columnIndexOfScopeGeneration)
          }
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _result =
              VideoThreadOpRow(_tmpNs,_tmpOperationId,_tmpType,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpRefKind,_tmpRefId,_tmpThreadId,_tmpBody,_tmpStatus,_tmpError,_tmpAccountId,_tmpBindingVersion,_tmpScopeGroup,_tmpScopeGeneration,_tmpLocalOrder,_tmpCreatedAtMs,_tmpRetryAtMs,_tmpAttempts)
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
   * Searches every namespace, because the SQL has no ns condition. The list can mix rows from
   * several ns values, each carrying its own ns field. All matches are returned in no
   * query-defined order, and an empty list means none exist.
   */
  public override suspend fun metasAnyNs(
    type: String,
    riderId: String,
    sessionId: String,
    runId: String,
    refId: String,
  ): List<VideoThreadOpRow> {
    val _sql: String =
        "SELECT * FROM video_thread_ops_v1 WHERE type=? AND riderId=? AND sessionId=? AND runId=? AND refId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // type is the first placeholder here because there is no ns. The binds run type, riderId,
        // sessionId, runId, refId.
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _argIndex = 5
        _stmt.bindText(_argIndex, refId)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfRefKind: Int = getColumnIndexOrThrow(_stmt, "refKind")
        val _columnIndexOfRefId: Int = getColumnIndexOrThrow(_stmt, "refId")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfScopeGroup: Int = getColumnIndexOrThrow(_stmt, "scopeGroup")
        val _columnIndexOfScopeGeneration: Int = getColumnIndexOrThrow(_stmt, "scopeGeneration")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: MutableList<VideoThreadOpRow> = mutableListOf()
        // Each matching op becomes one list entry, with no LIMIT.
        while (_stmt.step()) {
          val _item: VideoThreadOpRow
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpRefKind: String?
          if (_stmt.isNull(_columnIndexOfRefKind)) {
            _tmpRefKind = null
          } else {
            _tmpRefKind = _stmt.getText(_columnIndexOfRefKind)
          }
          val _tmpRefId: String?
          if (_stmt.isNull(_columnIndexOfRefId)) {
            _tmpRefId = null
          } else {
            _tmpRefId = _stmt.getText(_columnIndexOfRefId)
          }
          val _tmpThreadId: String?
          if (_stmt.isNull(_columnIndexOfThreadId)) {
            _tmpThreadId = null
          } else {
            _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          }
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpScopeGroup: String?
          if (_stmt.isNull(_columnIndexOfScopeGroup)) {
            _tmpScopeGroup = null
          } else {
            _tmpScopeGroup = _stmt.getText(_columnIndexOfScopeGroup)
          }
          val _tmpScopeGeneration: Long?
          if (_stmt.isNull(_columnIndexOfScopeGeneration)) {
            _tmpScopeGeneration = null
          } else {
            _tmpScopeGeneration = _stmt.getLong(_columnIndexOfScopeGeneration)
          }
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _item =
              VideoThreadOpRow(_tmpNs,_tmpOperationId,_tmpType,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpRefKind,_tmpRefId,_tmpThreadId,_tmpBody,_tmpStatus,_tmpError,_tmpAccountId,_tmpBindingVersion,_tmpScopeGroup,_tmpScopeGeneration,_tmpLocalOrder,_tmpCreatedAtMs,_tmpRetryAtMs,_tmpAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams the ops of one run whose status is one of six listed values, ordered by localOrder. An
   * op whose status changes to a value outside that list leaves the Flow on its next query.
   */
  public override fun openOpsOf(
    ns: String,
    riderId: String,
    sessionId: String,
    runId: String,
  ): Flow<List<VideoThreadOpRow>> {
    // The status set is written into the SQL string, so making another status count as open means
    // editing this list. The match is case-sensitive text equality, so pending in lower case would
    // not match PENDING.
    val _sql: String =
        "SELECT * FROM video_thread_ops_v1 WHERE ns=? AND riderId=? AND sessionId=? AND runId=? AND status IN ('DRAFT','PENDING','SENDING','FAILED','FROZEN','CONFLICT') ORDER BY localOrder"
    return createFlow(__db, false, arrayOf("video_thread_ops_v1")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, riderId)
        _argIndex = 3
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfRefKind: Int = getColumnIndexOrThrow(_stmt, "refKind")
        val _columnIndexOfRefId: Int = getColumnIndexOrThrow(_stmt, "refId")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfScopeGroup: Int = getColumnIndexOrThrow(_stmt, "scopeGroup")
        val _columnIndexOfScopeGeneration: Int = getColumnIndexOrThrow(_stmt, "scopeGeneration")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: MutableList<VideoThreadOpRow> = mutableListOf()
        // Every op read here has one of the six listed statuses, in ascending localOrder.
        while (_stmt.step()) {
          val _item: VideoThreadOpRow
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpRefKind: String?
          if (_stmt.isNull(_columnIndexOfRefKind)) {
            _tmpRefKind = null
          } else {
            _tmpRefKind = _stmt.getText(_columnIndexOfRefKind)
          }
          val _tmpRefId: String?
          if (_stmt.isNull(_columnIndexOfRefId)) {
            _tmpRefId = null
          } else {
            _tmpRefId = _stmt.getText(_columnIndexOfRefId)
          }
          val _tmpThreadId: String?
          if (_stmt.isNull(_columnIndexOfThreadId)) {
            _tmpThreadId = null
          } else {
            _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          }
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpScopeGroup: String?
          if (_stmt.isNull(_columnIndexOfScopeGroup)) {
            _tmpScopeGroup = null
          } else {
            _tmpScopeGroup = _stmt.getText(_columnIndexOfScopeGroup)
          }
          val _tmpScopeGeneration: Long?
          if (_stmt.isNull(_columnIndexOfScopeGeneration)) {
            _tmpScopeGeneration = null
          } else {
            _tmpScopeGeneration = _stmt.getLong(_columnIndexOfScopeGeneration)
          }
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _item =
              VideoThreadOpRow(_tmpNs,_tmpOperationId,_tmpType,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpRefKind,_tmpRefId,_tmpThreadId,_tmpBody,_tmpStatus,_tmpError,_tmpAccountId,_tmpBindingVersion,_tmpScopeGroup,_tmpScopeGeneration,_tmpLocalOrder,_tmpCreatedAtMs,_tmpRetryAtMs,_tmpAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks ops in ns that can be sent now: status PENDING or SENDING, type PATCH, DELETE or
   * READ_ALL, and retryAtMs not later than now. Results come in localOrder order, at most limit
   * rows. With now = 1000, an op with retryAtMs 1000 is included and one with 1001 is not.
   */
  public override suspend fun sendable(
    ns: String,
    now: Long,
    limit: Int,
  ): List<VideoThreadOpRow> {
    val _sql: String =
        "SELECT * FROM video_thread_ops_v1 WHERE ns=? AND status IN ('PENDING','SENDING') AND type IN ('PATCH','DELETE','READ_ALL') AND retryAtMs<=? ORDER BY localOrder LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        // now is compared directly with retryAtMs, so it must be in the same unit as the stored
        // value. No conversion happens here.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        // Third placeholder. A negative limit means no limit in SQLite.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfOperationId: Int = getColumnIndexOrThrow(_stmt, "operationId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfRefKind: Int = getColumnIndexOrThrow(_stmt, "refKind")
        val _columnIndexOfRefId: Int = getColumnIndexOrThrow(_stmt, "refId")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfBindingVersion: Int = getColumnIndexOrThrow(_stmt, "bindingVersion")
        val _columnIndexOfScopeGroup: Int = getColumnIndexOrThrow(_stmt, "scopeGroup")
        val _columnIndexOfScopeGeneration: Int = getColumnIndexOrThrow(_stmt, "scopeGeneration")
        val _columnIndexOfLocalOrder: Int = getColumnIndexOrThrow(_stmt, "localOrder")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfRetryAtMs: Int = getColumnIndexOrThrow(_stmt, "retryAtMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: MutableList<VideoThreadOpRow> = mutableListOf()
        // Each row read here already meets every status, type and retry condition, so no further
        // filtering happens in Kotlin.
        while (_stmt.step()) {
          val _item: VideoThreadOpRow
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpOperationId: String
          _tmpOperationId = _stmt.getText(_columnIndexOfOperationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpRiderId: String
          _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpRefKind: String?
          if (_stmt.isNull(_columnIndexOfRefKind)) {
            _tmpRefKind = null
          } else {
            _tmpRefKind = _stmt.getText(_columnIndexOfRefKind)
          }
          val _tmpRefId: String?
          if (_stmt.isNull(_columnIndexOfRefId)) {
            _tmpRefId = null
          } else {
            _tmpRefId = _stmt.getText(_columnIndexOfRefId)
          }
          val _tmpThreadId: String?
          if (_stmt.isNull(_columnIndexOfThreadId)) {
            _tmpThreadId = null
          } else {
            _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          }
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpBindingVersion: Long
          _tmpBindingVersion = _stmt.getLong(_columnIndexOfBindingVersion)
          val _tmpScopeGroup: String?
          if (_stmt.isNull(_columnIndexOfScopeGroup)) {
            _tmpScopeGroup = null
          } else {
            _tmpScopeGroup = _stmt.getText(_columnIndexOfScopeGroup)
          }
          val _tmpScopeGeneration: Long?
          if (_stmt.isNull(_columnIndexOfScopeGeneration)) {
            _tmpScopeGeneration = null
          } else {
            _tmpScopeGeneration = _stmt.getLong(_columnIndexOfScopeGeneration)
          }
          val _tmpLocalOrder: Long
          _tmpLocalOrder = _stmt.getLong(_columnIndexOfLocalOrder)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpRetryAtMs: Long
          _tmpRetryAtMs = _stmt.getLong(_columnIndexOfRetryAtMs)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _item =
              VideoThreadOpRow(_tmpNs,_tmpOperationId,_tmpType,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpRefKind,_tmpRefId,_tmpThreadId,_tmpBody,_tmpStatus,_tmpError,_tmpAccountId,_tmpBindingVersion,_tmpScopeGroup,_tmpScopeGeneration,_tmpLocalOrder,_tmpCreatedAtMs,_tmpRetryAtMs,_tmpAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the highest localOrder in ns, or 0 when ns has no ops, because COALESCE replaces the
   * NULL that MAX gives over zero rows. With stored orders 3 and 7 it returns 7, and with none it
   * returns 0.
   */
  public override suspend fun maxOrder(ns: String): Long {
    val _sql: String = "SELECT COALESCE(MAX(localOrder),0) FROM video_thread_ops_v1 WHERE ns=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        val _result: Long
        // If step finds no row, the result is also 0, the same as the COALESCE default.
        if (_stmt.step()) {
          // Reads column 0 by position, since the only result column is an unnamed expression.
          // Result columns count from 0, while bind placeholders count from 1.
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
   * Fetches the cursor row for ns and stream, or null when none has been stored.
   */
  public override suspend fun cursor(ns: String, stream: String): VideoThreadCursorRow? {
    val _sql: String = "SELECT * FROM video_thread_cursors_v1 WHERE ns=? AND stream=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindText(_argIndex, stream)
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfStream: Int = getColumnIndexOrThrow(_stmt, "stream")
        val _columnIndexOfAfter: Int = getColumnIndexOrThrow(_stmt, "after")
        val _columnIndexOfThrough: Int = getColumnIndexOrThrow(_stmt, "through")
        val _columnIndexOfSnapshot: Int = getColumnIndexOrThrow(_stmt, "snapshot")
        // after and through are read as required Longs, with no null case.
        val _result: VideoThreadCursorRow?
        if (_stmt.step()) {
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpStream: String
          _tmpStream = _stmt.getText(_columnIndexOfStream)
          val _tmpAfter: Long
          _tmpAfter = _stmt.getLong(_columnIndexOfAfter)
          val _tmpThrough: Long
          _tmpThrough = _stmt.getLong(_columnIndexOfThrough)
          val _tmpSnapshot: Boolean
          val _tmp: Int
          // snapshot is decoded like the other flags: 0 gives false and any nonzero value gives
          // true.
          _tmp = _stmt.getLong(_columnIndexOfSnapshot).toInt()
          _tmpSnapshot = _tmp != 0
          _result = VideoThreadCursorRow(_tmpNs,_tmpStream,_tmpAfter,_tmpThrough,_tmpSnapshot)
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
   * Returns up to limit dirty marks in ns, oldest markedAtMs first. Repeated calls followed by
   * clearDirty therefore work through marks in time order. A negative limit means no limit in
   * SQLite.
   */
  public override suspend fun dirty(ns: String, limit: Int): List<VideoThreadDirtyRow> {
    val _sql: String = "SELECT * FROM video_thread_dirty_v1 WHERE ns=? ORDER BY markedAtMs LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, ns)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfNs: Int = getColumnIndexOrThrow(_stmt, "ns")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfRiderId: Int = getColumnIndexOrThrow(_stmt, "riderId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfScopeGroup: Int = getColumnIndexOrThrow(_stmt, "scopeGroup")
        val _columnIndexOfScopeGeneration: Int = getColumnIndexOrThrow(_stmt, "scopeGeneration")
        val _columnIndexOfMarkedAtMs: Int = getColumnIndexOrThrow(_stmt, "markedAtMs")
        val _columnIndexOfRefsJson: Int = getColumnIndexOrThrow(_stmt, "refsJson")
        val _result: MutableList<VideoThreadDirtyRow> = mutableListOf()
        // One VideoThreadDirtyRow per mark. An empty result returns an empty list.
        while (_stmt.step()) {
          val _item: VideoThreadDirtyRow
          val _tmpNs: String
          _tmpNs = _stmt.getText(_columnIndexOfNs)
          val _tmpThreadId: String
          _tmpThreadId = _stmt.getText(_columnIndexOfThreadId)
          // riderId, sessionId, runId, scopeGroup and scopeGeneration are nullable, so a dirty
          // mark may carry only a threadId. refsJson is required text returned unparsed.
          val _tmpRiderId: String?
          if (_stmt.isNull(_columnIndexOfRiderId)) {
            _tmpRiderId = null
          } else {
            _tmpRiderId = _stmt.getText(_columnIndexOfRiderId)
          }
          val _tmpSessionId: String?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          }
          val _tmpRunId: String?
          if (_stmt.isNull(_columnIndexOfRunId)) {
            _tmpRunId = null
          } else {
            _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          }
          val _tmpScopeGroup: String?
          if (_stmt.isNull(_columnIndexOfScopeGroup)) {
            _tmpScopeGroup = null
          } else {
            _tmpScopeGroup = _stmt.getText(_columnIndexOfScopeGroup)
          }
          val _tmpScopeGeneration: Long?
          if (_stmt.isNull(_columnIndexOfScopeGeneration)) {
            _tmpScopeGeneration = null
          } else {
            _tmpScopeGeneration = _stmt.getLong(_columnIndexOfScopeGeneration)
          }
          // markedAtMs is required. It is both the sort key here and the cutoff that clearDirty
          // compares.
          val _tmpMarkedAtMs: Long
          _tmpMarkedAtMs = _stmt.getLong(_columnIndexOfMarkedAtMs)
          val _tmpRefsJson: String
          _tmpRefsJson = _stmt.getText(_columnIndexOfRefsJson)
          _item =
              VideoThreadDirtyRow(_tmpNs,_tmpThreadId,_tmpRiderId,_tmpSessionId,_tmpRunId,_tmpScopeGroup,_tmpScopeGeneration,_tmpMarkedAtMs,_tmpRefsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every item of one thread in ns inside a write transaction, including rows whose
   * deleted flag is already set. itemsOf collectors then query again. Zero matching rows is not an
   * error.
   */
  public override suspend fun dropItems(ns: String, threadId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM video_thread_items_v1 WHERE ns=? AND threadId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, ns)
      _argIndex = 2
      _stmt.bindText(_argIndex, threadId)
      // For a DELETE, step runs the statement to completion. Its return value is ignored and no
      // affected-row count comes back, so the caller cannot tell how many items were removed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks a card hidden instead of deleting it. cardsOf stops listing it, while card, cardByKey
   * and cardByKeyFlow still return it with hidden true. Setting 1 on a card already hidden, or on
   * a threadId with no card, changes nothing.
   */
  public override suspend fun hideCard(ns: String, threadId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String =
        "UPDATE video_thread_cards_v1 SET hidden=1 WHERE ns=? AND threadId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, ns)
      _argIndex = 2
      _stmt.bindText(_argIndex, threadId)
      // Runs the UPDATE. No row count comes back, so a missing card and a hidden one look the same
      // to the caller.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes all cards of one channel and generation in ns, hidden or not. Afterwards card and
   * cardByKey return null for them, and cardByKeyFlow emits null for any of them it was watching.
   */
  public override suspend fun dropCards(
    ns: String,
    channelId: String,
    generation: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM video_thread_cards_v1 WHERE ns=? AND channelId=? AND generation=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, ns)
      _argIndex = 2
      _stmt.bindText(_argIndex, channelId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, generation)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Flags the seen rows that match these four keys as synced. They then leave unsyncedSeen results
   * and can be removed by dropSyncedSeen and dropSyncedSeenOfThread. seenOf still shows them until
   * they are dropped.
   */
  public override suspend fun seenSynced(
    ns: String,
    threadId: String,
    kind: String,
    sourceId: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE video_thread_seen_v1 SET synced=1 WHERE ns=? AND threadId=? AND kind=? AND sourceId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, ns)
      _argIndex = 2
      _stmt.bindText(_argIndex, threadId)
      _argIndex = 3
      _stmt.bindText(_argIndex, kind)
      _argIndex = 4
      _stmt.bindText(_argIndex, sourceId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes seen rows of one channel and generation in ns, but only those already flagged by
   * seenSynced. Unsynced rows stay and are still returned by unsyncedSeen. Of two matching rows
   * with synced 1 and 0, only the first is removed.
   */
  public override suspend fun dropSyncedSeen(
    ns: String,
    channelId: String,
    generation: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM video_thread_seen_v1 WHERE ns=? AND channelId=? AND generation=? AND synced=1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, ns)
      _argIndex = 2
      _stmt.bindText(_argIndex, channelId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, generation)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same rule as dropSyncedSeen, scoped to one thread instead of a channel and generation: synced
   * rows are deleted and unsynced rows remain.
   */
  public override suspend fun dropSyncedSeenOfThread(ns: String, threadId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM video_thread_seen_v1 WHERE ns=? AND threadId=? AND synced=1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, ns)
      _argIndex = 2
      _stmt.bindText(_argIndex, threadId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes one operation by id in ns. It then leaves openOpsOf on the next query and can no
   * longer be returned by sendable, op or opFor.
   */
  public override suspend fun deleteOp(ns: String, operationId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM video_thread_ops_v1 WHERE ns=? AND operationId=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, ns)
      _argIndex = 2
      _stmt.bindText(_argIndex, operationId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes a thread's dirty marks whose markedAtMs is at or before upTo. With marks at 100 and
   * 200 and upTo = 150, only the mark at 100 is removed. A mark added later than upTo survives for
   * a later dirty call.
   */
  public override suspend fun clearDirty(
    ns: String,
    threadId: String,
    upTo: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM video_thread_dirty_v1 WHERE ns=? AND threadId=? AND markedAtMs<=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, ns)
      _argIndex = 2
      _stmt.bindText(_argIndex, threadId)
      _argIndex = 3
      // upTo is the third placeholder and is compared with <=, so a mark exactly at upTo is
      // removed.
      _stmt.bindLong(_argIndex, upTo)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list, because every column in this class is read with getText, getLong or a
     * nonzero flag test and needs no type converter class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
