/*
 * Immutable row for one queued job: owner, blob, path, size, SHA-256 digest, enqueue time.
 */
package video.pose.app.chat

data class ChatFileDeletionRow(
    val jobId: String,
    val owner: String,
    val blobId: String,
    val path: String,
    val size: Long,
    val sha256: String,
    /** Stamped at enqueue. */
    val queuedAtMs: Long,
)
