/*
 * Room DAO holding per-scope library state in four tables: an outbox of operations (library_ops),
 * a snapshot of folders and members, demo items, and one cursor per scope. Operations are queued
 * with insertOp and read oldest-first by seq through unsent. While still unacknowledged they can
 * be dropped, or ack marks them acknowledged. applyPage writes one pulled page into the snapshot
 * inside a transaction, moves the cursor, and then deletes acknowledged operations that page
 * covers. The Flow queries re-emit whenever Room sees their tables change.
 */
package video.pose.app.album.library

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Room access for the library: the outbox, the synced snapshot, and the
 * cursor.
 */
@Dao
interface LibraryDao {

    /**
     * With REPLACE, a row that clashes on a unique key overwrites the stored one instead of
     * failing; the returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOp(row: LibraryOpRow): Long

    @Query(
        "SELECT * FROM library_ops WHERE scope = :scope AND accountId = :accountId " +
            "AND acknowledged = 0 ORDER BY seq ASC LIMIT :limit"
    )
    /**
     * Only unacknowledged rows for this scope and account are returned, ordered by seq so they are
     * sent in the order they were recorded, with at most limit rows per call.
     */
    suspend fun unsent(scope: String, accountId: String, limit: Int): List<LibraryOpRow>

    /**
     * The acknowledged = 0 guard keeps an already acked op from being deleted here; the returned
     * count is 0 both in that case and for an unknown opId.
     */
    @Query("DELETE FROM library_ops WHERE opId = :opId AND acknowledged = 0")
    suspend fun dropOp(opId: String): Int

    @Query(
        "UPDATE library_ops SET acknowledged = 1, seq = :upTo WHERE opId = :opId " +
            "AND acknowledged = 0"
    )
    /**
     * Overwrites seq with upTo so settleAcked can remove the row later. For example, after ack(op,
     * 40), a page with upTo 42 deletes the row but a page with upTo 39 keeps it. A repeated ack
     * matches nothing and returns 0.
     */
    suspend fun ack(opId: String, upTo: Long): Int

    @Query(
        "DELETE FROM library_ops WHERE scope = :scope AND acknowledged = 1 AND seq <= :upTo"
    )
    /**
     * Unacknowledged rows are kept whatever their seq, and the filter ignores accountId, so acked
     * rows of every account in the scope are affected.
     */
    suspend fun settleAcked(scope: String, upTo: Long): Int

    @Query("SELECT * FROM library_ops WHERE scope = :scope ORDER BY seq ASC")
    fun ops(scope: String): Flow<List<LibraryOpRow>>

    @Query(
        "SELECT DISTINCT scope FROM library_ops WHERE accountId = :accountId " +
            "AND acknowledged = 0"
    )
    suspend fun scopesWithUnsent(accountId: String): List<String>

    @Query(
        "SELECT DISTINCT scope FROM library_ops WHERE accountId = :accountId " +
            "AND acknowledged = 1"
    )
    suspend fun scopesWithAcknowledged(accountId: String): List<String>

    /**
     * Counts unsent operations across all scopes of the account.
     */
    @Query("SELECT COUNT(*) FROM library_ops WHERE accountId = :accountId AND acknowledged = 0")
    suspend fun pendingCount(accountId: String): Int

    /** Unacknowledged operations, oldest first, across every account. */
    @Query("SELECT * FROM library_ops WHERE acknowledged = 0 ORDER BY seq ASC")
    fun pending(): Flow<List<LibraryOpRow>>

    // Snapshot

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putFolders(rows: List<LibraryFolderRow>)

    /**
     * Leaves the folder's members in place; applyPage pairs this with deleteMembersOf.
     */
    @Query("DELETE FROM library_folders WHERE scope = :scope AND id = :id")
    suspend fun deleteFolder(scope: String, id: String)

