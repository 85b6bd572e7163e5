/*
 * Persists file-transfer rows per owner, with most operations keyed by owner, file id and
 * direction, so one file id can have a separate row for each direction. Reads and updates are
 * suspend calls, while watchAll returns a Flow of the owner's rows. forget and forgetGroup take no
 * direction.
 */
package video.pose.app.chat.files

import kotlinx.coroutines.flow.Flow

interface ChatFileDao {
    suspend fun all(owner: String): List<ChatFileTransferRow>

    suspend fun unfinished(owner: String): List<ChatFileTransferRow>

    suspend fun put(row: ChatFileTransferRow)

    suspend fun get(owner: String, fileId: String, direction: String): ChatFileTransferRow?

    fun watchAll(owner: String): Flow<List<ChatFileTransferRow>>

    suspend fun setState(owner: String, fileId: String, direction: String, state: String, error: String?, now: Long)

    suspend fun setProgress(owner: String, fileId: String, direction: String, bits: ByteArray, count: Int, now: Long)

    suspend fun setPending(owner: String, fileId: String, direction: String, idx: Int?, sha: String?)

    suspend fun downloaded(owner: String, fileId: String, uri: String, now: Long)

    suspend fun forget(owner: String, fileId: String)

    suspend fun forgetGroup(owner: String, groupId: String)
}
