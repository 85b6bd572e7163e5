/*
 * Stores a blob row after checking size, path containment, pending deletions and admission, queues
 * the replaced file for deletion, then consumes the row's size against the token.
 */
package video.pose.app.chat

import java.util.UUID

internal suspend fun ChatStore.putBlobLocked(
    row: ChatBlobRow,
    token: String,
): Boolean {
    // Sizes outside 0 to 1,048,576 bytes are refused.
    if (row.size !in 0L..1_048_576L) return false
    if (!containedInChat(row.path)) {
        report("event=chat blob path refused path=${row.path}")
        return false
    }
    val held = dao.blob(row.blobId)
    // Same id and path succeeds only if size and hash already match, with no admission or consume.
    if (held != null && held.path == row.path) return held.size == row.size && held.sha256 == row.sha256
    // A pending deletion for the new path blocks its reuse.
    if (dao.fileDeletion(owner, row.blobId, row.path) != null) {
        report("event=chat blob path reuse refused id=${row.blobId}")
        return false
    }
    // Admission is asked before the old file is queued, so a refused put leaves the held blob whole.
    if (!admit(row.size, token)) return false
    if (held != null) {
        if (!containedInChat(held.path)) {
            report("event=chat blob replacement refused id=${row.blobId}")
            return false
        }
        // A deletion already queued for the old path is not queued twice.
        if (dao.fileDeletion(owner, row.blobId, held.path) == null) {
            dao.queueFileDeletion(
                ChatFileDeletionRow(
                    jobId = UUID.randomUUID().toString(),
                    owner = owner,
                    blobId = row.blobId,
                    path = held.path,
                    size = held.size,
                    sha256 = held.sha256,
                    queuedAtMs = clock(),
                ),
            )
        }
    }
    // If putBlob throws, consume is not reached.
    dao.putBlob(row)
    consume(row.size, token)
    return true
}
