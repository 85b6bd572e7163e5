/*
 * Suspend persistence contract for owner-scoped safe-output job rows: writes, lookup by outputId,
 * and limit-bounded pages after a cursor.
 */
package video.pose.app.album.recording

internal interface RecordingSafeOutputDao {
    suspend fun insert(row: RecordingSafeOutputJobRow): Long

    suspend fun update(row: RecordingSafeOutputJobRow): Int

    suspend fun job(owner: String, outputId: String): RecordingSafeOutputJobRow?

    suspend fun unfinished(owner: String, after: String, limit: Int): List<RecordingSafeOutputJobRow>

    /**
     * Unlike unfinished, the after cursor here is nullable.
     */
    suspend fun backupPage(owner: String, after: String?, limit: Int): List<RecordingSafeOutputJobRow>
}
