/*
 * Room insert adapter that writes a ChatBlobRow into chat_blobs_v1 by binding nine fields by
 * position; with INSERT OR REPLACE, a conflicting row is deleted and rewritten whole, so pinned
 * and lastUsedMs take the new entity's values.
 */
package video.pose.app.chat

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChatBlobInsertAdapter : EntityInsertAdapter<ChatBlobRow>() {
	override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_blobs_v1` (`blobId`,`owner`,`mime`,`path`,`size`,`sha256`,`uploaded`,`pinned`,`lastUsedMs`) VALUES (?,?,?,?,?,?,?,?,?)"

	override fun bind(statement: SQLiteStatement, entity: ChatBlobRow) {
		statement.bindText(1, entity.blobId)
		statement.bindText(2, entity.owner)
		statement.bindText(3, entity.mime)
		statement.bindText(4, entity.path)
		statement.bindLong(5, entity.size)
		statement.bindText(6, entity.sha256)
		// SQLite has no boolean type, so uploaded and pinned are stored as 1 or 0.
		val _tmp: Int = if (entity.uploaded) 1 else 0
		statement.bindLong(7, _tmp.toLong())
		val _tmp_1: Int = if (entity.pinned) 1 else 0
		statement.bindLong(8, _tmp_1.toLong())
		statement.bindLong(9, entity.lastUsedMs)
	}
}
