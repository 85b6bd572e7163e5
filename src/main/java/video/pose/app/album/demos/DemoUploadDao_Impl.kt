/*
 * Stores and reads upload records in the demo_uploads_v1 SQLite table through Room, turning each
 * table row into a DemoUploadRow with twenty fields and back. Writes go through two insert
 * adapters built once in the constructor: one fails on a key conflict and one replaces the
 * conflicting row, and both bind the same twenty fields in the same order. Reads bind the owner
 * plus one more key or status, look up result columns by name, and rebuild each row field by
 * field, turning SQL NULL into Kotlin null for the optional fields. Every statement here that
 * reads or deletes filters by owner, so one call never returns or removes another owner's rows.
 * The compare-and-set write runs the interface's own default logic inside one transaction, and
 * pending returns a Flow that runs its query again whenever the table changes.
 */
package video.pose.app.album.demos

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The suppression keeps the IDE quiet about the underscore in the class name and the
 * underscore-prefixed locals used in every method below.
 */
@Suppress("ClassName", "LocalVariableName")
public class DemoUploadDao_Impl(
    private val db: RoomDatabase,
) : DemoUploadDao {
    /**
     * Used only by insert. Its statement uses INSERT OR ABORT, so a row whose key already exists
     * makes the insert throw rather than overwrite the stored row. It is assigned once in init and
     * reused for every call.
     */
    private val insertAdapter: EntityInsertAdapter<DemoUploadRow>

    /**
     * Used only by put. Its statement uses INSERT OR REPLACE, so a conflicting row is overwritten
     * rather than rejected. Like insertAdapter it is assigned once and shared by all calls on this
     * instance.
     */
    private val replaceAdapter: EntityInsertAdapter<DemoUploadRow>
    /**
     * Both adapters are built here, when the object is constructed, but neither touches the
     * database yet. Each one prepares and runs its statement only when insert or put hands it a
     * connection and an entity.
     */
    init {
        // Anonymous subclass: the base class only needs the SQL text and a way to fill its
        // placeholders from one entity.
        this.insertAdapter = object : EntityInsertAdapter<DemoUploadRow>() {
            // The order of this column list fixes which placeholder each field fills: owner is the
            // 1st ?, channelId the 20th. Adding, removing or reordering a column means changing
            // this list, the count of ? marks and every index in bind together.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `demo_uploads_v1` (`owner`,`demoId`,`requestId`,`importId`,`title`,`folderId`,`sourceUrl`,`sourceUri`,`sourceName`,`sourceSizeBytes`,`quality`,`accountId`,`status`,`failure`,`version`,`createdAtMs`,`changedAtMs`,`publishedAtMs`,`runSourceJson`,`channelId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Fills the twenty placeholders from one entity. Non-null fields are bound directly.
            // Each nullable field is first copied to a local, so the null check and the bind see
            // the same value, and is then bound as NULL or as its value.
            protected override fun bind(statement: SQLiteStatement, entity: DemoUploadRow) {
                // Placeholder indices start at 1, as SQLite requires. Positions 1 to 5 are the
                // non-null text keys and title, in the order of the column list.
                statement.bindText(1, entity.owner)
                statement.bindText(2, entity.demoId)
                statement.bindText(3, entity.requestId)
                statement.bindText(4, entity.importId)
                statement.bindText(5, entity.title)
                // folderId is optional. For example, a row with folderId = null binds NULL at
                // position 6, while folderId = "f1" binds the text "f1" there.
                val _tmpFolderId: String? = entity.folderId
                if (_tmpFolderId == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmpFolderId)
                }
                // sourceUrl is nullable and takes position 7. The non-null sourceUri that follows
                // it at position 8 is bound without a check.
                val _tmpSourceUrl: String? = entity.sourceUrl
                if (_tmpSourceUrl == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpSourceUrl)
                }
                // sourceUri is declared non-null, so it is always bound as text and never as NULL,
                // unlike sourceUrl just above.
                statement.bindText(8, entity.sourceUri)
                val _tmpSourceName: String? = entity.sourceName
                if (_tmpSourceName == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmpSourceName)
                }
                // Size is bound as a 64-bit integer, so values beyond the Int range are kept as
                // they are.
                statement.bindLong(10, entity.sourceSizeBytes)
                // quality, accountId and status are non-null text. status is the column that owed,
                // pending, withStatus and prunePublished filter on, so its exact string decides
                // which of those queries return the row.
                statement.bindText(11, entity.quality)
                statement.bindText(12, entity.accountId)
                statement.bindText(13, entity.status)
                // failure is optional text at position 14. A null value stores SQL NULL, not an
                // empty string.
                val _tmpFailure: String? = entity.failure
                if (_tmpFailure == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindText(14, _tmpFailure)
                }
                // version and both timestamps are non-null Longs bound as integers. changedAtMs is
                // the value prunePublished compares against its cutoff, and createdAtMs is the
                // first sort key in pending.
                statement.bindLong(15, entity.version)
                statement.bindLong(16, entity.createdAtMs)
                statement.bindLong(17, entity.changedAtMs)
                // publishedAtMs is a nullable Long. A null value binds NULL at position 18, so the
                // column reads back as null and not as 0.
                val _tmpPublishedAtMs: Long? = entity.publishedAtMs
                if (_tmpPublishedAtMs == null) {
                    statement.bindNull(18)
                } else {
                    statement.bindLong(18, _tmpPublishedAtMs)
                }
                // runSourceJson is stored exactly as the text it holds; nothing here parses or
                // checks it.
                val _tmpRunSourceJson: String? = entity.runSourceJson
                if (_tmpRunSourceJson == null) {
                    statement.bindNull(19)
                } else {
                    statement.bindText(19, _tmpRunSourceJson)
                }
                // channelId is the last column. Its index 20 has to match the twentieth ? in
                // createQuery, or binding fails or puts the value in the wrong column.
                val _tmpChannelId: String? = entity.channelId
                if (_tmpChannelId == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindText(20, _tmpChannelId)
                }
            }
        }
        // Same column list and same binding as insertAdapter; only the conflict clause differs.
        // With OR REPLACE, SQLite first deletes any existing row that breaks a primary-key or
        // unique constraint and then inserts this one. Every column then takes the new value,
        // including nulls.
        this.replaceAdapter = object : EntityInsertAdapter<DemoUploadRow>() {
            // The column list and ? count must stay in step with insertAdapter's query, so that
            // insert and put write the same columns.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `demo_uploads_v1` (`owner`,`demoId`,`requestId`,`importId`,`title`,`folderId`,`sourceUrl`,`sourceUri`,`sourceName`,`sourceSizeBytes`,`quality`,`accountId`,`status`,`failure`,`version`,`createdAtMs`,`changedAtMs`,`publishedAtMs`,`runSourceJson`,`channelId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

            // Must stay identical to insertAdapter's bind. A change made to only one of them would
            // make insert and put store different values for the same entity.
            protected override fun bind(statement: SQLiteStatement, entity: DemoUploadRow) {
                statement.bindText(1, entity.owner)
                statement.bindText(2, entity.demoId)
                statement.bindText(3, entity.requestId)
                statement.bindText(4, entity.importId)
                statement.bindText(5, entity.title)
                // Nullable folderId: null binds NULL at 6, and otherwise its text is bound,
                // exactly as in the first adapter.
                val _tmpFolderId: String? = entity.folderId
                if (_tmpFolderId == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmpFolderId)
                }
                // Nullable sourceUrl at 7. A replaced row gets NULL here if the new entity has no
                // URL, even if the old row had one.
                val _tmpSourceUrl: String? = entity.sourceUrl
                if (_tmpSourceUrl == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpSourceUrl)
                }
                // Non-null sourceUri at 8, bound without a null check.
                statement.bindText(8, entity.sourceUri)
                val _tmpSourceName: String? = entity.sourceName
                if (_tmpSourceName == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmpSourceName)
                }
                // Size at 10 as a 64-bit integer.
                statement.bindLong(10, entity.sourceSizeBytes)
                statement.bindText(11, entity.quality)
                statement.bindText(12, entity.accountId)
                statement.bindText(13, entity.status)
                // Nullable failure at 14. When put replaces a row, a null failure clears any
                // earlier failure text.
                val _tmpFailure: String? = entity.failure
                if (_tmpFailure == null) {
                    statement.bindNull(14)
                } else {
                    statement.bindText(14, _tmpFailure)
                }
                // version at 15. put does not compare versions; it replaces whatever row is
                // stored.
                statement.bindLong(15, entity.version)
                statement.bindLong(16, entity.createdAtMs)
                statement.bindLong(17, entity.changedAtMs)
                // Nullable publishedAtMs at 18: null binds NULL and any other value binds the
                // Long.
                val _tmpPublishedAtMs: Long? = entity.publishedAtMs
                if (_tmpPublishedAtMs == null) {
                    statement.bindNull(18)
                } else {
                    statement.bindLong(18, _tmpPublishedAtMs)
                }
                val _tmpRunSourceJson: String? = entity.runSourceJson
                if (_tmpRunSourceJson == null) {
                    statement.bindNull(19)
                } else {
                    statement.bindText(19, _tmpRunSourceJson)
                }
                // channelId at 20, the last placeholder of the REPLACE statement.
                val _tmpChannelId: String? = entity.channelId
                if (_tmpChannelId == null) {
                    statement.bindNull(20)
                } else {
                    statement.bindText(20, _tmpChannelId)
                }
            }
        }
    }

    /**
     * Runs as a write inside a transaction: the false and true arguments are read-only and
     * in-transaction. If the key already exists, the ABORT clause makes the insert throw and the
     * stored row stays unchanged, and the caller sees that exception from this suspend call.
     */
    public override suspend fun insert(row: DemoUploadRow): Unit = performSuspending(db, false, true) { _connection ->
        insertAdapter.insert(_connection, row)
    }

    /**
     * Upsert by key: the same write mode as insert, but through replaceAdapter, so an existing row
     * with the same key is replaced in full instead of causing an error.
     */
    public override suspend fun put(row: DemoUploadRow): Unit = performSuspending(db, false, true) { _connection ->
        replaceAdapter.insert(_connection, row)
    }

    /**
     * Wraps the interface's default casStatusPut in performInTransactionSuspending. The reads and
     * writes its body makes then run in one transaction and roll back together if it throws. The
     * Int result is passed back from that default body unchanged.
     */
    public override suspend fun casStatusPut(
        owner: String,
        demoId: String,
        expectedStatus: String,
        expectedImportId: String,
        next: DemoUploadRow,
    ): Int = performInTransactionSuspending(db) {
        // The super@DemoUploadDao_Impl qualifier calls the interface's own body. Calling
        // casStatusPut without it would call this override again and recurse without end.
        super@DemoUploadDao_Impl.casStatusPut(owner, demoId, expectedStatus, expectedImportId, next)
    }

    /**
     * Finds one row by owner and demoId. If none matches, the result is null. If several match,
     * only the first one step returns is mapped, because there is no loop.
     */
    public override suspend fun upload(owner: String, demoId: String): DemoUploadRow? {
        // Both keys are bound as parameters, never pasted into the SQL text, so their content
        // can't change the statement.
        val _sql: String = "SELECT * FROM demo_uploads_v1 WHERE owner = ? AND demoId = ?"
        // The true and false arguments ask Room for a read-only connection without a transaction.
        // The block's result becomes this method's return value.
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // Tracks the placeholder being filled: owner is always 1 and the second key is always
            // 2.
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                _stmt.bindText(_argIndex, demoId)
                // Positions are looked up by column name in the result, so SELECT * does not rely
                // on the table's physical column order. A missing column throws here, before any
                // row is read.
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfDemoId: Int = getColumnIndexOrThrow(_stmt, "demoId")
                val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
                val _columnIndexOfImportId: Int = getColumnIndexOrThrow(_stmt, "importId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
                val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
                val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
                val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
                val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
                val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
                val _columnIndexOfPublishedAtMs: Int = getColumnIndexOrThrow(_stmt, "publishedAtMs")
                val _columnIndexOfRunSourceJson: Int = getColumnIndexOrThrow(_stmt, "runSourceJson")
                val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
                // Declared without a value; each branch below assigns it exactly once.
                val _result: DemoUploadRow?
                if (_stmt.step()) {
                    val _tmpOwner: String
                    // Non-null columns are read straight into non-null locals with no isNull
                    // check.
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpDemoId: String
                    _tmpDemoId = _stmt.getText(_columnIndexOfDemoId)
                    val _tmpRequestId: String
                    _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
                    val _tmpImportId: String
                    _tmpImportId = _stmt.getText(_columnIndexOfImportId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    // Each nullable column is checked with isNull before it is read, so SQL NULL
                    // becomes Kotlin null and not an empty string or 0.
                    val _tmpFolderId: String?
                    if (_stmt.isNull(_columnIndexOfFolderId)) {
                        _tmpFolderId = null
                    } else {
                        _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
                    }
                    val _tmpSourceUrl: String?
                    if (_stmt.isNull(_columnIndexOfSourceUrl)) {
                        _tmpSourceUrl = null
                    } else {
                        _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
                    }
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
                    val _tmpQuality: String
                    _tmpQuality = _stmt.getText(_columnIndexOfQuality)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpFailure: String?
                    if (_stmt.isNull(_columnIndexOfFailure)) {
                        _tmpFailure = null
                    } else {
                        _tmpFailure = _stmt.getText(_columnIndexOfFailure)
                    }
                    val _tmpVersion: Long
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpChangedAtMs: Long
                    _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
                    // publishedAtMs comes back null when the stored column is NULL. A stored 0
                    // comes back as 0L, so the two stay distinct.
                    val _tmpPublishedAtMs: Long?
                    if (_stmt.isNull(_columnIndexOfPublishedAtMs)) {
                        _tmpPublishedAtMs = null
                    } else {
                        _tmpPublishedAtMs = _stmt.getLong(_columnIndexOfPublishedAtMs)
                    }
                    val _tmpRunSourceJson: String?
                    if (_stmt.isNull(_columnIndexOfRunSourceJson)) {
                        _tmpRunSourceJson = null
                    } else {
                        _tmpRunSourceJson = _stmt.getText(_columnIndexOfRunSourceJson)
                    }
                    val _tmpChannelId: String?
                    if (_stmt.isNull(_columnIndexOfChannelId)) {
                        _tmpChannelId = null
                    } else {
                        _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
                    }
                    // Arguments are passed by position, so their order must match DemoUploadRow's
                    // constructor: owner first, channelId last. Swapping two String arguments
                    // would still compile but would put values in the wrong fields.
                    _result = DemoUploadRow(_tmpOwner,_tmpDemoId,_tmpRequestId,_tmpImportId,_tmpTitle,_tmpFolderId,_tmpSourceUrl,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpQuality,_tmpAccountId,_tmpStatus,_tmpFailure,_tmpVersion,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpPublishedAtMs,_tmpRunSourceJson,_tmpChannelId)
                } else {
                    _result = null
                }
                // The last expression of the block is what performSuspending returns.
                _result
            } finally {
                // Runs on every path, including when a column lookup or read throws, so the
                // prepared statement is always released.
                _stmt.close()
            }
        }
    }

    /**
     * Same lookup as upload but keyed by requestId. If an owner has several rows with one
     * requestId, which one comes back is not fixed, since the query has no ORDER BY.
     */
    public override suspend fun byRequest(owner: String, requestId: String): DemoUploadRow? {
        // Only the WHERE clause differs from upload; the column mapping below is the same.
        val _sql: String = "SELECT * FROM demo_uploads_v1 WHERE owner = ? AND requestId = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                // requestId fills the second placeholder.
                _stmt.bindText(_argIndex, requestId)
                // The same twenty name-based lookups as in upload, so this method also throws at
                // once if a column is missing.
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfDemoId: Int = getColumnIndexOrThrow(_stmt, "demoId")
                val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
                val _columnIndexOfImportId: Int = getColumnIndexOrThrow(_stmt, "importId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
                val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
                val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
                val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
                val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
                val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
                val _columnIndexOfPublishedAtMs: Int = getColumnIndexOrThrow(_stmt, "publishedAtMs")
                val _columnIndexOfRunSourceJson: Int = getColumnIndexOrThrow(_stmt, "runSourceJson")
                val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
                val _result: DemoUploadRow?
                if (_stmt.step()) {
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpDemoId: String
                    _tmpDemoId = _stmt.getText(_columnIndexOfDemoId)
                    val _tmpRequestId: String
                    _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
                    val _tmpImportId: String
                    _tmpImportId = _stmt.getText(_columnIndexOfImportId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpFolderId: String?
                    if (_stmt.isNull(_columnIndexOfFolderId)) {
                        _tmpFolderId = null
                    } else {
                        _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
                    }
                    val _tmpSourceUrl: String?
                    if (_stmt.isNull(_columnIndexOfSourceUrl)) {
                        _tmpSourceUrl = null
                    } else {
                        _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
                    }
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
                    val _tmpQuality: String
                    _tmpQuality = _stmt.getText(_columnIndexOfQuality)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpFailure: String?
                    if (_stmt.isNull(_columnIndexOfFailure)) {
                        _tmpFailure = null
                    } else {
                        _tmpFailure = _stmt.getText(_columnIndexOfFailure)
                    }
                    val _tmpVersion: Long
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpChangedAtMs: Long
                    _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
                    val _tmpPublishedAtMs: Long?
                    if (_stmt.isNull(_columnIndexOfPublishedAtMs)) {
                        _tmpPublishedAtMs = null
                    } else {
                        _tmpPublishedAtMs = _stmt.getLong(_columnIndexOfPublishedAtMs)
                    }
                    val _tmpRunSourceJson: String?
                    if (_stmt.isNull(_columnIndexOfRunSourceJson)) {
                        _tmpRunSourceJson = null
                    } else {
                        _tmpRunSourceJson = _stmt.getText(_columnIndexOfRunSourceJson)
                    }
                    val _tmpChannelId: String?
                    if (_stmt.isNull(_columnIndexOfChannelId)) {
                        _tmpChannelId = null
                    } else {
                        _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
                    }
                    // Field order as in upload; the two mappings must be changed together when
                    // DemoUploadRow changes.
                    _result = DemoUploadRow(_tmpOwner,_tmpDemoId,_tmpRequestId,_tmpImportId,_tmpTitle,_tmpFolderId,_tmpSourceUrl,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpQuality,_tmpAccountId,_tmpStatus,_tmpFailure,_tmpVersion,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpPublishedAtMs,_tmpRunSourceJson,_tmpChannelId)
                } else {
                    _result = null
                }
                _result
            } finally {
                // The statement is closed even when mapping throws.
                _stmt.close()
            }
        }
    }

    /**
     * Keyed by owner and importId, with the same read-only mode and the same result rules as
     * upload: null when nothing matches, and only the first row when several do.
     */
    public override suspend fun byImport(owner: String, importId: String): DemoUploadRow? {
        val _sql: String = "SELECT * FROM demo_uploads_v1 WHERE owner = ? AND importId = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                // importId fills the second placeholder.
                _stmt.bindText(_argIndex, importId)
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfDemoId: Int = getColumnIndexOrThrow(_stmt, "demoId")
                val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
                val _columnIndexOfImportId: Int = getColumnIndexOrThrow(_stmt, "importId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
                val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
                val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
                val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
                val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
                val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
                val _columnIndexOfPublishedAtMs: Int = getColumnIndexOrThrow(_stmt, "publishedAtMs")
                val _columnIndexOfRunSourceJson: Int = getColumnIndexOrThrow(_stmt, "runSourceJson")
                val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
                val _result: DemoUploadRow?
                if (_stmt.step()) {
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpDemoId: String
                    _tmpDemoId = _stmt.getText(_columnIndexOfDemoId)
                    val _tmpRequestId: String
                    _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
                    val _tmpImportId: String
                    _tmpImportId = _stmt.getText(_columnIndexOfImportId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpFolderId: String?
                    if (_stmt.isNull(_columnIndexOfFolderId)) {
                        _tmpFolderId = null
                    } else {
                        _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
                    }
                    val _tmpSourceUrl: String?
                    if (_stmt.isNull(_columnIndexOfSourceUrl)) {
                        _tmpSourceUrl = null
                    } else {
                        _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
                    }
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
                    val _tmpQuality: String
                    _tmpQuality = _stmt.getText(_columnIndexOfQuality)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpFailure: String?
                    if (_stmt.isNull(_columnIndexOfFailure)) {
                        _tmpFailure = null
                    } else {
                        _tmpFailure = _stmt.getText(_columnIndexOfFailure)
                    }
                    val _tmpVersion: Long
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpChangedAtMs: Long
                    _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
                    val _tmpPublishedAtMs: Long?
                    if (_stmt.isNull(_columnIndexOfPublishedAtMs)) {
                        _tmpPublishedAtMs = null
                    } else {
                        _tmpPublishedAtMs = _stmt.getLong(_columnIndexOfPublishedAtMs)
                    }
                    val _tmpRunSourceJson: String?
                    if (_stmt.isNull(_columnIndexOfRunSourceJson)) {
                        _tmpRunSourceJson = null
                    } else {
                        _tmpRunSourceJson = _stmt.getText(_columnIndexOfRunSourceJson)
                    }
                    val _tmpChannelId: String?
                    if (_stmt.isNull(_columnIndexOfChannelId)) {
                        _tmpChannelId = null
                    } else {
                        _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
                    }
                    // Field order as in the other two single-row lookups.
                    _result = DemoUploadRow(_tmpOwner,_tmpDemoId,_tmpRequestId,_tmpImportId,_tmpTitle,_tmpFolderId,_tmpSourceUrl,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpQuality,_tmpAccountId,_tmpStatus,_tmpFailure,_tmpVersion,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpPublishedAtMs,_tmpRunSourceJson,_tmpChannelId)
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
     * Returns every row of the owner whose status is exactly 'PENDING' or 'RESERVED', or an empty
     * list when none match. With no ORDER BY, callers should not rely on the order of the list.
     */
    public override suspend fun owed(owner: String): List<DemoUploadRow> {
        // The status values are written into the SQL, so renaming a status means editing this
        // string and the one in pending.
        val _sql: String = "SELECT * FROM demo_uploads_v1 WHERE owner = ? AND status IN ('PENDING', 'RESERVED')"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // Only the owner placeholder exists, so the index stays 1 and is never advanced.
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, owner)
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfDemoId: Int = getColumnIndexOrThrow(_stmt, "demoId")
                val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
                val _columnIndexOfImportId: Int = getColumnIndexOrThrow(_stmt, "importId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
                val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
                val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
                val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
                val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
                val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
                val _columnIndexOfPublishedAtMs: Int = getColumnIndexOrThrow(_stmt, "publishedAtMs")
                val _columnIndexOfRunSourceJson: Int = getColumnIndexOrThrow(_stmt, "runSourceJson")
                val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
                // The list starts empty and gets one element per row, so no match returns an empty
                // list rather than null.
                val _result: MutableList<DemoUploadRow> = mutableListOf()
                // The loop ends when step returns false after the last row. Each pass reads the
                // row step has just moved to.
                while (_stmt.step()) {
                    val _item: DemoUploadRow
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpDemoId: String
                    _tmpDemoId = _stmt.getText(_columnIndexOfDemoId)
                    val _tmpRequestId: String
                    _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
                    val _tmpImportId: String
                    _tmpImportId = _stmt.getText(_columnIndexOfImportId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpFolderId: String?
                    if (_stmt.isNull(_columnIndexOfFolderId)) {
                        _tmpFolderId = null
                    } else {
                        _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
                    }
                    val _tmpSourceUrl: String?
                    if (_stmt.isNull(_columnIndexOfSourceUrl)) {
                        _tmpSourceUrl = null
                    } else {
                        _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
                    }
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
                    val _tmpQuality: String
                    _tmpQuality = _stmt.getText(_columnIndexOfQuality)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpFailure: String?
                    if (_stmt.isNull(_columnIndexOfFailure)) {
                        _tmpFailure = null
                    } else {
                        _tmpFailure = _stmt.getText(_columnIndexOfFailure)
                    }
                    val _tmpVersion: Long
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpChangedAtMs: Long
                    _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
                    val _tmpPublishedAtMs: Long?
                    if (_stmt.isNull(_columnIndexOfPublishedAtMs)) {
                        _tmpPublishedAtMs = null
                    } else {
                        _tmpPublishedAtMs = _stmt.getLong(_columnIndexOfPublishedAtMs)
                    }
                    val _tmpRunSourceJson: String?
                    if (_stmt.isNull(_columnIndexOfRunSourceJson)) {
                        _tmpRunSourceJson = null
                    } else {
                        _tmpRunSourceJson = _stmt.getText(_columnIndexOfRunSourceJson)
                    }
                    val _tmpChannelId: String?
                    if (_stmt.isNull(_columnIndexOfChannelId)) {
                        _tmpChannelId = null
                    } else {
                        _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
                    }
                    _item = DemoUploadRow(_tmpOwner,_tmpDemoId,_tmpRequestId,_tmpImportId,_tmpTitle,_tmpFolderId,_tmpSourceUrl,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpQuality,_tmpAccountId,_tmpStatus,_tmpFailure,_tmpVersion,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpPublishedAtMs,_tmpRunSourceJson,_tmpChannelId)
                    // Rows are added in the order SQLite returns them.
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Not a suspend function: it returns a Flow that runs the query when collected and again each
     * time Room sees a change to demo_uploads_v1. It covers four statuses, the two that owed reads
     * plus 'SUSPENDED' and 'REFUSED'.
     */
    public override fun pending(owner: String): Flow<List<DemoUploadRow>> {
        // Sorted by createdAtMs, with demoId breaking ties. For example, rows (createdAtMs 500,
        // "b"), (500, "a") and (400, "c") come out as c, a, b.
        val _sql: String = "SELECT * FROM demo_uploads_v1 WHERE owner = ? AND status IN ('PENDING', 'RESERVED', 'SUSPENDED', 'REFUSED') ORDER BY createdAtMs, demoId"
        // The false argument means each run does not open a transaction. The table array lists
        // what Room watches for changes; if this query ever reads another table, that table must
        // be added here or its changes won't trigger a new result.
        return createFlow(db, false, arrayOf("demo_uploads_v1")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // owner is the only bound value; the four statuses are literals in the SQL.
                _stmt.bindText(_argIndex, owner)
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfDemoId: Int = getColumnIndexOrThrow(_stmt, "demoId")
                val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
                val _columnIndexOfImportId: Int = getColumnIndexOrThrow(_stmt, "importId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
                val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
                val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
                val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
                val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
                val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
                val _columnIndexOfPublishedAtMs: Int = getColumnIndexOrThrow(_stmt, "publishedAtMs")
                val _columnIndexOfRunSourceJson: Int = getColumnIndexOrThrow(_stmt, "runSourceJson")
                val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
                // Each run builds a new list; an owner with no matching rows emits an empty list.
                val _result: MutableList<DemoUploadRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: DemoUploadRow
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpDemoId: String
                    _tmpDemoId = _stmt.getText(_columnIndexOfDemoId)
                    val _tmpRequestId: String
                    _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
                    val _tmpImportId: String
                    _tmpImportId = _stmt.getText(_columnIndexOfImportId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpFolderId: String?
                    if (_stmt.isNull(_columnIndexOfFolderId)) {
                        _tmpFolderId = null
                    } else {
                        _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
                    }
                    val _tmpSourceUrl: String?
                    if (_stmt.isNull(_columnIndexOfSourceUrl)) {
                        _tmpSourceUrl = null
                    } else {
                        _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
                    }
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
                    val _tmpQuality: String
                    _tmpQuality = _stmt.getText(_columnIndexOfQuality)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpFailure: String?
                    if (_stmt.isNull(_columnIndexOfFailure)) {
                        _tmpFailure = null
                    } else {
                        _tmpFailure = _stmt.getText(_columnIndexOfFailure)
                    }
                    val _tmpVersion: Long
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpChangedAtMs: Long
                    _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
                    val _tmpPublishedAtMs: Long?
                    if (_stmt.isNull(_columnIndexOfPublishedAtMs)) {
                        _tmpPublishedAtMs = null
                    } else {
                        _tmpPublishedAtMs = _stmt.getLong(_columnIndexOfPublishedAtMs)
                    }
                    val _tmpRunSourceJson: String?
                    if (_stmt.isNull(_columnIndexOfRunSourceJson)) {
                        _tmpRunSourceJson = null
                    } else {
                        _tmpRunSourceJson = _stmt.getText(_columnIndexOfRunSourceJson)
                    }
                    val _tmpChannelId: String?
                    if (_stmt.isNull(_columnIndexOfChannelId)) {
                        _tmpChannelId = null
                    } else {
                        _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
                    }
                    // The same field order as in every other mapping in this class.
                    _item = DemoUploadRow(_tmpOwner,_tmpDemoId,_tmpRequestId,_tmpImportId,_tmpTitle,_tmpFolderId,_tmpSourceUrl,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpQuality,_tmpAccountId,_tmpStatus,_tmpFailure,_tmpVersion,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpPublishedAtMs,_tmpRunSourceJson,_tmpChannelId)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closed after each run, so a new run of the query always prepares a new
                // statement.
                _stmt.close()
            }
        }
    }

    /**
     * Returns all of the owner's rows whose status equals the given string, or an empty list.
     * Unlike owed and pending, the status is a bound parameter, so any value can be asked for, and
     * it must match the stored text exactly.
     */
    public override suspend fun withStatus(owner: String, status: String): List<DemoUploadRow> {
        // Equality on status, with no ordering clause.
        val _sql: String = "SELECT * FROM demo_uploads_v1 WHERE owner = ? AND status = ?"
        return performSuspending(db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                // status fills the second placeholder as text.
                _stmt.bindText(_argIndex, status)
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfDemoId: Int = getColumnIndexOrThrow(_stmt, "demoId")
                val _columnIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
                val _columnIndexOfImportId: Int = getColumnIndexOrThrow(_stmt, "importId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
                val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
                val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
                val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
                val _columnIndexOfSourceSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sourceSizeBytes")
                val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
                val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfFailure: Int = getColumnIndexOrThrow(_stmt, "failure")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
                val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
                val _columnIndexOfChangedAtMs: Int = getColumnIndexOrThrow(_stmt, "changedAtMs")
                val _columnIndexOfPublishedAtMs: Int = getColumnIndexOrThrow(_stmt, "publishedAtMs")
                val _columnIndexOfRunSourceJson: Int = getColumnIndexOrThrow(_stmt, "runSourceJson")
                val _columnIndexOfChannelId: Int = getColumnIndexOrThrow(_stmt, "channelId")
                // Empty when nothing matches; rows are added in step order.
                val _result: MutableList<DemoUploadRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: DemoUploadRow
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpDemoId: String
                    _tmpDemoId = _stmt.getText(_columnIndexOfDemoId)
                    val _tmpRequestId: String
                    _tmpRequestId = _stmt.getText(_columnIndexOfRequestId)
                    val _tmpImportId: String
                    _tmpImportId = _stmt.getText(_columnIndexOfImportId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(_columnIndexOfTitle)
                    val _tmpFolderId: String?
                    if (_stmt.isNull(_columnIndexOfFolderId)) {
                        _tmpFolderId = null
                    } else {
                        _tmpFolderId = _stmt.getText(_columnIndexOfFolderId)
                    }
                    val _tmpSourceUrl: String?
                    if (_stmt.isNull(_columnIndexOfSourceUrl)) {
                        _tmpSourceUrl = null
                    } else {
                        _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
                    }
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
                    val _tmpQuality: String
                    _tmpQuality = _stmt.getText(_columnIndexOfQuality)
                    val _tmpAccountId: String
                    _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
                    val _tmpStatus: String
                    _tmpStatus = _stmt.getText(_columnIndexOfStatus)
                    val _tmpFailure: String?
                    if (_stmt.isNull(_columnIndexOfFailure)) {
                        _tmpFailure = null
                    } else {
                        _tmpFailure = _stmt.getText(_columnIndexOfFailure)
                    }
                    val _tmpVersion: Long
                    _tmpVersion = _stmt.getLong(_columnIndexOfVersion)
                    val _tmpCreatedAtMs: Long
                    _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
                    val _tmpChangedAtMs: Long
                    _tmpChangedAtMs = _stmt.getLong(_columnIndexOfChangedAtMs)
                    val _tmpPublishedAtMs: Long?
                    if (_stmt.isNull(_columnIndexOfPublishedAtMs)) {
                        _tmpPublishedAtMs = null
                    } else {
                        _tmpPublishedAtMs = _stmt.getLong(_columnIndexOfPublishedAtMs)
                    }
                    val _tmpRunSourceJson: String?
                    if (_stmt.isNull(_columnIndexOfRunSourceJson)) {
                        _tmpRunSourceJson = null
                    } else {
                        _tmpRunSourceJson = _stmt.getText(_columnIndexOfRunSourceJson)
                    }
                    val _tmpChannelId: String?
                    if (_stmt.isNull(_columnIndexOfChannelId)) {
                        _tmpChannelId = null
                    } else {
                        _tmpChannelId = _stmt.getText(_columnIndexOfChannelId)
                    }
                    // Field order must match DemoUploadRow's constructor, as in the other queries.
                    _item = DemoUploadRow(_tmpOwner,_tmpDemoId,_tmpRequestId,_tmpImportId,_tmpTitle,_tmpFolderId,_tmpSourceUrl,_tmpSourceUri,_tmpSourceName,_tmpSourceSizeBytes,_tmpQuality,_tmpAccountId,_tmpStatus,_tmpFailure,_tmpVersion,_tmpCreatedAtMs,_tmpChangedAtMs,_tmpPublishedAtMs,_tmpRunSourceJson,_tmpChannelId)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes every row with this owner and demoId. It does nothing if none exists, and returns no
     * count, so the caller can't tell whether a row was removed.
     */
    public override suspend fun remove(owner: String, demoId: String) {
        val _sql: String = "DELETE FROM demo_uploads_v1 WHERE owner = ? AND demoId = ?"
        // A write inside a transaction, the same mode as insert and put.
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                _stmt.bindText(_argIndex, demoId)
                // A single step runs the DELETE; no result rows are read.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes the owner's rows with status 'PUBLISHED' whose changedAtMs is below the cutoff. Rows
     * in any other status are kept whatever their age, and nothing is returned.
     */
    public override suspend fun prunePublished(owner: String, beforeMs: Long) {
        // The comparison is strict: with beforeMs = 1000, a row with changedAtMs 999 is deleted
        // and one with exactly 1000 is kept.
        val _sql: String = "DELETE FROM demo_uploads_v1 WHERE owner = ? AND status = 'PUBLISHED' AND changedAtMs < ?"
        performSuspending(db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                // The cutoff is bound as a 64-bit integer and compared with the stored changedAtMs
                // numbers as they are, so it must use the same clock and unit as the values
                // written there.
                _stmt.bindLong(_argIndex, beforeMs)
                _stmt.step()
            } finally {
                // The delete statement is released even if binding or execution throws.
                _stmt.close()
            }
        }
    }

    /**
     * Room reads this companion to find the type converters this DAO needs.
     */
    public companion object {
        /**
         * The list is empty because every column maps straight to String or Long, with no custom
         * conversion.
         */
        public val requiredConverters: List<KClass<*>>
            get() = emptyList()
    }
}
