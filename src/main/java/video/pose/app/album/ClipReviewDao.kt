/*
 * Declares storage access for a recording's review rows, its mark rows and its note-editor rows,
 * all scoped by owner and some also by session and run. One-shot reads and writes suspend, while
 * the Changed functions return Flows for watching an owner's rows.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.Flow

interface ClipReviewDao {
    suspend fun reviews(owner: String): List<ClipReviewRow>

    fun reviewsChanged(owner: String): Flow<List<ClipReviewRow>>

    suspend fun review(owner: String, sessionId: String, runId: String): ClipReviewRow?

    suspend fun marks(owner: String): List<ClipReviewMarkRow>

    fun marksChanged(owner: String): Flow<List<ClipReviewMarkRow>>

    suspend fun marksOfRun(owner: String, sessionId: String, runId: String): List<ClipReviewMarkRow>

    fun noteEditorsChanged(owner: String): Flow<List<ClipNoteEditorRow>>

    suspend fun putReview(row: ClipReviewRow)

    suspend fun putNoteEditor(row: ClipNoteEditorRow)

    suspend fun addMark(row: ClipReviewMarkRow): Long

    suspend fun putMark(row: ClipReviewMarkRow)

    /**
     * Addresses one mark by owner, session, run and mark id, the key ClipReviewMarkRow is stored
     * under.
     */
    suspend fun saveMarkText(owner: String, sessionId: String, runId: String, id: String, text: String)

    suspend fun deleteMark(owner: String, sessionId: String, runId: String, id: String)

    /**
     * Unlike deleteMark, this takes no mark id, so its scope is the whole run.
     */
    suspend fun deleteMarks(owner: String, sessionId: String, runId: String)

    suspend fun deleteReview(owner: String, sessionId: String, runId: String)

    suspend fun deleteNoteEditor(owner: String, sessionId: String, runId: String)
}
