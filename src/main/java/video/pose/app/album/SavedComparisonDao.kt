/*
 * Room data access for saved comparisons, their outbox of pending requests and a per-owner sync
 * cursor. The guarded UPDATE queries return how many rows they changed, which tells callers
 * whether a revision check passed. The @Transaction methods build on them. adoptFeed inserts a
 * server row and then conditionally adopts it. commit checks expected snapshots and ownership
 * before it writes anything. settleRequest matches the project's earliest outbox entry, settles
 * the row and then deletes that entry.
 */
package video.pose.app.album

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
internal interface SavedComparisonDao {
    @Query("SELECT * FROM saved_comparisons_v1 WHERE owner=:owner AND deleted=0 ORDER BY updatedAtMs DESC")
    fun all(owner: String): List<SavedComparisonRow>

    /**
     * Returns only tombstoned (deleted=1), already-synced (dirty=0) rows of one account, newest
     * first, capped at limit.
     */
    @Query("SELECT * FROM saved_comparisons_v1 WHERE owner=:owner AND deleted=1 AND dirty=0 AND accountId=:accountId ORDER BY updatedAtMs DESC LIMIT :limit")
    fun accountRows(owner: String, accountId: String, limit: Int): List<SavedComparisonRow>

    @Query("SELECT * FROM saved_comparisons_v1 WHERE owner=:owner AND projectId=:projectId")
    fun row(owner: String, projectId: String): SavedComparisonRow?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertIfAbsent(row: SavedComparisonRow)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(row: SavedComparisonRow)

    /**
     * Overwrites the row with a server version and clears the dirty, conflict and refusal state,
     * but only when the guard holds. The incoming revision must equal localRevision, be newer than
     * serverRevision, or equal serverRevision with an updatedAtMs that is not older. Example:
     * serverRevision 5 and localRevision 6. An incoming revision 5 with an older time matches no
     * branch and changes nothing. An incoming revision 6 matches the first branch and is adopted.
     */
    @Query("""
        UPDATE saved_comparisons_v1
        SET accountId=:accountId,
            accountEpoch=:accountEpoch,
            serverRevision=:revision,
            localRevision=:revision,
            title=:title,
            descriptorJson=:descriptorJson,
            deleted=:deleted,
            updatedAtMs=:updatedAtMs,
            dirty=0,
            conflictRevision=0,
            conflictTitle=NULL,
            conflictDescriptorJson=NULL,
            conflictDeleted=0,
            refusal=NULL,
            seq=:seq
        WHERE owner=:owner AND projectId=:projectId
            AND (localRevision=:revision
                OR serverRevision<:revision
                OR (serverRevision=:revision AND updatedAtMs>=:updatedAtMs))
    """)
    /**
     * Returns 1 when adopted, and 0 when the row is absent or the guard rejects it. The revision
     * is written to both serverRevision and localRevision.
     */
    fun adoptRow(
        owner: String,
        projectId: String,
        title: String,
        descriptorJson: String,
        revision: Long,
        deleted: Boolean,
        updatedAtMs: Long,
        seq: Long,
        accountId: String,
        accountEpoch: Long,
    ): Int

    /**
     * Confirms a deletion only while localRevision still equals revision. It marks the row deleted
     * and clean, sets descriptorJson to '{}' and keeps title and localRevision.
     */
    @Query("UPDATE saved_comparisons_v1 SET dirty=0,serverRevision=:revision,deleted=1,descriptorJson='{}',updatedAtMs=:updatedAtMs,seq=:seq,conflictRevision=0,conflictTitle=NULL,conflictDescriptorJson=NULL,conflictDeleted=0,refusal=NULL,accountId=:accountId,accountEpoch=:accountEpoch WHERE owner=:owner AND projectId=:projectId AND localRevision=:revision")
    fun tombstoneRow(owner: String, projectId: String, revision: Long, updatedAtMs: Long, seq: Long, accountId: String, accountEpoch: Long): Int

    /**
     * Records that the server accepted localRevision as serverRevision. It returns 0 and changes
     * nothing when the user edited again after the request was built, so that newer edit stays
     * dirty.
     */
    @Query("UPDATE saved_comparisons_v1 SET dirty=0,serverRevision=:serverRevision,deleted=0,seq=:seq,conflictRevision=0,conflictTitle=NULL,conflictDescriptorJson=NULL,conflictDeleted=0,refusal=NULL,accountId=:accountId,accountEpoch=:accountEpoch WHERE owner=:owner AND projectId=:projectId AND localRevision=:localRevision")
    fun settleRow(owner: String, projectId: String, localRevision: Long, serverRevision: Long, seq: Long, accountId: String, accountEpoch: Long): Int

