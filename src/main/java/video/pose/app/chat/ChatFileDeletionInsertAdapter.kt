/*
 * Queues a ChatFileDeletionRow into chat_file_deletions_v1 by binding its seven fields in column
 * order; with INSERT OR IGNORE, a row that conflicts with a queued one is skipped and the existing
 * row, including its queuedAtMs, stays unchanged.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatFileDeletionInsertAdapter : EntityInsertAdapter<ChatFileDeletionRow>() {
	override fun createQuery(): String = "INSERT OR IGNORE INTO `chat_file_deletions_v1` (`jobId`,`owner`,`blobId`,`path`,`size`,`sha256`,`queuedAtMs`) VALUES (?,?,?,?,?,?,?)"

	override fun bind(statement: SQLiteStatement, entity: ChatFileDeletionRow) {
		statement.bindText(1, entity.jobId)
		statement.bindText(2, entity.owner)
		statement.bindText(3, entity.blobId)
		statement.bindText(4, entity.path)
		statement.bindLong(5, entity.size)
		statement.bindText(6, entity.sha256)
		statement.bindLong(7, entity.queuedAtMs)
	}
}
