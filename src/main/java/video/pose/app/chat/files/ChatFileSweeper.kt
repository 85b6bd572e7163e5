package video.pose.app.chat.files

/**
 * Reconciles local file-transfer state with the chat: transfers whose
 * message is gone lose their scheduled work, their metadata and their
 * private `.part` file, and orphaned `.part` files are erased.
 */
class ChatFileSweeper(
    private val dao: video.pose.app.chat.files.ChatFileDao,
    private val partDir: java.io.File,
    private val messageGone: suspend (String, ChatFileTransferRow) -> Boolean,
    private val cancelWork: (direction: String, fileId: String) -> Unit,
) {
    /**
     * One reconciliation pass over the owner's transfers and the
     * partial-file directory.
     */
    suspend fun sweep(owner: String) {
        for (row in dao.all(owner)) {
            if (messageGone(owner, row)) {
                // Stop the scheduled work for this transfer, then forget
                // its metadata and delete its partial file.
                cancelWork(row.direction, row.fileId)
                dao.forget(owner, row.fileId)
                deletePart(partDir, row.fileId)
            }
        }
        // Only unfinished downloads keep a partial; every other `.part`
        // file in the directory is erased.
        val live = dao.all(owner)
            .filter { it.direction == ChatFileTransferRow.DOWN && it.state != ChatFileTransferRow.STATE_DONE }
            .map { it.fileId }
            .toSet()
        // listFiles returns null when the directory is missing or unreadable, and the pass then
        // deletes nothing. The live set is read after the forgets above, so partials of forgotten
        // transfers are erased here too.
        partDir.listFiles { f -> f.name.endsWith(".part") }?.forEach { f ->
            if (f.name.removeSuffix(".part") !in live) f.delete()
        }
    }

    companion object {
        const val DIR = "chat-files"

        /**
         * A transfer's message is gone when it no longer exists on the
         * server (except for an upload updated less than 60 s ago), or
         * when the user hid the message of a download.
         */
        fun messageGone(
            missing: Boolean,
            hidden: Boolean,
            direction: String,
            updatedAtMs: Long,
            now: Long,
        ): Boolean = when {
            // A missing upload is kept while now - updatedAtMs is under 60 000 ms. Updated 59 000
            // ms ago it stays; updated 60 000 ms ago it is gone.
            missing -> !(direction == ChatFileTransferRow.UP && now - updatedAtMs < 60_000)
            // Hidden uploads are never treated as gone.
            hidden -> direction == ChatFileTransferRow.DOWN
            else -> false
        }

        /** Deletes the partial file of one transfer. */
        fun deletePart(dir: java.io.File, fileId: String) {
            java.io.File(dir, "$fileId.part").delete()
        }
    }
}