    @Query("DELETE FROM library_folders WHERE scope = :scope")
    suspend fun clearFolders(scope: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMembers(rows: List<LibraryMemberRow>)

    @Query(
        "DELETE FROM library_members WHERE scope = :scope " +
            "AND memberFolderId = :folderId AND memberRef = :ref"
    )
    suspend fun deleteMember(scope: String, folderId: String, ref: String)

    @Query("DELETE FROM library_members WHERE scope = :scope AND memberFolderId = :folderId")
    suspend fun deleteMembersOf(scope: String, folderId: String)

    @Query("DELETE FROM library_members WHERE scope = :scope")
    suspend fun clearMembers(scope: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putItems(rows: List<DemoItemRow>)

    /**
     * Item deletes and clears take no scope, since library_items is queried without one.
     */
    @Query("DELETE FROM library_items WHERE id = :id")
    suspend fun deleteItem(id: String)

    @Query("DELETE FROM library_items")
    suspend fun clearItems()

    @Query("SELECT * FROM library_folders WHERE scope = :scope ORDER BY name ASC")
    fun folders(scope: String): Flow<List<LibraryFolderRow>>

    @Query("SELECT * FROM library_members WHERE scope = :scope")
    fun members(scope: String): Flow<List<LibraryMemberRow>>

    /**
     * NOCASE ignores ASCII letter case when ordering titles.
     */
    @Query("SELECT * FROM library_items ORDER BY title COLLATE NOCASE ASC")
    fun demoItems(): Flow<List<DemoItemRow>>

    @Query("SELECT * FROM library_items WHERE id = :id")
    suspend fun demoItem(id: String): DemoItemRow?

    @Query("SELECT COUNT(*) FROM library_folders WHERE scope = :scope")
    suspend fun folderCount(scope: String): Int

    @Query("SELECT COUNT(*) FROM library_members WHERE scope = :scope")
    suspend fun memberCount(scope: String): Int

    // Cursors

    @Query("SELECT * FROM library_cursors WHERE scope = :scope")
    suspend fun cursor(scope: String): LibraryCursorRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putCursor(row: LibraryCursorRow)

    /** True once a scope has a cursor, i.e. has been pulled at least once. */
    @Query("SELECT EXISTS(SELECT 1 FROM library_cursors WHERE scope = :scope)")
    fun pulled(scope: String): Flow<Boolean>

    /**
     * Applies one pull page. [nowMs] is stamped onto the cursor.
     */
    @Transaction
    suspend fun applyPage(page: LibraryPage, nowMs: Long) {
        val scope = page.scope

        // A full page also clears library_items, but only when the scope is "demos", the one scope
        // whose pages carry items.
        if (page.full) {
            // A full page replaces the snapshot: drop it first so nothing
            // the server removed lingers.
            clearFolders(scope)
            clearMembers(scope)
            if (scope == "demos") clearItems()
        }

        // A folder with deletedAt set is a tombstone: it and its members are deleted rather than
        // stored.
        val foldersWanted = page.folders.filter { it.deletedAt == null }
        val foldersGone = page.folders.filter { it.deletedAt != null }
        // Deletes run before puts, so if one page has the same folder both as a tombstone and as
        // live, the live row ends up stored.
        foldersGone.forEach { deleteFolder(scope, it.id); deleteMembersOf(scope, it.id) }
        if (foldersWanted.isNotEmpty()) {
            putFolders(foldersWanted.map {
                LibraryFolderRow(scope, it.id, it.parentId, it.name, it.updatedAt)
            })
        }

        // Removed members are deleted before live ones are inserted, so a pair listed both ways
        // ends up present.
        page.members.filter { it.removed }.forEach {
            deleteMember(scope, it.folderId, it.ref)
        }
        val membersWanted = page.members.filter { !it.removed }
        if (membersWanted.isNotEmpty()) {
            putMembers(membersWanted.map { LibraryMemberRow(scope, it.folderId, it.ref) })
        }

        // Items in pages of any other scope are ignored. Gone items are deleted before the rest
        // are upserted.
        if (scope == "demos") {
            page.items.filter { it.gone }.forEach { deleteItem(it.id) }
            if (page.items.any { !it.gone }) {
                putItems(page.items.filter { !it.gone }.map {
                    DemoItemRow(
                        id = it.id,
                        title = it.title,
                        uploaderId = it.uploaderId,
                        uploaderName = it.uploaderName,
                        sourceUrl = it.sourceUrl,
                        durationUs = it.durationUs,
                        bytes = it.bytes,
                        cameraId = it.cameraId,
                        streamId = it.streamId,
                        version = it.version,
                        createdAtMs = it.createdAtMs,
                        trashedAt = it.trashedAt,
                        audio = it.audio,
                    )
                })
            }
        }

        // The cursor moves last, then the operations it covers are settled.
        putCursor(LibraryCursorRow(scope, page.upTo, nowMs))
        // Settling runs after the cursor write in the same transaction, so acknowledged operations
        // leave the outbox only in the commit that stores the page covering them.
        settleAcked(scope, page.upTo)
    }
}
