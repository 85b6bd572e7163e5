/*
 * Holds one transfer's persisted record: its identity (owner, file id, direction), its chat
 * message, chunk progress as a bit set plus a count, and its state and error code. Equality
 * compares doneBits by content, while hashCode uses only owner, fileId and direction, so equal
 * rows still hash alike. The companion's string constants name states, directions, a target and
 * failure codes, and ChatFileSweeper checks DOWN and STATE_DONE to decide which partial files to
 * keep.
 */
package video.pose.app.chat.files

import java.util.Arrays

data class ChatFileTransferRow(
    val owner: String,
    val fileId: String,
    /** [UP] or [DOWN]. */
    val direction: String,
    val groupId: String,
    val messageId: String,
    val uri: String?,
    val target: String?,
    /** Per-chunk completion bits. */
    val doneBits: ByteArray,
    /** Number of completed chunks. */
    val doneCount: Int,
    val state: String,
    val error: String?,
    val updatedAtMs: Long,
    val pendingIdx: Int? = null,
    val pendingPlainSha: String? = null,
) {
    /**
     * A data class would compare the ByteArray by reference, so this override uses Arrays.equals
     * to make rows with identical bits equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ChatFileTransferRow &&
            owner == other.owner &&
            fileId == other.fileId &&
            direction == other.direction &&
            groupId == other.groupId &&
            messageId == other.messageId &&
            uri == other.uri &&
            target == other.target &&
            Arrays.equals(doneBits, other.doneBits) &&
            doneCount == other.doneCount &&
            state == other.state &&
            error == other.error &&
            updatedAtMs == other.updatedAtMs &&
            pendingIdx == other.pendingIdx &&
            pendingPlainSha == other.pendingPlainSha

    // Hashes only the identifying fields.
    override fun hashCode(): Int = (owner.hashCode() * 31 + fileId.hashCode()) * 31 + direction.hashCode()

    companion object {
        const val STATE_QUEUED = "queued"
        const val STATE_RUNNING = "running"
        const val STATE_PAUSED = "paused"
        const val STATE_FAILED = "failed"
        // A download in this state keeps no partial file, so the sweeper deletes its `.part` file.
        const val STATE_DONE = "done"
        const val UP = "up"
        const val DOWN = "down"
        const val TARGET_DOWNLOADS = "downloads"

        // Failure taxonomy.
        const val ERR_SPACE = "space"
        const val ERR_STORAGE = "storage"
        const val ERR_CORRUPT = "corrupt"
        const val ERR_REFUSED = "refused"
        const val ERR_UNAVAILABLE = "unavailable"
        const val ERR_SOURCE = "source"
    }
}
