/*
 * Immutable record of one stored blob: location, size, hash, upload and pin flags, last use.
 */
package video.pose.app.chat

data class ChatBlobRow(
    val blobId: String,
    val owner: String,
    val mime: String,
    val path: String,
    val size: Long,
    val sha256: String,
    val uploaded: Boolean,
    val pinned: Boolean,
    val lastUsedMs: Long,
)
