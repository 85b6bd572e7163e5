/*
 * Carries out the run-source lookups and writes against a Room database by binding SQLite
 * statements by hand. Writes go through one insert adapter whose INSERT OR REPLACE text matches
 * the interface's REPLACE strategy. Reads prepare the select, bind the three lookup values in
 * order, map at most one row, and close the statement. Both methods run inside performSuspending,
 * so callers suspend instead of blocking; put runs as a write in a transaction and source as a
 * read-only call without one.
 */
package video.pose.app.album

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNNECESSARY_NOT_NULL_ASSERTION", "ObjectPropertyName", "OPT_IN_USAGE", "DEPRECATION"])
internal class RunSourceDao_Impl(__db: RoomDatabase) : RunSourceDao {
    private val __db: RoomDatabase = __db

    private val __insertAdapterOfRunSourceRow: EntityInsertAdapter<RunSourceRow> = object : EntityInsertAdapter<RunSourceRow>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `album_run_sources_v1` (`owner`,`sessionId`,`runId`,`fileImport`) VALUES (?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: RunSourceRow) {
            // Bind positions are 1-based and must follow the column order in createQuery.
            statement.bindText(1, entity.owner)
            statement.bindText(2, entity.sessionId)
            statement.bindText(3, entity.runId)
            // SQLite has no boolean type, so fileImport is stored as 1 for true and 0 for false.
            val _tmp: Int = if (entity.fileImport) 1 else 0
            statement.bindLong(4, _tmp.toLong())
        }
    }

    public override suspend fun put(row: RunSourceRow): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfRunSourceRow.insert(_connection, row)
    }

    public override suspend fun source(
        owner: String,
        sessionId: String,
        runId: String,
    ): RunSourceRow? {
        val _sql: String = "SELECT * FROM album_run_sources_v1 WHERE owner=? AND sessionId=? AND runId=?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // Placeholders bind in the order owner, sessionId, runId, matching the WHERE clause.
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, owner)
                _argIndex = 2
                _stmt.bindText(_argIndex, sessionId)
                _argIndex = 3
                _stmt.bindText(_argIndex, runId)
                // Columns are found by name so SELECT * works whatever the table's column order; a
                // missing column throws instead of reading the wrong field.
                val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
                val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
                val _columnIndexOfFileImport: Int = getColumnIndexOrThrow(_stmt, "fileImport")
                val _result: RunSourceRow?
                if (_stmt.step()) {
                    val _tmpOwner: String
                    _tmpOwner = _stmt.getText(_columnIndexOfOwner)
                    val _tmpSessionId: String
                    _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
                    val _tmpRunId: String
                    _tmpRunId = _stmt.getText(_columnIndexOfRunId)
                    val _tmpFileImport: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfFileImport).toInt()
                    // Any nonzero value reads back as true, so a stored 1 gives true and 0 gives
                    // false.
                    _tmpFileImport = _tmp != 0
                    _result = RunSourceRow(
                        owner = _tmpOwner,
                        sessionId = _tmpSessionId,
                        runId = _tmpRunId,
                        fileImport = _tmpFileImport,
                    )
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the statement even when binding or a column lookup
                // throws.
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * No converters are needed because every column is text or a boolean stored as an integer.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
