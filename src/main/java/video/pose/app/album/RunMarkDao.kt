/*
 * Declares suspend reads and writes over run mark rows, their edit rows and a cursor row, plus two
 * Flows that report mark and edit lists. Every member except the three put methods takes an owner
 * string, so data for different owners is queried separately.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.Flow

internal interface RunMarkDao {
    fun marksChanged(owner: String): Flow<List<RunMarkRow>>

    /**
     * Picks one mark by owner, rider, session, run and mark id; the nullable return allows for no
     * match.
     */
    suspend fun mark(owner: String, riderId: String, sessionId: String, runId: String, id: String): RunMarkRow?

    suspend fun all(owner: String): List<RunMarkRow>

    suspend fun editOrder(owner: String): Long?

    suspend fun editsForPrincipal(
        owner: String,
        accountId: String,
        bindingVersion: Long,
        limit: Int,
    ): List<RunMarkEditRow>

    suspend fun edits(owner: String, limit: Int): List<RunMarkEditRow>

    suspend fun pendingEditsOf(owner: String, riderId: String, sessionId: String, runId: String, markId: String): Int

    suspend fun put(row: RunMarkRow)

    suspend fun putEdit(row: RunMarkEditRow)

    suspend fun rowCount(owner: String): Int

    /**
     * Both dirty queries take a caller-supplied now and a row limit; the principal variant also
     * takes an account id and binding version.
     */
    suspend fun dirty(owner: String, now: Long, limit: Int): List<RunMarkRow>

    suspend fun dirtyForPrincipal(
        owner: String,
        now: Long,
        accountId: String,
        bindingVersion: Long,
        limit: Int,
    ): List<RunMarkRow>

    suspend fun delete(owner: String, riderId: String, sessionId: String, runId: String, id: String)

    suspend fun deleteOfRun(owner: String, riderId: String, sessionId: String, runId: String)

    suspend fun pruneSettledTombstones(owner: String, limit: Int): Int

    suspend fun cursor(owner: String): RunMarksCursorRow?

    suspend fun putCursor(row: RunMarksCursorRow)

    suspend fun livePulledCount(owner: String): Int

    suspend fun editBytes(owner: String): Long

    suspend fun contentBytes(owner: String): Long

    fun editOpsChanged(owner: String): Flow<List<RunMarkEditRow>>

    /**
     * afterOrder is nullable, so the first page needs no earlier position.
     */
    suspend fun backupEdits(
        owner: String,
        afterOrder: Long?,
        afterOperationId: String,
        limit: Int,
    ): List<RunMarkEditRow>

    suspend fun adoptUnbound(owner: String, accountId: String, bindingVersion: Long): Int
}
