/*
 * Declares suspending storage for attachment draft rows, each lookup scoped to an owner, with a
 * cursor and limit for paged backup reads.
 */
package video.pose.app.album.annotation

internal interface AnnotationAttachmentDao {
    suspend fun put(row: AnnotationAttachmentDraftRow)

    suspend fun row(owner: String, id: String): AnnotationAttachmentDraftRow?

    suspend fun rows(owner: String): List<AnnotationAttachmentDraftRow>

    suspend fun backupPage(owner: String, afterDraftId: String?, limit: Int): List<AnnotationAttachmentDraftRow>

    suspend fun deleteUnsaved(owner: String, id: String): Int
}