    /**
     * Applies only to clean rows. It moves serverRevision to revision and marks the row dirty
     * again, leaving content and localRevision as they are.
     */
    @Query("UPDATE saved_comparisons_v1 SET dirty=1,serverRevision=:revision,refusal=NULL,accountId=:accountId,accountEpoch=:accountEpoch WHERE owner=:owner AND projectId=:projectId AND dirty=0")
    fun rebaseRow(owner: String, projectId: String, revision: Long, accountId: String, accountEpoch: Long): Int

    /**
     * Stores a competing server version in the conflict columns, only for a dirty row at that
     * localRevision. The row's own content stays unchanged.
     */
    @Query("UPDATE saved_comparisons_v1 SET conflictRevision=:revision,conflictTitle=:title,conflictDescriptorJson=:descriptorJson,conflictDeleted=:deleted,refusal=NULL,accountId=:accountId,accountEpoch=:accountEpoch WHERE owner=:owner AND projectId=:projectId AND localRevision=:revision AND dirty=1")
    fun conflictRow(owner: String, projectId: String, revision: Long, title: String, descriptorJson: String, deleted: Boolean, accountId: String, accountEpoch: Long): Int

    /**
     * Unlike conflictRow, this does not check localRevision.
     */
    @Query("UPDATE saved_comparisons_v1 SET refusal=:reason,conflictRevision=0,conflictTitle=NULL,conflictDescriptorJson=NULL,conflictDeleted=0,accountId=:accountId,accountEpoch=:accountEpoch WHERE owner=:owner AND projectId=:projectId AND dirty=1")
    fun refuseRow(owner: String, projectId: String, reason: String, accountId: String, accountEpoch: Long): Int

    /**
     * Returns the project's entry with the smallest requestId, compared as text, or null. commit
     * and settleRequest treat this entry as the project's active request.
     */
    @Query("SELECT * FROM saved_comparison_outbox_v1 WHERE owner=:owner AND projectId=:projectId ORDER BY requestId\n        LIMIT 1")
    fun active(owner: String, projectId: String): SavedComparisonOutboxRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putOutbox(row: SavedComparisonOutboxRow)

    @Query("DELETE FROM saved_comparison_outbox_v1 WHERE owner=:owner AND requestId=:requestId")
    fun removeOutbox(owner: String, requestId: String)

    /**
     * Includes every owner whose name starts with prefix. The match uses substr, so characters
     * such as % or _ are not read as wildcards the way LIKE would read them.
     */
    @Query("SELECT * FROM saved_comparisons_v1 WHERE owner=:owner OR substr(owner, 1, length(:prefix))=:prefix ORDER BY owner,projectId")
    fun scopeRows(owner: String, prefix: String = comparisonNamespacePrefix(owner)): List<SavedComparisonRow>

    @Query("SELECT * FROM saved_comparison_outbox_v1 WHERE owner=:owner OR substr(owner, 1, length(:prefix))=:prefix ORDER BY requestId")
    fun scopeOutbox(owner: String, prefix: String = comparisonNamespacePrefix(owner)): List<SavedComparisonOutboxRow>

    @Query("SELECT * FROM saved_comparison_outbox_v1 WHERE owner=:owner AND requestId=:requestId")
    fun request(owner: String, requestId: String): SavedComparisonOutboxRow?

    @Query("DELETE FROM saved_comparison_outbox_v1 WHERE owner=:owner AND projectId=:projectId")
    fun remove(owner: String, projectId: String)

    @Query("SELECT * FROM saved_comparisons_v1 WHERE owner=:owner AND dirty=1 ORDER BY updatedAtMs ASC LIMIT :limit")
    fun dirty(owner: String, limit: Int): List<SavedComparisonRow>

    /**
     * Returns unsent entries that are due for one account, oldest first, and accepts any
     * accountEpoch. eligibleDue applies the same filter and also requires the epoch to match.
     */
    @Query("SELECT * FROM saved_comparison_outbox_v1 WHERE owner=:owner AND retryAtMs<=:now AND sentAtMs IS NULL AND accountId=:accountId ORDER BY createdAtMs ASC LIMIT :limit")
    fun due(owner: String, accountId: String, now: Long, limit: Int): List<SavedComparisonOutboxRow>

