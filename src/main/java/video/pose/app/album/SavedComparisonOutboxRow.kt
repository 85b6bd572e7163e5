/*
 * Holds one queued outbox request for a project, with account and epoch, kind, revisions, a JSON
 * payload and timing, where sentAtMs defaults to null and retryAtMs and attempts default to zero.
 */
package video.pose.app.album

data class SavedComparisonOutboxRow(
    val owner: String,
    val requestId: String,
    val projectId: String,
    val accountId: String,
    val accountEpoch: Long,
    val kind: String,
    val localRevision: Long,
    val expectedServerRevision: Long,
    val payloadJson: String,
    val createdAtMs: Long,
    val sentAtMs: Long? = null,
    val retryAtMs: Long = 0,
    val attempts: Int = 0,
)