    @Query("SELECT * FROM saved_comparison_outbox_v1 WHERE owner=:owner AND retryAtMs<=:now AND sentAtMs IS NULL AND accountId=:accountId AND accountEpoch=:accountEpoch ORDER BY createdAtMs ASC LIMIT :limit")
    fun eligibleDue(owner: String, accountId: String, accountEpoch: Long, now: Long, limit: Int): List<SavedComparisonOutboxRow>

    @Query("SELECT * FROM saved_comparisons_cursor_v1 WHERE owner=:owner")
    fun cursor(owner: String): SavedComparisonCursorRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putCursor(row: SavedComparisonCursorRow)

    @Transaction
    fun adoptFeed(row: SavedComparisonRow, seq: Long): Boolean {
        // Creates the row, clean and carrying seq, only if none exists. An existing row is left
        // for adoptRow's guard to judge.
        insertIfAbsent(row.copy(dirty = false, seq = seq))
        // A freshly inserted row has the incoming serverRevision and updatedAtMs, so the third
        // guard branch holds and this returns true.
        return adoptRow(
            row.owner,
            row.projectId,
            row.title,
            row.descriptorJson,
            row.serverRevision,
            row.deleted,
            row.updatedAtMs,
            seq,
            row.accountId,
            row.accountEpoch,
        ) == 1
    }

    @Transaction
    fun commit(plan: SavedComparisonCommit): Boolean {
        // A plan with more than 2,000 rows or outbox entries makes require throw, which aborts the
        // transaction.
        require(plan.rows.size <= 2_000 && plan.outbox.size <= 2_000)
        // Each expected snapshot must still equal the current row, and a null owner falls back to
        // plan.owner. Any mismatch returns false before the first write.
        if (plan.expectedRows.any { row(it.owner ?: plan.owner, it.projectId) != it.value }) return false
        if (plan.expectedOutbox.any { active(it.owner ?: plan.owner, it.projectId) != it.value }) return false
        if (plan.cursor != null && cursor(plan.cursor.owner) != plan.expectedCursor) return false
        val destinations = plan.rows.map { it.owner } +
            plan.outbox.map { it.owner } +
            plan.removeOwnedRequests.map { it.first } +
            listOfNotNull(plan.cursor?.owner)
        // Each destination must be plan.owner or fall inside its namespace prefix; otherwise
        // require throws.
        require(
            destinations.all {
                it == plan.owner || it.startsWith(comparisonNamespacePrefix(plan.owner))
            },
        )
        // Rejects duplicate owner/requestId or owner/projectId pairs within the plan. For example,
        // two entries for project P under one owner give 1 distinct pair against a size of 2.
        if (plan.outbox.map { it.owner to it.requestId }.distinct().size != plan.outbox.size ||
            plan.outbox.map { it.owner to it.projectId }.distinct().size != plan.outbox.size ||
            plan.outbox.any { row ->
                request(row.owner, row.requestId)?.let {
                    // An existing request may be rewritten only with the same project, kind,
                    // revisions and payload, and only if it is not being removed. Fields that are
                    // not compared here, such as attempts and retryAtMs, may change.
                    it.projectId != row.projectId ||
                        it.requestId in plan.removeRequests ||
                        it.kind != row.kind ||
                        it.localRevision != row.localRevision ||
                        it.expectedServerRevision != row.expectedServerRevision ||
                        it.payloadJson != row.payloadJson
                } ?: false
            }
        ) return false
        // Deletions run before any put, so they cannot erase entries this plan writes.
        plan.removeRequests.forEach { removeOutbox(plan.owner, it) }
        plan.removeOwnedRequests.forEach { removeOutbox(it.first, it.second) }
        plan.rows.forEach { put(it) }
        plan.outbox.forEach { putOutbox(it) }
        plan.cursor?.let { putCursor(it) }
        return true
    }

    /** One outbox may exist per logical authored project. */
    @Transaction
    fun settleRequest(
        owner: String,
        projectId: String,
        requestId: String,
        localRevision: Long,
        serverRevision: Long,
        seq: Long,
        accountId: String,
        accountEpoch: Long,
    ): Boolean {
        val row = active(owner, projectId) ?: return false
        // The entry must carry the same request, local revision and account; accountEpoch is not
        // compared.
        if (row.requestId != requestId || row.localRevision != localRevision || row.accountId != accountId) {
            return false
        }
        // If the row was edited since the request was built, settleRow matches nothing and the
        // outbox entry is kept.
        if (settleRow(owner, projectId, localRevision, serverRevision, seq, accountId, accountEpoch) != 1) {
            return false
        }
        removeOutbox(owner, requestId)
        return true
    }
}
